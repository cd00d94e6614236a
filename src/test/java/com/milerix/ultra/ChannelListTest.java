package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.ultra.activities.LiveActivity;
import com.milerix.ultra.activities.mobile.LiveMobileActivity;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.own.ChannelSync;
import com.milerix.ultra.own.EpgGuard;
import com.milerix.ultra.own.ManagedAccess;
import com.milerix.ultra.own.ManagedHomeActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    @Before public void setUp() throws Exception { TestAccess.fresh(); }

    /** The start's empty placeholder in MTV.realm, then the named channels that a caller stores. */
    static void kanaele(String... namen) {
        EpgGuard.ensure(RuntimeEnvironment.getApplication());
        Realm.getInstance(new RealmConfiguration.Builder().name("MTV.realm").build()).executeTransaction(r -> {
            for (String name : namen) r.createObject(EPGChannel.class).setName(name);
        });
    }

    private static Intent started(Activity caller) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestAccess.settle(() -> (next[0] = shadowOf(caller).getNextStartedActivity()) != null);
        return next[0];
    }

    /** What the list screen shows below its title: the rows, or the text when there are none. */
    static String inhalt(Activity list) {
        View view = ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        ListAdapter rows = ((ListView) view).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) out.append(i == 0 ? "" : ", ").append(rows.getItem(i));
        return out.toString();
    }

    /** Named channels open the TV list at once, the caller closes, the list shows the names. */
    @Test public void namedChannelsOpenTvListAndCloseCaller() throws Exception {
        TestAccess.approve("", false);
        ManagedAccess.check(RuntimeEnvironment.getApplication());
        kanaele("Das Erste", "ZDF HD");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelSync.openChannelList(caller, true);
        Intent next = started(caller);
        assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(caller.isFinishing());
        assertEquals("Das Erste, ZDF HD", inhalt(Robolectric.buildActivity(LiveActivity.class, next).setup().get()));
    }

    /** With only the empty placeholder the wait ends after 25 s and the empty list opens; the caller stays. */
    @Test @Config(instrumentedPackages = "com.milerix.ultra.own")
    public void withoutNamedChannelsListOpensAfterTimeout() throws Exception {
        TestAccess.approve("", false);
        ManagedAccess.check(RuntimeEnvironment.getApplication());
        kanaele();
        assertFalse(ChannelSync.hasChannels(RuntimeEnvironment.getApplication()));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelSync.openChannelListStay(caller, false);
        Thread.sleep(1000);
        HomeDriver.idle();
        assertNull(shadowOf(caller).getNextStartedActivity());
        Intent[] next = new Intent[1];
        TestAccess.settle(() -> { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); return (next[0] = shadowOf(caller).getNextStartedActivity()) != null; });
        assertEquals(LiveMobileActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(caller.isFinishing());
        assertEquals("Noch keine Kan\u00e4le vorhanden.", inhalt(Robolectric.buildActivity(LiveMobileActivity.class, next[0]).setup().get()));
    }

    /** The list screens are gated like every other screen. */
    @Test public void listWithoutApprovalReturnsToManagedHome() {
        Activity live = Robolectric.buildActivity(LiveMobileActivity.class).setup().get();
        assertEquals(ManagedHomeActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertTrue(live.isFinishing());
    }

    @Test public void indexAndCategoryChecks() {
        assertEquals(-1, ChannelSync.sichererIndex(null, 0));
        assertEquals(-1, ChannelSync.sichererIndex(Collections.emptyList(), 0));
        assertEquals(1, ChannelSync.sichererIndex(Arrays.asList("a", "b"), 1));
        assertEquals(0, ChannelSync.sichererIndex(Arrays.asList("a", "b"), 2));
        assertEquals(0, ChannelSync.sichererIndex(Arrays.asList("a", "b"), -1));
        assertTrue(ChannelSync.hatKategorien(Arrays.asList("a")));
        assertFalse(ChannelSync.hatKategorien(Collections.emptyList()));
        assertFalse(ChannelSync.hatKategorien(null));
        assertFalse(ChannelSync.hasChannels(null));
    }
}
