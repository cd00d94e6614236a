/*
 * Checks that creating MainActivity alone forwards to ManagedHomeActivity and finishes itself. It
 * also checks the data that onCreate sets up: one EPGChannel with an empty name in the Realm file
 * "MTV.realm" and the SQLite database file "iptv-studio.db".
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.own.ManagedHomeActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The launcher prepares the EPG placeholder and the catalogue and opens the home screen. */
    @Test public void startPreparesDataAndOpensHome() {
        // Only create() is run, so the redirect and the data setup must both happen inside
        // onCreate.
        Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(ManagedHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, main.isFinishing());
        // Opens the Realm by the same file name to read back what the activity wrote.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("MTV.realm").build());
        assertEquals(1, realm.where(EPGChannel.class).findAll().size());
        assertEquals("", realm.where(EPGChannel.class).findAll().get(0).getName());
        assertEquals(true, main.getDatabasePath("iptv-studio.db").exists());
    }
}
