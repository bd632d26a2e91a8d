package com.prironix.micra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import appserver.AppServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the app under Robolectric against one server stand-in with the sample data in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One server serves every test in the run. Port 0 leaves the choice of port to AppServer.
     */
    static AppServer server = startServer(0);

    private static AppServer startServer(int port) {
        try {
            AppServer started = new AppServer(new File("stubs/server/data"), port);
            // read once, when CommonUtilities is first loaded
            System.setProperty("server.url", started.url());
            return started;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void forgetReceivers() throws Exception {
        // LocalBroadcastManager keeps one instance, with the receivers of this test's screens
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a fresh manager without
        // old receivers.
        instance.set(null, null);
    }

    /** Runs the step with the server stand-in stopped, then starts it again on the same port. */
    static void withServerDown(Callable<?> step) throws Exception {
        int port = server.port();
        server.stop();
        try {
            step.call();
        } finally {
            // The same port is reused because server.url was read only once, so the app still
            // points at it.
            server = startServer(port);
        }
    }

    /** Starts the app as a first start does, which stores the four sample pushes. */
    static ActivityController<MainActivity> startMain() throws Exception {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> new DatabaseHandler(main.get()).getItemCount() == 4);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms give about ten seconds, plus the time spent idling and checking.
        for (int i = 0; i < 500; i++) {
            // Idling first runs posted main-thread work, such as ImageLoader's handler posts,
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
