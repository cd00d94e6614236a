/*
 * Drives LicenseActivity and LicenseGuard under Robolectric. With a valid stored trial or licence
 * the activity finishes and starts MainActivity; otherwise it shows a lock screen whose buttons
 * ask a licence server. respond() starts one loopback HttpServer per test and puts its port in the
 * system property "stubs.route.license.example". Setting that property to a closed port yields the
 * offline answer. tearDown clears the property and stops the server. The helpers read the
 * activity's content box, whose last child is the status text and whose child 3 is the code field.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milerix.ultra.own.LicenseActivity;
import com.milerix.ultra.own.LicenseGuard;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created lazily by the first respond() call and reused by later calls in the same test, so
     * one test can switch pages without a new port.
     */
    HttpServer responder;

    @Before public void setUp() throws Exception { TestAccess.fresh(); TestAccess.servers(); }
    /**
     * Clearing the route property keeps a later test from reaching a port whose server stop(0) has
     * just shut down without any grace delay.
     */
    @After public void tearDown() { System.clearProperty("stubs.route.license.example"); if (responder != null) responder.stop(0); }

    /**
     * Epoch seconds, the same unit that saveTrial, saveLicense, trialUntil and the responder's
     * trial_until use in these tests.
     */
    static long now() { return System.currentTimeMillis() / 1000L; }

    /** The test's own licence responder: "ok" (a day's trial) for the page named okPage, else "pending" as an HTTP 403 body. */
    void respond(String okPage) throws Exception {
        // The handler reads this property on every request, so calling respond again with another
        // page changes which path answers ok without restarting the server.
        System.setProperty("stubs.test.licenseOk", okPage);
        if (responder == null) {
            // Port 0 lets the system pick a free loopback port, and backlog 0 takes the system
            // default.
            responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            responder.createContext("/", ex -> {
                // For example, respond("check") makes a path ending in /check ok and every other
                // path pending.
                boolean ok = ex.getRequestURI().getPath().endsWith("/" + System.getProperty("stubs.test.licenseOk"));
                // trial_until is now plus 86400 seconds, so an approval here is a trial that lasts
                // one day.
                byte[] out = (ok ? "{\"status\":\"ok\",\"trial_until\":" + (now() + 86400) + "}" : "{\"status\":\"pending\",\"message\":\"Noch offen.\"}").getBytes(StandardCharsets.UTF_8);
                // A refusal is sent with status 403 and a JSON body. validityEdgesAndServerAnswers
                // shows that LicenseGuard still reads status and message from that error body.
                ex.sendResponseHeaders(ok ? 200 : 403, out.length); ex.getResponseBody().write(out); ex.close();
            });
            responder.start();
        }
        System.setProperty("stubs.route.license.example", String.valueOf(responder.getAddress().getPort()));
    }

    /**
     * Idles through HomeDriver first so queued work can finish. The started-activity queue is read
     * only once the activity is finishing, because && stops at the first false.
     */
    static boolean continued(Activity a) { HomeDriver.idle(); return a.isFinishing() && MainActivity.class.getName().equals(shadowOf(a).getNextStartedActivity().getComponent().getClassName()); }

    /**
     * The first child of android.R.id.content, which is the root view the activity set as its
     * content.
     */
    static ViewGroup box(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * The last child of the box, read as a TextView, is the status line that the tests compare
     * word for word.
     */
    static String lastText(Activity a) { return ((TextView) box(a).getChildAt(box(a).getChildCount() - 1)).getText().toString(); }

    /** A valid stored trial goes straight on; the lock screen refuses an empty code, shows the server's refusal and waits for approval. */
    @Test public void lockScreenActivatesAndRequests() throws Exception {
        // The trial ends 60 seconds from now, so isValid holds and the activity must continue
        // without any input.
        LicenseGuard.saveTrial(app, now() + 60);
        assertTrue(continued(Robolectric.buildActivity(LicenseActivity.class).setup().get()));
        // With the stored trial cleared, the next start shows the lock screen instead of
        // continuing.
        LicenseGuard.clear(app);
        Activity lock = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // settle polls because the status text arrives after the activity's own check, not during
        // setup().
        TestAccess.settle(() -> lastText(lock).equals("Für dieses Gerät ist keine Berechtigung bekannt."));
        Screen.find(lock.getWindow().getDecorView(), "Aktivieren").performClick();
        // An empty code is refused at once, so a plain assert is used here rather than settle.
        assertEquals("Bitte einen Freischaltcode eingeben.", lastText(lock));
        ((EditText) box(lock).getChildAt(3)).setText("FRITZ-0000");
        Screen.find(lock.getWindow().getDecorView(), "Aktivieren").performClick();
        // respond() was not called in this test, so the refusals here do not come from this
        // class's responder.
        TestAccess.settle(() -> lastText(lock).equals("Der Freischaltcode ist ungültig."));
        Screen.find(lock.getWindow().getDecorView(), "Freischaltung anfordern").performClick();
        // The first check after 5 s finds the request pending; the remaining rounds are cut short by interrupting the wait.
        TestAccess.settle(() -> lastText(lock).equals("Die Freischaltung ist angefragt und noch nicht bestätigt."));
        // Interrupts every thread with a frame of LicenseActivity or one of its nested classes,
        // because startsWith also matches names such as LicenseActivity$1. This ends the remaining
        // polling waits early.
        Thread.getAllStackTraces().forEach((t, stack) -> { for (StackTraceElement e : stack) if (e.getClassName().startsWith(LicenseActivity.class.getName())) t.interrupt(); });
        TestAccess.settle(() -> lastText(lock).equals("Noch keine Freigabe. Bitte später erneut prüfen."));
        // A pending request must leave nothing stored as valid.
        assertFalse(LicenseGuard.isValid(app));
    }

    /** Behind the check: "ok" from check, activate or request is stored and continues to MainActivity. */
    @Test public void approvalIsStoredAndContinues() throws Exception {
        // Only the check page answers ok, so the activity continues on its own at startup and
        // stores a trial.
        respond("check");
        Activity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestAccess.settle(() -> continued(a));
        assertEquals(LicenseGuard.MODE_TRIAL, LicenseGuard.mode(app));
        LicenseGuard.clear(app);
        // Now only activate answers ok, so the startup check gets the 403 body and shows its
        // message, "Noch offen.".
        respond("activate");
        Activity b = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestAccess.settle(() -> lastText(b).equals("Noch offen."));
        ((EditText) box(b).getChildAt(3)).setText("FRITZ-1234");
        Screen.find(b.getWindow().getDecorView(), "Aktivieren").performClick();
        TestAccess.settle(() -> continued(b));
        // The stored key is exactly the text entered in the code field.
        assertEquals("FRITZ-1234", LicenseGuard.licenseKey(app));
        assertTrue(LicenseGuard.isValid(app));
        LicenseGuard.clear(app);
        // Only the request page answers ok, and continuing after "Freischaltung prüfen" shows
        // which page that button reaches.
        respond("request");
        Activity c = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestAccess.settle(() -> lastText(c).equals("Noch offen."));
        Screen.find(c.getWindow().getDecorView(), "Freischaltung prüfen").performClick();
        TestAccess.settle(() -> continued(c));
        // The stored trial end comes from the one-day trial_until, so it lies in the future.
        assertTrue(LicenseGuard.isValid(app) && LicenseGuard.trialUntil(app) > now());
    }

    /** isValid at the edges: expires 0 is unlimited, an end equal to now is over; post reads an error body and calls an unreachable server offline. */
    @Test public void validityEdgesAndServerAnswers() throws Exception {
        long now = now();
        // An expiry of 0 means the licence never runs out, while an expiry equal to now has
        // already ended.
        LicenseGuard.saveLicense(app, "K", 0); assertTrue(LicenseGuard.isValid(app));
        LicenseGuard.saveLicense(app, "K", now); assertFalse(LicenseGuard.isValid(app));
        LicenseGuard.saveLicense(app, "K", now + 5); assertTrue(LicenseGuard.isValid(app));
        // Unlike a licence, a trial ending at 0 is invalid rather than unlimited.
        LicenseGuard.saveTrial(app, 0); assertFalse(LicenseGuard.isValid(app));
        LicenseGuard.saveTrial(app, now); assertFalse(LicenseGuard.isValid(app));
        LicenseGuard.saveTrial(app, now + 5); assertTrue(LicenseGuard.isValid(app));
        // No path ends in /none, so every request gets the 403 pending answer.
        respond("none");
        LicenseGuard.Result r = LicenseGuard.check(app);
        assertEquals("pending Noch offen.", r.status + " " + r.message);
        // Binds a free port and closes the socket at once, leaving a port with nothing listening,
        // so activate must report the server as unreachable.
        int closed; try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("stubs.route.license.example", String.valueOf(closed));
        r = LicenseGuard.activate(app, "X");
        assertEquals("offline Der Lizenzserver ist nicht erreichbar.", r.status + " " + r.message);
    }
}
