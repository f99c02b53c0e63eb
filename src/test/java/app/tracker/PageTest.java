/*
 * Drives activities and views through Robolectric against AppLog to check automatic page events,
 * session timeout and renewal, the fields of view events, ignore rules and binding a dialog to a
 * page. Listener lines are cut to their first word, so only the order of callback kinds is
 * compared.
 */
package app.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final Heard heard = new Heard();

    public static class Page extends Activity implements PageData {
        public String path() {
            return "/home";
        }

        public String title() {
            return "Home";
        }

        public JSONObject getExtras() {
            // These extras come back under the recorded event's extras key, which the first test
            // checks at its end.
            return new JSONObject(Map.of("tab", 1));
        }
    }

    @Test
    public void activitiesGivePageEventsAndANewSessionAfterTheTimeout() {
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).create();
        AppLog.addEventCallback(heard);
        AppLog.addSettingCallback(1, heard);
        AppLog.initWithActivity(page.get(), new InitConfig("app-p", "store"), page.get());
        AppLog.addTrackListener(heard);
        // With a 1000 ms timeout, the 900 ms gap below keeps the session and the 1100 ms gap
        // starts a new one.
        AppLog.setSessionTimeout(1000);
        String session = AppLog.getSessionId();
        page.start().resume().pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        page.restart().resume().pause().stop();
        // 1100 ms passes the timeout, so the next resume gives timeout, end and session lines
        // before its page event.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        page.restart().resume();

        // request lines are left out, so that only page, duration and session callbacks are
        // compared.
        assertEquals(List.of("recorded", "recorded", "duration", "recorded", "duration", "timeout", "end", "session",
                "recorded"), heard.lines.stream().map(line -> line.split(" ")[0]).filter(word -> !word.equals("request")).toList());
        // Index 6 is the end line, and its duration of 2000 is the 900 plus 1100 ms the clock was
        // advanced.
        assertEquals("end {\"session_id\":\"" + session + "\",\"duration\":2000}", heard.lines.get(6));
        assertNotEquals(session, AppLog.getSessionId());
        assertEquals("/home|Home|{\"tab\":1}|", Heard.fields(heard.lastParams, "path", "title", "extras"));
        // The request code must reach the activity's permission request unchanged.
        AppLog.requestPermission(page.get(), 7);
        assertEquals(7, shadowOf(page.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void viewsGiveEventsWithTheirInfoUnlessIgnored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLogApi api = AppLog.createDefaultImpl();
        api.init(activity, new InitConfig("app-v", "store"));
        api.addEventCallback(heard);
        TextView buy = new TextView(activity);
        buy.setId(android.R.id.button1);
        buy.setText("Buy");
        // The bound label appears in the event under label, next to the class, page, view id name
        // and text.
        api.bindViewLabel(buy, "buy");
        api.trackViewWithData(buy, new JSONObject().put("price", 3));
        assertTrue(api.isViewBound(buy));
        assertEquals("android.widget.TextView|android.app.Activity|button1|Buy|buy|3|",
                Heard.fields(heard.lastParams, "class", "page", "id", "text", "label", "price"));

        View hidden = new View(activity);
        api.ignoreView(hidden);
        api.trackViewExposure(hidden);
        api.ignoreClasses(TextView.class);
        api.trackViewExposure(buy);
        // setIgnoreClasses replaces the earlier list, so TextView is tracked again while Activity
        // is now ignored: trackActivity adds nothing, and the last exposure of buy is the one
        // recorded.
        api.setIgnoreClasses(Activity.class);
        api.trackActivity(activity, null);
        api.trackViewExposure(buy);
        assertEquals(List.of("recorded view_event", "recorded view_exposure"), heard.lines);

        Dialog dialog = new Dialog(activity);
        TextView inDialog = new TextView(dialog.getContext());
        dialog.setContentView(inDialog);
        // Views inside the dialog then report the bound path as their page.
        api.bindDialog(dialog, "/checkout");
        assertEquals("/checkout", api.getViewInfo(inDialog).getString("page"));
    }
}
