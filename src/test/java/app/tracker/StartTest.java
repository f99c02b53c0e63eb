/*
 * Checks AppLog start-up: init callbacks registered before and after init, the kept context, the
 * default database, a device id, one delegate per app id and that a second init is ignored. Also
 * checks that instances from the factory or from createDefaultImpl keep separate stores, ids and
 * settings, keyed by app id and database name.
 */
package app.tracker;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static InitConfig config(String appId, String dbName) {
        InitConfig config = new InitConfig(appId, "store");
        config.setDbName(dbName);
        return config;
    }

    @Test
    public void initKeepsContextAndStoreMakesIdsAndTellsInitCallbacks() {
        List<String> heard = new ArrayList<>();
        // Added before init, so it is told at init; setAppLogCallback, set after init, is told at
        // once.
        AppLog.addInitCallback(result -> heard.add("before:" + result.appId));
        InitConfig config = new InitConfig("app-1", "store");
        AppLog.init(app, config);
        AppLog.setAppLogCallback(result -> heard.add("after:" + result.appId));

        assertEquals(List.of("before:app-1", "after:app-1"), heard);
        assertTrue(AppLog.isInitialized());
        assertSame(app, AppLog.getContext());
        assertTrue(app.getDatabasePath("applog_stats").exists());
        assertFalse(AppLog.getDid().isEmpty());
        assertSame(AppLog.getDelegate(), InstanceFactory.createInstance("app-1"));
        // A second init with another app id leaves the first one in place.
        AppLog.init(app, new InitConfig("app-2", "store"));
        assertEquals("app-1", AppLog.getAppId());
    }

    @Test
    public void instancesKeepSeparateStoresIdsAndSettings() {
        // An empty key gives no instance.
        assertNull(InstanceFactory.createInstance(""));
        AppLogApi first = InstanceFactory.createInstance("key-a");
        assertSame(first, InstanceFactory.createInstance("key-a"));
        AppLogApi second = AppLog.createDefaultImpl();
        first.init(app, config("key-a", "store_a"));
        second.init(app, config("key-b", "store_b"));
        AppLogApi again = AppLog.createDefaultImpl();
        // A new instance on the same app id and database reads back the same device id.
        again.init(app, config("key-a", "store_a"));

        assertTrue(app.getDatabasePath("store_a").exists() && app.getDatabasePath("store_b").exists());
        assertNotEquals(first.getDid(), second.getDid());
        assertEquals(first.getDid(), again.getDid());
        // Changing one instance's timeout leaves the other one at the 30000 ms default.
        first.setSessionTimeout(5);
        assertEquals(30000, second.getRuntimeConfig().sessionTimeout);
    }
}
