package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.own.ManagedAccess;
import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.VpnConnectActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); TestAccess.servers(); }
    @After public void tearDown() { VpnConnectActivity.disconnect(); System.clearProperty("stubs.route.updates.example"); System.clearProperty("stubs.data"); }

    /**
     * Idling first lets updates posted by background work reach the views before their texts are
     * read.
     */
    static boolean shows(Activity a, String text) { HomeDriver.idle(); return HomeDriver.shows(a, text); }

    /** Settings VPN: unavailable without approval; behind the check permission, tunnel with exit check, toggle off, "trennen". */
    @Test public void settingsVpnConnectsAndDisconnects() throws Exception {
        ManagedHomeActivity home = Robolectric.buildActivity(ManagedHomeActivity.class).setup().get();
        // The menu key opens the settings that hold the VPN entry.
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View vpn = Screen.find(home.getWindow().getDecorView(), "VPN verbinden / trennen");
        vpn.performClick();
        TestAccess.settle(() -> "VPN momentan nicht verfügbar. Zugang und Verbindung prüfen.".equals(ShadowToast.getTextOfLatestToast()));
        // Access is approved with no list and no custom lists; only the approval matters here.
        TestAccess.approve("", false);
        // The 30 s poll checks again; a check still running at that moment lets the next poll do it.
        TestAccess.settle(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); return home.getSharedPreferences("managed_access", 0).getBoolean("allowed", false); });
        vpn.performClick();
        // peek leaves the intent queued, so the next line can take it.
        TestAccess.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity connect = Robolectric.buildActivity(VpnConnectActivity.class, intent).setup().get();
        // The activity asks for VPN consent through startActivityForResult; the same request is
        // answered twice, first refused, then granted.
        Intent consent = shadowOf(connect).getNextStartedActivityForResult().intent;
        shadowOf(connect).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(shows(connect, "VPN-Freigabe abgelehnt."));
        shadowOf(connect).receiveResult(consent, Activity.RESULT_OK, null);
        TestAccess.settle(() -> shows(connect, "VPN verbunden: 203.0.113.10:60002. Ausgangs-IP geprueft."));
        // A null prepare result makes VpnService.prepare report consent as already given, so later
        // openings need no consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Opening the connect screen again while connected ends the tunnel instead of connecting
        // twice.
        Activity again = Robolectric.buildActivity(VpnConnectActivity.class, intent).setup().get();
        TestAccess.settle(() -> shows(again, "VPN beendet."));
        assertFalse(VpnConnectActivity.isConnected());
        Activity third = Robolectric.buildActivity(VpnConnectActivity.class, intent).setup().get();
        TestAccess.settle(() -> shows(third, "VPN verbunden"));
        // The settings entry disconnects a running tunnel straight away with a toast instead of
        // opening the connect screen.
        vpn.performClick();
        TestAccess.settle(() -> "VPN getrennt".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(VpnConnectActivity.isConnected());
    }

    /** VpnButton fetches the profile for the device id and opens VpnConnectActivity with it; a failed fetch shows its message. */
    @Test public void vpnButtonFetchesProfileAndOpensTunnel() throws Exception {
        TestAccess.approve("", false);
        Application app = RuntimeEnvironment.getApplication();
        // The access check runs up front so the approval is stored before the button is used.
        ManagedAccess.check(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View button = home.findViewById(R.id.vpn);
        button.performClick();
        TestAccess.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VpnConnectActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the fetched profile text in the "config" extra.
        assertTrue(intent.getStringExtra("config").contains("PrivateKey = "));
        // Routing updates.example to the test's own access responder makes the profile fetch fail;
        // the toast wraps the service's message in parentheses.
        System.setProperty("stubs.route.updates.example", System.getProperty("stubs.test.port"));
        button.performClick();
        TestAccess.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("VPN: die Konfiguration konnte nicht geholt werden (Dienst nicht erreichbar.).", ShadowToast.getTextOfLatestToast());
    }

    /** ManagedAccess.vpn refuses a profile without the expected endpoint line. */
    @Test public void vpnProfileWithoutEndpointIsRefused() throws Exception {
        TestAccess.approve("", false);
        Application app = RuntimeEnvironment.getApplication();
        ManagedAccess.check(app);
        assertTrue(ManagedAccess.vpn(app).contains("Endpoint = 203.0.113.10:60002"));
        File data = Files.createTempDirectory("stubs").toFile(); new File(data, "vpn").mkdir();
        // The copy has every "Endpoint" text removed up to the end of its line, since "." does not
        // match a line break.
        Files.write(new File(data, "vpn/profile.conf").toPath(), new String(Files.readAllBytes(Paths.get("stubs/data/vpn/profile.conf")), "UTF-8").replaceAll("Endpoint.*", "").getBytes("UTF-8"));
        System.setProperty("stubs.data", data.getPath());
        // assertTrue(false) fails the test if vpn returns normally instead of throwing.
        try { ManagedAccess.vpn(app); assertTrue(false); } catch (IOException e) { assertEquals("VPN-Konfiguration ungueltig.", e.getMessage()); }
    }
}
