package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.milerix.ultra.apps.AppUrls;
import com.milerix.ultra.apps.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Activity act;

    @Before public void setUp() throws Exception {
        TestAccess.fresh();
        TestAccess.servers();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog dialog() {
        HomeDriver.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String pin(String entered) {
        AppUtils.perantalDialog(act);
        AlertDialog pin = dialog();
        ((EditText) shadowOf(pin).getView()).setText(entered);
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeDriver.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Texts stored under the app's names, with the PIN fallback 0000. */
    @Test public void storedTexts() {
        assertEquals("0000", AppUtils.getSharedPreferenceParentPassword(act));
        act.getSharedPreferences("PREF", 0).edit().putString("notification_tital", "Hinweis").putString("notification_content", "Wartung")
            .putString("login_tital", "Studio").putString("login_content", "Willkommen").putString("parent_control", "4711").apply();
        assertEquals("Hinweis", AppUtils.getSharedPreferenceNotiTaital(act));
        assertEquals("Wartung", AppUtils.getSharedPreferenceNoticontenct(act));
        assertEquals("Studio", AppUtils.getSharedPreferencelogin_tital(act));
        assertEquals("Willkommen", AppUtils.getSharedPreferencelogin_content(act));
        assertEquals("4711", AppUtils.getSharedPreferenceParentPassword(act));
    }

    /** About dialog, info dialog and the parental password dialog with a wrong and the right password. */
    @Test public void dialogs() {
        AppUtils.showCustomDialog(act);
        assertEquals("Über die App", shadowOf(dialog()).getTitle().toString());
        AppUtils.parentdialog(act, "Kindersicherung aktiv");
        assertEquals("Kindersicherung aktiv", shadowOf(dialog()).getMessage().toString());
        assertEquals("Passwort falsch", pin("1234"));
        assertEquals(false, act.getSharedPreferences("PREF", 0).getBoolean("parent_unlocked", false));
        assertEquals("Entsperrt", pin("0000"));
        assertTrue(act.getSharedPreferences("PREF", 0).getBoolean("parent_unlocked", false));
    }

    /** A download lands in the app's files with a toast; a missing file or no address gives the failure toasts. */
    @Test public void download() throws Exception {
        AppUtils.download(act, StubServer.base() + "/provider/list.m3u");
        TestAccess.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        File saved = new File(act.getExternalFilesDir(null), "list.m3u");
        assertEquals("Gespeichert: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("#EXTM3U"));
        AppUtils.download(act, StubServer.base() + "/provider/fehlt.m3u");
        TestAccess.settle(() -> "Download fehlgeschlagen".equals(ShadowToast.getTextOfLatestToast()));
        AppUtils.download(act, " ");
        assertEquals("Keine Update-Adresse hinterlegt", ShadowToast.getTextOfLatestToast());
    }

    /** Share sheet, image decode and inflate. */
    @Test public void shareImageInflate() {
        AppUtils.sending(act, "Schau mal");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Schau mal", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(16, AppUtils.image(StubServer.base() + "/provider/logos/zdf.png").getWidth());
        assertNull(AppUtils.image(StubServer.base() + "/provider/logos/fehlt.png"));
        assertNotNull(AppUtils.inflate(act, R.layout.activity_home).findViewById(R.id.live));
        assertNull(AppUtils.inflate(act, 0));
    }

    /** The panel address and a path are joined with exactly one slash. */
    @Test public void baseUrlJoining() {
        String old = AppUrls.mPanelURL;
        try {
            AppUrls.mPanelURL = "http://panel:8080";
            assertEquals("http://panel:8080/api", AppUrls.mBaseURl("api"));
            assertEquals("http://panel:8080/api", AppUrls.mBaseURl("/api"));
            assertEquals("http://panel:8080", AppUrls.mBaseURl(null));
            AppUrls.mPanelURL = "http://panel:8080/";
            assertEquals("http://panel:8080/api", AppUrls.mBaseURl("/api"));
            assertEquals("http://panel:8080/api", AppUrls.mBaseURl("api"));
        } finally {
            AppUrls.mPanelURL = old;
        }
    }
}
