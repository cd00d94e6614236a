package com.milerix.ultra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioOrder;
import com.milerix.ultra.own.StudioPlaylist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The rules of StudioCatalog and StudioOrder that the library's screens rest on, over the provider's list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    private StudioCatalog db;

    @Before public void setUp() throws Exception {
        TestAccess.fresh(); TestAccess.servers();
        db = StudioCatalog.get(RuntimeEnvironment.getApplication()); db.refresh(StubServer.base() + "/provider/list.m3u");
    }

    /** The virtual adult folder, groups, escaped search text and hidden groups; folder counts and choices. */
    @Test public void whereAndFolderCounts() {
        assertEquals(5, db.count(filter("live", "")));
        assertEquals("Nachtclub XXX", names(filter("live", StudioCatalog.ADULT_FOLDER)));
        StudioCatalog.Filter search = filter("", ""); search.query = "ERSTE";
        assertEquals("Das Erste HD", names(search));
        search.query = "_"; assertEquals(0, db.count(search));
        db.setHidden("live", Collections.singleton("DE Vollprogramm"));
        assertEquals("{DE Kinder=1, UK Channels=1, =2, Adult / XXX=1}", db.folderCounts(filter("live", "")).toString());
        assertEquals(Arrays.asList("DE Vollprogramm", "DE Kinder", "UK Channels", StudioCatalog.ADULT_FOLDER), db.choices("grp", "live"));
    }

    /** The four sorts and provider order; manual channel and folder order from moves inside a package or past hidden folders; StudioOrder. */
    @Test public void orderAndMoves() {
        String[][] sorts = {{"az", "Deep Ocean 4K"}, {"za", "Sommer am See"}, {"year", "Sommer am See"}, {"rating", "Deep Ocean 4K"}, {"default", "Nachtjagd"}};
        for (String[] sort : sorts) { StudioCatalog.Filter f = filter("movies", ""); f.sort = sort[0]; assertEquals(sort[0], sort[1], db.query(f, 1, 0).get(0).name); }
        assertEquals(0, db.moveChannel(id("KiKA"), filter("live", ""), 0));
        assertEquals(0, db.moveChannel(id("arte"), filter("live", "DE Vollprogramm"), 0));
        assertEquals("KiKA, arte, Das Erste HD, ZDF HD, BBC One FHD", names(filter("live", "")));
        db.setHidden("live", Collections.singleton("DE Kinder"));
        assertEquals(0, db.moveFolder("live", "UK Channels", 0));
        assertEquals(Arrays.asList("UK Channels", "DE Vollprogramm", "DE Kinder", StudioCatalog.ADULT_FOLDER), db.choices("grp", "live"));
        // StudioOrder itself: a move is clamped, an invisible item stays, ranked items sort before unranked ones in their own order.
        SQLiteDatabase sql = db.getWritableDatabase(); ArrayList<String> full = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        assertEquals(0, StudioOrder.move(sql, "t", full, new ArrayList<>(full), "d", -5));
        assertEquals(-1, StudioOrder.move(sql, "t", full, Arrays.asList("a", "c"), "b", 0));
        assertEquals(1, StudioOrder.move(sql, "t", full, Arrays.asList("a", "c"), "a", 7));
        assertEquals(Arrays.asList("d", "b", "c", "a"), full);
        assertEquals(Arrays.asList("c", "a", "x", "y"), StudioOrder.sorted(sql, "t", Arrays.asList("x", "c", "a", "y")));
    }

    /** Broken and empty lists leave the library; a re-import carries favourites and folder favourites to items whose id and kind changed. */
    @Test public void reimportKeepsOrCarriesFavourites() throws Exception {
        String film = id("Nachtjagd"), live = id("Das Erste HD");
        db.toggleFavorite(film, 1); db.toggleFavorite(live, 1); db.toggleFolderFavorite("movies", "Filme Action");
        for (String list : new String[]{"broken.m3u", "empty.m3u"}) {
            try { db.refresh(StubServer.base() + "/provider/" + list); fail(list); } catch (IOException expected) { }
            assertEquals(11, db.count(filter("", ""))); assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "staging"));
        }
        db.refresh(StubServer.base() + "/provider/relist.m3u");
        String series = id("Nachtjagd"); assertNotEquals(film, series);
        assertTrue(db.favorite(series, 1)); assertFalse(db.favorite(film, 1)); assertTrue(db.favorite(live, 1));
        assertEquals(1, db.favoriteFolders().size()); assertArrayEquals(new String[]{"series", "Serien Action"}, db.favoriteFolders().get(0));
    }

    private static StudioCatalog.Filter filter(String kind, String group) { StudioCatalog.Filter f = new StudioCatalog.Filter(); f.kind = kind; f.group = group; return f; }

    private String names(StudioCatalog.Filter f) { ArrayList<String> r = new ArrayList<>(); for (StudioPlaylist.Item i : db.query(f, 50, 0)) r.add(i.name); return String.join(", ", r); }

    private String id(String name) { StudioCatalog.Filter f = filter("", ""); f.query = name; return db.query(f, 1, 0).get(0).id; }
}
