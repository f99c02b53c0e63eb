package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initKeepsContextAndStoreMakesIdsAndTellsInitCallbacks() {
        List<String> heard = new ArrayList<>();
        AppLog.addInitCallback(result -> heard.add("before:" + result.appId));
        InitConfig config = new InitConfig("app-1", "store");
        AppLog.init(app, config);
        AppLog.setAppLogCallback(result -> heard.add("after:" + result.appId));

        assertEquals(List.of("before:app-1", "after:app-1"), heard);
        assertTrue(AppLog.isInitialized());
        assertSame(app, AppLog.getContext());
        assertSame(config, AppLog.getInitConfig());
        assertTrue(app.getDatabasePath("applog_stats").exists());
        assertFalse(AppLog.getDid().isEmpty());
        assertSame(AppLog.getDelegate(), InstanceFactory.createInstance("app-1"));

        AppLog.init(app, new InitConfig("app-2", "store"));
        assertEquals("app-1", AppLog.getAppId());
    }

    @Test
    public void instancesKeepSeparateStoresIdsAndSettings() {
        assertNull(InstanceFactory.createInstance(""));
        AppLogApi first = InstanceFactory.createInstance("key-a");
        assertSame(first, InstanceFactory.createInstance("key-a"));
        AppLogApi second = AppLog.createDefaultImpl();
        first.init(app, config("key-a", "store_a"));
        second.init(app, config("key-b", "store_b"));

        assertTrue(app.getDatabasePath("store_a").exists() && app.getDatabasePath("store_b").exists());
        assertNotEquals(first.getDid(), second.getDid());
        first.setSessionTimeout(5);
        assertEquals(30000, second.getRuntimeConfig().sessionTimeout);
        assertSame(second, InstanceFactory.createInstance("key-b"));
    }

    @Test
    public void stopAndStartTurnCollectingOffAndOn() {
        AppLogApi api = AppLog.createDefaultImpl();
        assertFalse(api.isReady());
        api.init(app, new InitConfig("app-3", "store"));
        api.stopSdk();
        assertFalse(api.isReady() || api.isCollectingData() || api.isTrackingEnabled());
        api.start();
        assertTrue(api.isReady() && api.isCollectingData() && api.isTrackingEnabled());
    }

    static InitConfig config(String appId, String dbName) {
        InitConfig config = new InitConfig(appId, "store");
        config.setDbName(dbName);
        return config;
    }
}
