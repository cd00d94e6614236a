package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.ManagedUpdateActivity;
import com.milerix.ultra.own.StudioUpdates;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static final String RELEASES = "https://updates.example/os/App-IPTV-2026/releases";

    @Before public void setUp() throws Exception { TestAccess.fresh(); TestAccess.servers(); }
    @After public void tearDown() { StudioUpdates.endpoint = RELEASES + ".json"; }

    /**
     * getLatestAlertDialog keeps returning the last dialog after it is dismissed, so this yields
     * null unless that dialog is still showing; that is what lets settle wait for a dialog to
     * close.
     */
    static AlertDialog shown() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null; }

    /** The update dialog at start and by hand; "Jetzt updaten" downloads into cache/updates/ and commits an installer session. */
    @Test public void updateNowDownloadsAndHandsToInstaller() throws Exception {
        ManagedHomeActivity home = Robolectric.buildActivity(ManagedHomeActivity.class).setup().windowFocusChanged(true).get();
        // Each round also advances the main looper clock by one second so delayed posts come due;
        // the loop ends once the automatic release dialog is visible.
        TestAccess.settle(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return shown() != null; });
        // The negative button dismisses the automatic notice; the manual check below still shows
        // the dialog, so that hold does not block a check started by hand.
        shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestAccess.settle(() -> shown() == null);
        Screen.find(home.getWindow().getDecorView(), "App-Updates prüfen").performClick();
        AlertDialog dialog = shown();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Installiert: 1.0.0\nNeue Version: 1.1.0"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeDriver.idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ManagedUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the update screen is
        // built by hand from the recorded intent.
        ActivityController<ManagedUpdateActivity> controller = Robolectric.buildActivity(ManagedUpdateActivity.class, intent).setup();
        ManagedUpdateActivity update = controller.get();
        // The status text appears once the file is downloaded and the installer session is
        // committed, which happens off the main thread.
        TestAccess.settle(() -> Screen.find(update.getWindow().getDecorView(), "Update 1.1.0 geladen. Bitte die Installation bestätigen.") != null);
        PackageInstaller.SessionInfo session = update.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.milerix.ultra", session.getAppPackageName());
        File apk = new File(update.getCacheDir(), "updates/update-1.1.0.apk");
        // The finished APK is named after the version, is not empty, and no ".part" file is left
        // beside it.
        assertTrue(apk.isFile() && apk.length() > 0 && !new File(apk.getPath() + ".part").exists());
        // The installer's call back asks the user to confirm: that screen is shown.
        controller.newIntent(new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        // newIntent delivers an intent whose EXTRA_INTENT holds the confirm action, as the
        // installer's callback would; the activity must start that inner intent.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(update).getNextStartedActivity().getAction());
    }

    /** "Später" holds automatic notices back for an hour; after it the pending release shows again. */
    @Test public void laterSnoozesForAnHour() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // The true flag makes this check show its result like a manual one; the later calls pass
        // false and are held back by the snooze.
        StudioUpdates.check(activity, true);
        TestAccess.settle(() -> shown() != null);
        shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Robolectric's clock moves 59 minutes, still inside the hour, so the automatic check must
        // stay silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        StudioUpdates.check(activity, false);
        HomeDriver.idle();
        assertEquals(null, shown());
        // 59 plus 2 gives 61 minutes, past the hour; the test expects the dialog right after the
        // call, with no idling in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        StudioUpdates.check(activity, false);
        assertTrue(shown() != null);
    }

    /** An equal version is current (one check at a time: two clicks, one answer); a URL off the update host fails like the network. */
    @Test public void equalVersionIsCurrentAndOffHostUrlIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        StudioUpdates.endpoint = RELEASES + "-current.json";
        StudioUpdates.check(activity, true);
        // A second check issued while the first is still running; afterwards exactly one toast
        // must exist.
        StudioUpdates.check(activity, true);
        TestAccess.settle(() -> ShadowToast.shownToastCount() > 0);
        // The pause and idle give a late second answer time to show before the count is asserted
        // as 1.
        Thread.sleep(300); HomeDriver.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Deine App ist aktuell (1.0.0).", ShadowToast.getTextOfLatestToast());
        // This release file points its download outside the update host; the check must report the
        // same toast as an unreachable network and open no dialog.
        StudioUpdates.endpoint = RELEASES + "-offhost.json";
        StudioUpdates.check(activity, true);
        TestAccess.settle(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("Updates momentan nicht prüfbar. Bitte später erneut versuchen.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shown());
    }
}
