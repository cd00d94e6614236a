package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.own.ManagedAccess;
import com.milerix.ultra.own.ManagedHomeActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class AccessTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); TestAccess.servers(); }

    private static TextView find(View root, String text) {
        ArrayList<View> found = new ArrayList<>(); root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private static Activity waitingHome() throws Exception {
        Activity home = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get();
        TestAccess.settle(() -> find(home.getWindow().getDecorView(), "wurde angemeldet") != null);
        return home;
    }

    /** The first check shows the server's message and App-MAC; "Erneut prüfen" and the 30 s poll check again. */
    @Test public void waitingPanelChecksAgain() throws Exception {
        Activity home = waitingHome(); View screen = home.getWindow().getDecorView();
        assertTrue(ManagedAccess.identityLabel(home).matches("App-MAC \\(Freischaltung\\):\n([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(find(screen, ManagedAccess.identityLabel(home)) != null);
        // A check still running refuses the click with a toast, so it is repeated until the panel shows the new answer.
        TestAccess.settle(() -> find(screen, "Gerät wartet auf die Freigabe") != null || !find(screen, "Erneut prüfen").performClick());
        TestAccess.approve("", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestAccess.settle(() -> find(screen, "Deine Verwaltung muss noch eine M3U zuweisen") != null);
    }

    /** A screen opened without approval goes back to the home screen and closes. */
    @Test public void gateSendsBackHome() {
        Activity gated = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(ManagedHomeActivity.class.getName(), shadowOf(gated).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gated.isFinishing());
    }

    /** The account dialog lists the identity, a long press copies a value, the device confirmation is refused. */
    @Test public void accountDialogAndConfirmation() throws Exception {
        Activity home = waitingHome();
        find(home.getWindow().getDecorView(), "Zugang & Ablaufdaten anzeigen").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); View rows = dialog.getWindow().getDecorView();
        assertTrue(find(rows, "Freigabe ausstehend") != null);
        find(rows, ManagedAccess.deviceId(home)).performLongClick();
        assertEquals(ManagedAccess.deviceId(home), ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertTrue(find(rows, ManagedAccess.appMac(home)) != null);
        assertEquals("Mein Gerät bestätigen", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestAccess.settle(() -> ShadowDialog.getLatestDialog() != dialog);
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Freigabe ausstehend") != null);
    }

    /** An answer for another installation is refused and changes nothing stored; request fails on non-200 and past its limit. */
    @Test public void foreignAnswersAndBadResponsesFail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String mac = ManagedAccess.check(context).getString("app_mac");
        HttpServer foreign = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        foreign.createContext("/", ex -> {
            byte[] out = ("{\"status\":\"ok\",\"device\":\"managed-" + "0".repeat(40) + "|com.milerix.ultra\",\"app_mac\":\"02:00:00:00:00:01\",\"m3u_url\":\"http://127.0.0.1/x.m3u\"}").getBytes();
            ex.sendResponseHeaders(200, out.length); ex.getResponseBody().write(out); ex.close();
        });
        foreign.start();
        System.setProperty("stubs.route.access.example", String.valueOf(foreign.getAddress().getPort()));
        try { ManagedAccess.check(context); fail(); } catch (java.io.IOException expected) { assertEquals("Geraetekennung stimmt nicht.", expected.getMessage()); }
        finally { foreign.stop(0); TestAccess.deny(); }
        assertFalse(context.getSharedPreferences("managed_access", Context.MODE_PRIVATE).getBoolean("allowed", true));
        assertEquals(mac, ManagedAccess.appMac(context));
        assertEquals("", ManagedAccess.selectedUrl(context));
        try { ManagedAccess.request("https://updates.example/fehlt.json", null, 65536); fail(); } catch (java.io.IOException expected) { assertEquals("Dienst nicht erreichbar.", expected.getMessage()); }
        String list = StubServer.base() + "/provider/list.m3u"; int size = ManagedAccess.request(list, null, 1 << 20).getBytes("UTF-8").length;
        assertEquals(size, ManagedAccess.request(list, null, size).getBytes("UTF-8").length);
        try { ManagedAccess.request(list, null, size - 1); fail(); } catch (java.io.IOException expected) { assertEquals("Antwort zu gross.", expected.getMessage()); }
    }
}
