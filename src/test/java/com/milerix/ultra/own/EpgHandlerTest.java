package com.milerix.ultra.own;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.milerix.ultra.TestAccess;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EpgHandlerTest {
    /** J28: EpgHandler reads XMLTV through SAX into an insert statement, channels by id or display name, in the time window. */
    @Test public void handlerInsertsProgrammesOfKnownChannels() throws Exception {
        TestAccess.servers();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE programmes (channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT)");
        Map<String, String> names = new HashMap<>(Collections.singletonMap("zdf hd", "zdf.de"));
        long from = System.currentTimeMillis() - 6 * 3600000L;
        int[] count = {0};
        SAXParserFactory.newInstance().newSAXParser().parse(new URL(StubServer.base() + "/provider/epg.xml").openStream(),
            new EpgHandler(Collections.singleton("daserste.de"), names, from, from + 54 * 3600000L, count, db.compileStatement("INSERT INTO programmes VALUES (?,?,?,?,?)")));
        String evening = String.valueOf(System.currentTimeMillis() / 86_400_000L * 86_400_000L + 20 * 3600000L);
        assertEquals("daserste.de:Tatort;zdf.de:Der Bergdoktor", DatabaseUtils.stringForQuery(db,
            "SELECT group_concat(channel||':'||title,';') FROM (SELECT * FROM programmes WHERE stop>? ORDER BY channel,start)", new String[]{evening}));
        assertTrue(DatabaseUtils.longForQuery(db, "SELECT MIN(stop) FROM programmes", null) > from);
        db.close();
    }
}
