/*
 * Checks the crash logger's start-up path. Creating androidx.startup's InitializationProvider runs
 * CrashProviderInitializer, which installs a CrashHandler as the default uncaught-exception
 * handler and records SDK versions in CrashLoggerConfig. An uncaught throwable goes through the
 * handler into CrashCacheStore and is then passed to the handler that was in place before. A later
 * initializer run uploads the stored crashes and empties the store. The order matters: the earlier
 * handler must be set before create() so that the new CrashHandler has it to pass crashes on to.
 */
package com.payu.crashlogger;

import static com.payu.checkoutpro.Merchant.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;
import com.payu.crashlogger.cache.CrashCacheStore;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashProviderInitializerTest {

    @Test
    public void storesACrashAndUploadsItOnTheNextStart() throws Exception {
        // the app starts: Android creates the manifest's androidx.startup provider, which runs the
        // initializer its meta-data names
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cashfree.pg.androidx-startup");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The version recorded under "cb" must be "7.0.0-standin".
        assertEquals("7.0.0-standin", CrashLoggerConfig.INSTANCE.getSdkVersions().get("cb"));
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // a start where Android's own handler comes first: the crash is stored, then handed on
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before create() so that the CrashHandler that create() installs wraps this lambda.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        new CrashProviderInitializer().create(app);

        IllegalStateException crash = new IllegalStateException("payment page crashed");
        // The handler is called directly with the current thread, so the crash is stored without
        // killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // assertSame shows the very same throwable was passed on, not a copy or a wrapper.
        assertSame(crash, handedOn.get());
        CrashCacheStore store = CrashCacheStore.Companion.getInstanceCacheAccessor(app);
        // The store holds exactly one crash before the next start.
        assertEquals(1, store.getSavedCrashes().length());

        // the next start uploads it and empties the store
        new CrashProviderInitializer().create(app);
        JSONObject uploaded = await(() -> {
            try {
                // The upload is matched by its message because the crash routes may hold other
                // entries. The exception is wrapped because the supplier given to await cannot
                // throw checked exceptions.
                for (JSONObject c : GatewayRoutes.get().crashes()) if ("payment page crashed".equals(c.optString("message"))) return c;
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(IllegalStateException.class.getName(), uploaded.getString("exception"));
        // The store is emptied only after the asynchronous upload, so this is awaited rather than
        // asserted at once.
        await(() -> store.getSavedCrashes().length() == 0);
    }
}
