/*
 * Robolectric tests for restarting and leaving the app through StudioSession, using HomeDriver's
 * statically imported helpers to open the home screen, click, idle and let time pass. The restart
 * test clicks through the settings, waits for the old screen to finish and checks the single
 * new-task home intent. The exit test arms a pending job and a tracked connection, presses back
 * with the system clock moved between presses, and checks what is torn down and when the process
 * is killed.
 */
package com.milerix.ultra;

import static com.milerix.ultra.HomeDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.*;
import android.content.*;
import android.os.Process;

import com.milerix.ultra.own.*;

import java.io.IOException;
import java.net.*;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SessionTest {
    /**
     * Clearing the record of killed processes lets the exit test check that the kill happens only
     * after its delay.
     */
    @Before public void setUp() throws Exception { TestAccess.fresh(); ShadowProcess.clearKilledProcesses(); }

    /** "App neu starten" stops the screen's work and starts a new home screen in a fresh task, once. */
    @Test public void restartStopsWorkAndStartsNewHome() throws Exception {
        ManagedHomeActivity a = home();
        Application app = RuntimeEnvironment.getApplication();
        click(a, "⚙  Einstellungen");
        click(a, "App neu starten");
        TestAccess.settle(a::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ManagedHomeActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags start the new home screen on top of an emptied task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // After the restart the stopping flag is cleared again, so the new screen's work isn't
        // refused.
        assertFalse(StudioSession.stopping());
        click(a, "⌂  Start");
        assertTrue(shows(a, "So, wie du es magst."));
        // Even 3 s later, after more clicks on the old screen, no second home screen has been
        // started.
        later(3_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Back on the start page shows the hint; twice within 2.2 s closes the app: jobs cancelled, connections cut, process ended after 150 ms. */
    @Test public void doubleBackOnStartPageExits() throws Exception {
        ManagedHomeActivity a = home();
        JobScheduler jobs = a.getSystemService(JobScheduler.class);
        // A job with a minimum latency of 60 s is still pending at exit, so its removal shows that
        // exit cancels jobs.
        jobs.schedule(new JobInfo.Builder(7, new ComponentName(a, "com.milerix.ultra.Job")).setMinimumLatency(60_000).build());
        boolean[] cut = new boolean[2];
        StudioSession.track(connection(cut, 0));
        a.onBackPressed(); idle();
        assertEquals("Zum Beenden nochmals Zurück drücken", ShadowToast.getTextOfLatestToast());
        // 2 300 ms is past the 2.2 s window, so the next back press counts as a first press and
        // only shows the hint again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_300));
        a.onBackPressed(); idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // 2 000 ms is inside the window, so this press exits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_000));
        a.onBackPressed();
        TestAccess.settle(a::isFinishing);
        assertTrue(cut[0]);
        assertEquals(0, StudioSession.activeRequests());
        assertEquals(0, jobs.getAllPendingJobs().size());
        // After exit, tracking a new connection throws IOException and cuts that connection too.
        assertThrows(IOException.class, () -> StudioSession.track(connection(cut, 1)));
        assertTrue(cut[1]);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The process kill waits 150 ms after the exit.
        later(150);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A connection that notes when it is cut. */
    private static HttpURLConnection connection(boolean[] cut, int index) throws Exception {
        // Nothing here touches the network: connect does nothing and disconnect only sets the
        // flag.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public void disconnect() { cut[index] = true; }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }
}
