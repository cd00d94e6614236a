/*
 * Robolectric tests for the base HomeActivity. Without approval it hands over to
 * ManagedHomeActivity and finishes. With approval it shows its title, the VPN button and the
 * Live-TV entry, which starts LiveMobileActivity, and it takes its title from the login title
 * preference.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.activities.mobile.LiveMobileActivity;
import com.milerix.ultra.apps.AppUtils;
import com.milerix.ultra.own.ManagedAccess;
import com.milerix.ultra.own.ManagedHomeActivity;
import com.milerix.ultra.own.VpnButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** Without approval the base home goes back to the managed home screen. */
    @Test public void withoutApprovalReturnsToManagedHome() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(ManagedHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** With approval the layout is filled, Live-TV opens the channel list and stays, the VPN button is wired. */
    @Test public void approvedHomeShowsTextsAndOpensChannelList() throws Exception {
        TestAccess.approve("", false);
        // The access check is run once on the application before the home activity is built.
        ManagedAccess.check(RuntimeEnvironment.getApplication());
        ChannelListTest.kanaele("Das Erste");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("IPTV Studio", ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertEquals("VPN", ((VpnButton) home.findViewById(R.id.vpn)).getText().toString());
        assertTrue(home.findViewById(R.id.vpn).hasOnClickListeners());
        TextView live = home.findViewById(R.id.live);
        assertEquals("Live-TV", live.getText().toString());
        live.performClick();
        // A one-element array lets the lambda keep the intent it polls for, since
        // getNextStartedActivity hands each intent out only once.
        Intent[] next = new Intent[1];
        TestAccess.settle(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(LiveMobileActivity.class.getName(), next[0].getComponent().getClassName());
        // Unlike the unapproved case, opening the channel list leaves the home running.
        assertFalse(home.isFinishing());

        // apply updates the in-memory preferences at once, so the home built next reads the new
        // title.
        home.getSharedPreferences(AppUtils.PREF_FILE, 0).edit().putString(AppUtils.KEY_LOGIN_TITLE, "Mein Studio").apply();
        Activity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Mein Studio", ((TextView) again.findViewById(R.id.title)).getText().toString());
    }
}
