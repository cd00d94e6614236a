/*
 * Keeps an Android SQLite catalog of playlist items, folders, favourite lists, watch history,
 * playback progress and guide programmes behind one shared helper instance. refresh downloads a
 * playlist, parses it in batches into a staging table, carries favourites and folder settings over
 * to the new rows, then swaps staging in as library in one transaction. Every filtered read
 * (query, count, folderCounts, moveChannel, channelPosition, neighbor) builds its WHERE clause
 * through where, so hidden folders, the adult flag and the child filter apply the same way
 * everywhere. Shared state lives both in the database and in the "studio" preferences: source
 * hash, parser revision, manual ordering flags and the history switch. Imports are serialized on
 * importLock.
 */
package com.milerix.ultra.own;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

public final class StudioCatalog extends SQLiteOpenHelper {
  /**
   * Column list shared by library and staging so the staging table can be renamed to library
   * unchanged; rows() reads columns by position, so new columns must go at the end.
   */
  private static final String FIELDS = "id TEXT PRIMARY KEY,name TEXT,url TEXT,grp TEXT,kind TEXT,logo TEXT,epg TEXT,epg_name TEXT,year INTEGER,lang TEXT,quality TEXT,rating REAL,seq INTEGER,search TEXT,age INTEGER DEFAULT -1,adult INTEGER DEFAULT 0";
  /**
   * Pseudo-folder name: where() maps it to adult=1 across all groups instead of matching a grp
   * value.
   */
  public static final String ADULT_FOLDER = "Adult / XXX";
  private static StudioCatalog instance;
  private final Context context;
  private final Object importLock=new Object();

  /**
   * Query parameters for where() and order(); empty strings and zero numbers mean the criterion is
   * skipped.
   */
  public static final class Filter {
    public String kind="live", group="", query="", language="", quality="", sort="default";
    public int year=0;
    public double minRating=0;
    public long list=0;
  }
  public static final class Programme { public String channel, title, description; public long start, stop; }

  /**
   * Write-ahead logging lets readers keep querying library while refresh writes staging.
   */
  private StudioCatalog(Context context) { super(context,"iptv-studio.db",null,5); this.context=context; setWriteAheadLoggingEnabled(true); }
  /**
   * Lazily creates one shared helper on the application context, so an Activity context is not
   * kept alive by the static field.
   */
  public static synchronized StudioCatalog get(Context context) { if(instance==null) instance=new StudioCatalog(context.getApplicationContext()); return instance; }

  /**
   * Fresh install at schema version 5; onUpgrade must bring older files to the same set of tables
   * and columns.
   */
  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL(StudioOrder.SCHEMA);
    db.execSQL("CREATE TABLE favorite_groups (kind TEXT,grp TEXT,PRIMARY KEY(kind,grp))");
    db.execSQL("CREATE TABLE parental_groups (kind TEXT,grp TEXT,age INTEGER,PRIMARY KEY(kind,grp))");
    db.execSQL("CREATE TABLE library ("+FIELDS+")");
        db.execSQL("CREATE TABLE staging ("+FIELDS+")");
    db.execSQL("CREATE INDEX library_kind ON library(kind,grp,name)");
    db.execSQL("CREATE INDEX library_epg ON library(epg)");
    db.execSQL("CREATE TABLE lists (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE)");
    // Seeds the main favourites list, which gets id 1 as the first AUTOINCREMENT row; deleteList
    // refuses to remove that id.
    db.execSQL("INSERT INTO lists(name) VALUES ('Favoriten')");
    db.execSQL("CREATE TABLE favorites (list_id INTEGER,item_id TEXT,created INTEGER,PRIMARY KEY(list_id,item_id))");
    db.execSQL("CREATE TABLE progress (item_id TEXT PRIMARY KEY,position INTEGER,duration INTEGER,updated INTEGER)");
    db.execSQL("CREATE TABLE history (item_id TEXT PRIMARY KEY,updated INTEGER)");
    db.execSQL("CREATE TABLE hidden_groups (kind TEXT,grp TEXT,PRIMARY KEY(kind,grp))");
    // Keyed by channel and start, so a programme with the same start time on the same channel
    // occupies one row.
    db.execSQL("CREATE TABLE programmes (channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT,PRIMARY KEY(channel,start))");
    db.execSQL("CREATE INDEX programmes_lookup ON programmes(channel,start,stop)");
  }
  /**
   * Steps are guarded by the old version and run cumulatively, so a version-1 file gets every step
   * while a version-4 file only gets the order schema.
   */
  @Override public void onUpgrade(SQLiteDatabase db,int old,int current) {
    if(old<5) db.execSQL(StudioOrder.SCHEMA);
    if(old<3) db.execSQL("CREATE TABLE IF NOT EXISTS favorite_groups (kind TEXT,grp TEXT,PRIMARY KEY(kind,grp))");
    // Removing the stored source hash makes matches() false, so the next start re-imports instead
    // of reusing the old library.
    if(old<3) context.getSharedPreferences("studio",Context.MODE_PRIVATE).edit().remove("source").apply();
    // Everything below only applies to files older than version 2.
    if(old>=2) return;
    db.execSQL("CREATE TABLE IF NOT EXISTS parental_groups (kind TEXT,grp TEXT,age INTEGER,PRIMARY KEY(kind,grp))");
    // Both tables need the columns because staging is later renamed to library and rows() expects
    // age and adult at positions 14 and 15.
    for(String t:new String[]{"library","staging"}){
      db.execSQL("ALTER TABLE "+t+" ADD COLUMN age INTEGER DEFAULT -1");
      db.execSQL("ALTER TABLE "+t+" ADD COLUMN adult INTEGER DEFAULT 0");
      try(Cursor c=db.rawQuery("SELECT id,name,grp FROM "+t,null);SQLiteStatement u=db.compileStatement("UPDATE "+t+" SET age=?,adult=? WHERE id=?")){
        // Backfills existing rows by computing age and adult from name and group with an empty
        // map, row by row through one compiled statement.
        while(c.moveToNext()){u.bindLong(1,StudioParental.age(c.getString(1),c.getString(2),Collections.emptyMap()));u.bindLong(2,StudioParental.adult(c.getString(1),c.getString(2),Collections.emptyMap())?1:0);u.bindString(3,c.getString(0));u.executeUpdateDelete();}
      }
    }
  }

  public boolean folderFavorite(String kind,String group){try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM favorite_groups WHERE kind=? AND grp=?",new String[]{kind,group})){return c.moveToFirst();}}
  public void toggleFolderFavorite(String kind,String group){if(folderFavorite(kind,group))getWritableDatabase().delete("favorite_groups","kind=? AND grp=?",new String[]{kind,group});else{ContentValues v=new ContentValues();v.put("kind",kind);v.put("grp",group);getWritableDatabase().insert("favorite_groups",null,v);}}
  public ArrayList<String[]> favoriteFolders(){ArrayList<String[]>r=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT kind,grp FROM favorite_groups ORDER BY kind,grp",null)){while(c.moveToNext()){Filter f=new Filter();f.kind=c.getString(0);f.group=c.getString(1);if(count(f)>0)r.add(new String[]{f.kind,f.group});}}return r;}
  public int parentalGroupAge(String kind,String group){try(Cursor c=getReadableDatabase().rawQuery("SELECT age FROM parental_groups WHERE kind=? AND grp=?",new String[]{kind,group})){return c.moveToFirst()?c.getInt(0):-1;}}
  public void setParentalGroupAge(String kind,String group,int age){if(age<0)getWritableDatabase().delete("parental_groups","kind=? AND grp=?",new String[]{kind,group});else{ContentValues v=new ContentValues();v.put("kind",kind);v.put("grp",group);v.put("age",age);getWritableDatabase().insertWithOnConflict("parental_groups",null,v,SQLiteDatabase.CONFLICT_REPLACE);}}
  public ArrayList<String> allGroups(String kind){ArrayList<String> r=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT grp FROM library WHERE kind=? GROUP BY grp ORDER BY MIN(seq)",new String[]{kind})){while(c.moveToNext())r.add(c.getString(0));}return r;}

  /**
   * Opens an HTTP stream with the connection registered in StudioSession; the returned stream owns
   * the connection and releases it on close, and any failure before returning releases it here.
   */
  public static InputStream download(final String source,final int limit) throws Exception {
    HttpURLConnection c=(HttpURLConnection)new URL(source).openConnection();
    StudioSession.track(c);
    try{
      c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent","IPTV Studio/5.0"); c.setRequestProperty("Accept-Encoding","gzip");
      // Any status other than exactly 200, including redirects and 204, is reported as the source
      // being unreachable.
      if(c.getResponseCode()!=200){StudioSession.untrack(c);c.disconnect();throw new IOException("Quelle ist momentan nicht erreichbar.");}
      // mark(2) plus reset lets the first two bytes be peeked without consuming them from the body
      // that is handed on.
      BufferedInputStream bi=new BufferedInputStream(c.getInputStream(),65536);bi.mark(2);
      int a=bi.read(),b=bi.read();bi.reset();
      // gzip magic bytes decide whether the body is decompressed
      InputStream in=(a==0x1f&&b==0x8b)?new GZIPInputStream(bi,65536):bi;
      // Counts bytes after decompression, so the limit caps what the parser receives, not what
      // travels over the network.
      return new FilterInputStream(in){
        int total=0;
        @Override public int read()throws IOException{
          int n=super.read();
          // Single-byte reads count one byte each; the read that takes the total past limit throws
          // instead of returning data.
          if(n>=0&&++total>limit)throw new IOException("Quelle ist zu gross.");
          return n;
        }
        @Override public int read(byte[] buffer,int offset,int length)throws IOException{
          int n=super.read(buffer,offset,length);
          // With limit 512 MiB, a bulk read that moves the total from 536870900 to 536870920
          // throws, so no partial oversize chunk is passed on.
          if(n>0&&(total+=n)>limit)throw new IOException("Quelle ist zu gross.");
          return n;
        }
        // Untracks and disconnects even if closing the inner stream fails.
        @Override public void close()throws IOException{try{super.close();}finally{StudioSession.untrack(c);c.disconnect();}}
      };
    }catch(Exception e){StudioSession.untrack(c);c.disconnect();throw e;}
  }
  /**
   * Runs on every open before onCreate or onUpgrade; version 0 means a new file, where the vacuum
   * makes the auto_vacuum mode take effect before any table exists.
   */
  @Override public void onConfigure(SQLiteDatabase db){
    if(db.getVersion()==0){db.execSQL("PRAGMA auto_vacuum=INCREMENTAL");db.execSQL("VACUUM");}
    try(Cursor cursor=db.rawQuery("PRAGMA wal_autocheckpoint=256",null)){cursor.moveToFirst();}
    // A negative cache_size is a size in KiB, here 4096 KiB, not a number of pages.
    db.execSQL("PRAGMA cache_size=-4096");
  }

  /**
   * Checkpoints the WAL, releases free pages left by dropped tables, then truncates the WAL again;
   * skipped inside a transaction, and failures are ignored because this only shrinks the file.
   */
  private void reclaim(SQLiteDatabase db){
    if(db.inTransaction())return;
    try(Cursor cursor=db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)",null)){cursor.moveToFirst();}catch(Exception ignored){}
    try{
      db.execSQL("PRAGMA incremental_vacuum");
      try(Cursor cursor=db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)",null)){cursor.moveToFirst();}
    }catch(Exception ignored){}
  }

  /**
   * Writes one batch in its own transaction, so a large import commits in steps rather than
   * holding one transaction over the whole download.
   */
  private void importBatch(SQLiteDatabase db,SQLiteStatement ins,ArrayList<StudioPlaylist.Item>batch,Map<String,Integer>collisions){
    try(Transaction ignored=new Transaction(db)){
      for(StudioPlaylist.Item e:batch){
        boolean inserted=false;String natural=e.id;
        while(!inserted){
          ins.clearBindings();
          int i=0;
          // Parameters 1 to 8 follow the first eight FIELDS columns in order.
          for(String s:new String[]{e.id,e.name,e.url,e.group,e.kind,e.logo,e.epg,e.epgName})ins.bindString(++i,s);
          ins.bindLong(9,e.year); ins.bindString(10,e.language); ins.bindString(11,e.quality);
          // Parameter 14 fills the search column with the lower-cased name that where() matches
          // the query against.
          ins.bindDouble(12,e.rating); ins.bindLong(13,e.sequence); ins.bindString(14,e.name.toLowerCase(Locale.ROOT)); ins.bindLong(15,e.age); ins.bindLong(16,e.adult?1:0);
          // With INSERT OR IGNORE a duplicate primary key inserts nothing and executeInsert
          // returns -1, which drives the retry loop.
          inserted=ins.executeInsert()!=-1;
          // duplicate id: derive a new one from group, url and a per-id counter
          if(!inserted){int n=collisions.getOrDefault(natural,1)+1;collisions.put(natural,n);e.id=StudioPlaylist.hash(natural+"|"+e.group+"|"+e.url+"|"+n);}
        }
      }
      db.setTransactionSuccessful();
    }
    // Cleared only after the commit, so refresh can reuse the same list for the next batch.
    batch.clear();
  }

  /**
   * Same import without progress reports.
   */
  public String refresh(final String source) throws Exception {
    return refresh(source,null);
  }

  /**
   * Returns whatever StudioPlaylist.read returns; progress receives the running item count.
   */
  public String refresh(final String source,final IntConsumer progress) throws Exception {
    // One import at a time, because concurrent imports would drop and rebuild the same staging
    // table.
    synchronized(importLock){
    StudioStorage.trim(context,false);
    SQLiteDatabase db=getWritableDatabase();boolean success=false;
    try{
      // Starts from an empty staging table whatever an earlier failed or aborted import left in
      // it.
      db.execSQL("DROP TABLE IF EXISTS staging");
      db.execSQL("CREATE TABLE staging ("+FIELDS+")");
      String result;
      // The download cap is 512 MiB after decompression; the insert statement is compiled once and
      // reused for every batch.
      try(InputStream input=download(source,512*1024*1024);Reader reader=new InputStreamReader(input,"UTF-8");SQLiteStatement ins=db.compileStatement("INSERT OR IGNORE INTO staging VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")){
        ArrayList<StudioPlaylist.Item>batch=new ArrayList<>(1000);
        // One-element arrays let the lambda update counters, since captured locals must be
        // effectively final.
        int[]pending={0};int[]imported={0};long[]lastReport={0};Map<String,Integer>collisions=new HashMap<>();
        result=StudioPlaylist.read(reader,e->{
          batch.add(e);imported[0]++;
          // Approximates batch size by the character count of the text fields, so items with long
          // URLs flush earlier.
          pending[0]+=e.name.length()+e.url.length()+e.logo.length()+e.group.length()+e.epg.length()+e.epgName.length();
          // Flushes at 1000 items or 256*1024 pending characters, whichever comes first.
          if(batch.size()>=1000||pending[0]>=256*1024){
            importBatch(db,ins,batch,collisions);pending[0]=0;
            long now=SystemClock.elapsedRealtime();
            // Progress is reported at most every 500 ms and only after a flush.
            if(progress!=null&&now-lastReport[0]>=500){lastReport[0]=now;progress.accept(imported[0]);}
          }
        },false);
        // Writes the tail batch smaller than the threshold, then reports the final count even if
        // under 500 ms passed.
        if(!batch.isEmpty())importBatch(db,ins,batch,collisions);
        if(progress!=null)progress.accept(imported[0]);
      }
      // All carry-over steps and the table swap commit together, so readers see either the old
      // library or the new one with its settings.
      try(Transaction ignored=new Transaction(db)){
        // A different source hash means group settings belong to another playlist, so parental
        // ages are dropped before carrying anything over.
        if(!context.getSharedPreferences("studio",Context.MODE_PRIVATE).getString("source","").equals(StudioPlaylist.hash(source)))db.delete("parental_groups",null,null);
        // When an item with the same url and name moves to another kind, its new folder gets the
        // highest age among the old folders that fed it, never below an age the new folder already
        // has.
        db.execSQL("INSERT OR REPLACE INTO parental_groups(kind,grp,age) SELECT s.kind,s.grp,MAX(MAX(p.age,COALESCE((SELECT pg.age FROM parental_groups pg WHERE pg.kind=s.kind AND pg.grp=s.grp),-1))) FROM parental_groups p JOIN library l ON l.kind=p.kind AND l.grp=p.grp JOIN staging s ON s.url=l.url AND s.name=l.name WHERE s.kind!=l.kind GROUP BY s.kind,s.grp");
        // Folder favourites follow items whose kind changed, matched on url and name.
        db.execSQL("INSERT OR IGNORE INTO favorite_groups(kind,grp) SELECT s.kind,s.grp FROM favorite_groups f JOIN library l ON l.kind=f.kind AND l.grp=f.grp JOIN staging s ON s.url=l.url AND s.name=l.name WHERE s.kind!=l.kind");
        // Copies favourites to the new id of an item whose id changed, unless staging still holds
        // the old id with the same url and name; this must run before the delete below and before
        // the rename, since it joins the old library.
        db.execSQL("INSERT OR IGNORE INTO favorites(list_id,item_id,created) SELECT f.list_id,s.id,f.created FROM favorites f JOIN library l ON l.id=f.item_id JOIN staging s ON s.url=l.url AND s.name=l.name WHERE s.id!=l.id AND NOT EXISTS(SELECT 1 FROM staging same WHERE same.id=l.id AND same.url=l.url AND same.name=l.name)");
        // Removes the favourites under the old ids just copied, using the same matching rule as
        // the copy.
        db.execSQL("DELETE FROM favorites WHERE item_id IN(SELECT l.id FROM library l JOIN staging s ON s.url=l.url AND s.name=l.name WHERE l.id!=s.id AND NOT EXISTS(SELECT 1 FROM staging same WHERE same.id=l.id AND same.url=l.url AND same.name=l.name))");
        // Indexes are dropped and rebuilt so their names attach to the renamed table.
        db.execSQL("DROP INDEX IF EXISTS library_kind");db.execSQL("DROP INDEX IF EXISTS library_epg");
        db.execSQL("ALTER TABLE library RENAME TO library_old");db.execSQL("ALTER TABLE staging RENAME TO library");db.execSQL("DROP TABLE library_old");
        db.execSQL("CREATE INDEX library_kind ON library(kind,grp,name)");db.execSQL("CREATE INDEX library_epg ON library(epg)");
        // A fresh staging table keeps the schema in the shape onCreate produces.
        db.execSQL("CREATE TABLE staging ("+FIELDS+")"); db.setTransactionSuccessful();
      }
      success=true;
      // Stored only after the swap committed; matches() relies on this hash and on parser_revision
      // 5.
      context.getSharedPreferences("studio",Context.MODE_PRIVATE).edit().putString("source",StudioPlaylist.hash(source)).putLong("updated",System.currentTimeMillis()).putInt("parser_revision",5).apply();
      return result;
    }finally{
      // A failed import leaves library as it was and only rebuilds staging; errors here are
      // swallowed so the original exception propagates.
      if(!success)try{db.execSQL("DROP TABLE IF EXISTS staging");db.execSQL("CREATE TABLE staging ("+FIELDS+")");}catch(Exception ignored){}
      // Always runs so space from the dropped tables is given back even after a failure.
      reclaim(db);
    }
    }
  }

  /**
   * True only when the last successful import used revision 5 or later, came from the same source
   * hash, and left at least one row in library.
   */
  public boolean matches(String source){
    if(context.getSharedPreferences("studio",Context.MODE_PRIVATE).getInt("parser_revision",0)>=5&&context.getSharedPreferences("studio",Context.MODE_PRIVATE).getString("source","").equals(StudioPlaylist.hash(source))){
      try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM library LIMIT 1",null)){return c.moveToFirst();}
    }
    return false;
  }

  /**
   * Appends the SQL clause and its arguments in matching order, so placeholders and args must
   * always be added together.
   */
  private String where(Filter f,ArrayList<String> args){
    StringBuilder w=new StringBuilder("NOT EXISTS (SELECT 1 FROM hidden_groups h WHERE h.kind=library.kind AND h.grp=library.grp)");
    if(!f.kind.isEmpty()){w.append(" AND kind=?");args.add(f.kind);}
    // The adult folder shows every adult item whatever its grp; any other folder, including the
    // empty one, shows only adult=0 rows.
    if(f.group.equals(ADULT_FOLDER))w.append(" AND adult=1");
    else{w.append(" AND adult=0");if(!f.group.isEmpty()){w.append(" AND grp=?");args.add(f.group);}}
    // Escapes the backslash first, then % and _, so the user's text is matched literally:
    // "50%_off" becomes %50\%\_off% against the lower-cased search column.
    if(!f.query.isEmpty()){w.append(" AND search LIKE ? ESCAPE '\\'");args.add("%"+f.query.toLowerCase(Locale.ROOT).replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%");}
    if(!f.language.isEmpty()){w.append(" AND lang=?");args.add(f.language);} if(!f.quality.isEmpty()){w.append(" AND quality=?");args.add(f.quality);}
    if(f.year>0){w.append(" AND year=?");args.add(String.valueOf(f.year));} if(f.minRating>0){w.append(" AND rating>=?");args.add(String.valueOf(f.minRating));}
    if(f.list>0){w.append(" AND EXISTS (SELECT 1 FROM favorites f WHERE f.item_id=library.id AND f.list_id=?)");args.add(String.valueOf(f.list));}
    // Appended as is, so the child filter text must bring its own conjunction.
    w.append(StudioParental.childSql(context));
    return w.toString();
  }

  /**
   * Explicit sorts use name as a case-insensitive tie breaker; the default sort is channelOrder()
   * for live and playlist sequence for other kinds.
   */
  private String order(Filter f){return f.sort.equals("az")?"name COLLATE NOCASE ASC":f.sort.equals("za")?"name COLLATE NOCASE DESC":f.sort.equals("year")?"year DESC,name COLLATE NOCASE":f.sort.equals("rating")?"rating DESC,name COLLATE NOCASE":f.kind.equals("live")?channelOrder()+" ASC,seq ASC":"seq ASC";}

  public ArrayList<StudioPlaylist.Item> query(Filter f,int limit,int offset){
    ArrayList<String>args=new ArrayList<>();String w=where(f,args);
    // Limit is clamped to 1..200 and offset to at least 0; both are concatenated as integers while
    // the filter values stay bound.
    try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM library WHERE "+w+" ORDER BY "+order(f)+" LIMIT "+Math.max(1,Math.min(limit,200))+" OFFSET "+Math.max(0,offset),args.toArray(new String[0]))){return rows(c);}
  }

  public String inventory(){
    try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*),COUNT(DISTINCT grp) FROM library",null)){c.moveToFirst();return "Bibliothek aktuell · "+c.getInt(0)+" Inhalte · "+c.getInt(1)+" Pakete";}
  }

  /**
   * Manual channel order replaces the playlist sequence once moveChannel has set the flag.
   */
  public String channelOrder(){return context.getSharedPreferences("studio",Context.MODE_PRIVATE).getBoolean("manual_channels",false)?StudioOrder.liveSql():"seq";}
  public int count(Filter f){ArrayList<String>a=new ArrayList<>();String w=where(f,a);try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM library WHERE "+w,a.toArray(new String[0]))){return c.moveToFirst()?c.getInt(0):0;}}
  public StudioPlaylist.Item item(String id){try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM library WHERE id=?",new String[]{id})){ArrayList<StudioPlaylist.Item> r=rows(c);return r.isEmpty()?null:r.get(0);}}

  /**
   * Reads columns by position in FIELDS order, skipping the search column at index 13, so this
   * relies on SELECT * keeping that order.
   */
  private ArrayList<StudioPlaylist.Item> rows(Cursor c){ArrayList<StudioPlaylist.Item>r=new ArrayList<>();while(c.moveToNext()){StudioPlaylist.Item i=new StudioPlaylist.Item();i.id=c.getString(0);i.name=c.getString(1);i.url=c.getString(2);i.group=c.getString(3);i.kind=c.getString(4);i.logo=c.getString(5);i.epg=c.getString(6);i.epgName=c.getString(7);i.year=c.getInt(8);i.language=c.getString(9);i.quality=c.getString(10);i.rating=c.getDouble(11);i.sequence=c.getInt(12);i.age=c.getInt(14);i.adult=c.getInt(15)!=0;r.add(i);}return r;}

  public ArrayList<String> choices(String column,String kind){
    // Only these four names are accepted, because the column is concatenated into the SQL.
    if(!Arrays.asList("grp","lang","quality","year").contains(column))throw new IllegalArgumentException();
    ArrayList<String>r=new ArrayList<>();
    // Folders are listed in the order of their first playlist entry; other columns are distinct
    // values, years newest first and the rest case-insensitive.
    String sql=column.equals("grp")?"SELECT grp FROM library WHERE kind=? AND adult=0 "+StudioParental.childSql(context)+" GROUP BY grp ORDER BY MIN(seq)":"SELECT DISTINCT "+column+" FROM library WHERE kind=? "+StudioParental.childSql(context)+" ORDER BY "+column+(column.equals("year")?" DESC":" COLLATE NOCASE");
    // Drops null, empty and "0" values, so unknown years and unnamed folders are not offered.
    try(Cursor c=getReadableDatabase().rawQuery(sql,new String[]{kind})){while(c.moveToNext()){String s=c.getString(0);if(s!=null&&!s.isEmpty()&&!s.equals("0"))r.add(s);}}
    if(column.equals("grp")){
      // Adds the adult folder only outside child mode and only if at least one adult item sits in
      // a folder that is not hidden.
      if(!StudioParental.child(context))try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM library WHERE kind=? AND adult=1 AND NOT EXISTS(SELECT 1 FROM hidden_groups h WHERE h.kind=library.kind AND h.grp=library.grp) LIMIT 1",new String[]{kind})){if(c.moveToFirst())r.add(ADULT_FOLDER);}
      if(context.getSharedPreferences("studio",Context.MODE_PRIVATE).getBoolean("manual_folders_"+kind,false))return StudioOrder.sorted(getReadableDatabase(),"folders:"+kind,r);
    }
    return r;
  }

  /**
   * Temporarily changes the caller's filter group and restores it in finally, even when a query
   * throws.
   */
  public Map<String,Integer> folderCounts(Filter f){
    String old=f.group;Map<String,Integer>counts=new LinkedHashMap<>();
    try{
      f.group="";ArrayList<String>args=new ArrayList<>();String w=where(f,args);
      try(Cursor c=getReadableDatabase().rawQuery("SELECT grp,COUNT(*) FROM library WHERE "+w+" GROUP BY grp",args.toArray(new String[0]))){
        // The empty-string key holds the sum over all non-adult folders.
        int total=0;while(c.moveToNext()){counts.put(c.getString(0),c.getInt(1));total+=c.getInt(1);} counts.put("",total);
      }
      if(!StudioParental.child(context)){args.clear();f.group=ADULT_FOLDER;w=where(f,args);try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM library WHERE "+w,args.toArray(new String[0]))){if(c.moveToFirst())counts.put(ADULT_FOLDER,c.getInt(0));}}
    }finally{f.group=old;}
    return counts;
  }

  /**
   * Moves a folder within the complete folder order, including the adult folder, while positions
   * are counted among visible folders only.
   */
  public int moveFolder(String kind,String id,int delta){
    ArrayList<String>all=allGroups(kind);ArrayList<String>visible=choices("grp",kind);if(!all.contains(ADULT_FOLDER))all.add(ADULT_FOLDER);if(context.getSharedPreferences("studio",Context.MODE_PRIVATE).getBoolean("manual_folders_"+kind,false))all=StudioOrder.sorted(getReadableDatabase(),"folders:"+kind,all);
    visible.removeIf(hidden(kind)::contains);int moved=StudioOrder.move(getWritableDatabase(),"folders:"+kind,all,visible,id,delta);
    // commit rather than apply, so the manual-order flag is stored before the caller reads choices
    // again.
    context.getSharedPreferences("studio",Context.MODE_PRIVATE).edit().putBoolean("manual_folders_"+kind,true).commit();
    return moved;
  }

  public int moveChannel(String id,Filter f,int delta){
    // Forces the default sort on the caller's filter so the visible list follows channel order.
    f.sort="default";ArrayList<String>a=new ArrayList<>();String w=where(f,a);
    ArrayList<String>visible=StudioOrder.ids(getReadableDatabase(),"SELECT id FROM library WHERE "+w+" ORDER BY "+channelOrder()+",seq",a.toArray(new String[0]));
    // The full live list is needed because a move within a filtered view must keep the position of
    // channels outside that view.
    ArrayList<String>all=StudioOrder.ids(getReadableDatabase(),"SELECT id FROM library WHERE kind='live' ORDER BY "+channelOrder()+",seq",null);
    int moved=StudioOrder.move(getWritableDatabase(),"channels:live",all,visible,id,delta);
    context.getSharedPreferences("studio",Context.MODE_PRIVATE).edit().putBoolean("manual_channels",true).commit();
    return moved;
  }

  /**
   * Index of the channel in the filtered channel order, or -1 when it is not in that view.
   */
  public int channelPosition(String id,Filter f){f.sort="default";ArrayList<String>a=new ArrayList<>();String w=where(f,a);return StudioOrder.ids(getReadableDatabase(),"SELECT id FROM library WHERE "+w+" ORDER BY "+channelOrder()+",seq",a.toArray(new String[0])).indexOf(id);}

  public StudioPlaylist.Item neighbor(String id,int direction,String group){
    // Stays inside the folder only when the caller's group is the item's own folder; otherwise it
    // steps through all non-adult live rows the filter allows.
    StudioPlaylist.Item current=item(id);if(current==null)return null;Filter f=new Filter();if(group.equals(current.group))f.group=group;
    ArrayList<String>a=new ArrayList<>();String w=where(f,a),order=channelOrder();long sequence;
    // Reads the current item's value of the same ordering expression the next query compares
    // against.
    try(Cursor c=getReadableDatabase().rawQuery("SELECT "+order+" FROM library WHERE id=?",new String[]{id})){if(!c.moveToFirst())return null;sequence=c.getLong(0);}
    // The bound value arrives as text, so CAST keeps the comparison numeric; strict > or < with
    // LIMIT 1 returns the next or previous row, or null at either end.
    a.add(Long.toString(sequence));try(Cursor c=getReadableDatabase().rawQuery("SELECT library.* FROM library WHERE "+w+" AND "+order+(direction>0?">CAST(? AS INTEGER)":"<CAST(? AS INTEGER)")+" ORDER BY "+order+(direction>0?" ASC":" DESC")+" LIMIT 1",a.toArray(new String[0]))){ArrayList<StudioPlaylist.Item> r=rows(c);return r.isEmpty()?null:r.get(0);}
  }

  public Set<String> hidden(String kind){Set<String>r=new HashSet<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT grp FROM hidden_groups WHERE kind=?",new String[]{kind}))
      {while(c.moveToNext())r.add(c.getString(0));}return r;}
  /**
   * Replaces the whole hidden set for one kind atomically; an empty set unhides every folder of
   * that kind.
   */
  public void setHidden(String kind,Set<String> groups){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.delete("hidden_groups","kind=?",new String[]{kind});for(String g:groups){ContentValues v=new ContentValues();v.put("kind",kind);v.put("grp",g);db.insert("hidden_groups",null,v);}db.setTransactionSuccessful();}finally{db.endTransaction();}}

  public LinkedHashMap<Long,String> lists(){LinkedHashMap<Long,String>r=new LinkedHashMap<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT id,name FROM lists ORDER BY id",null)){while(c.moveToNext())r.put(c.getLong(0),c.getString(1));}return r;}
  /**
   * Names are trimmed and must be 1 to 40 characters; a duplicate name violates the UNIQUE column
   * and insertOrThrow throws.
   */
  public long createList(String name){String clean=name.trim();if(clean.isEmpty()||clean.length()>40)throw new IllegalArgumentException("Bitte einen Namen mit 1 bis 40 Zeichen waehlen.");ContentValues v=new ContentValues();v.put("name",clean);return getWritableDatabase().insertOrThrow("lists",null,v);}
  public void renameList(long id,String name){if(name.trim().isEmpty()||name.trim().length()>40)throw new IllegalArgumentException();ContentValues v=new ContentValues();v.put("name",name.trim());getWritableDatabase().update("lists",v,"id=?",new String[]{String.valueOf(id)});}
  /**
   * Favourites of the list go first, in the same transaction, so no entries are left pointing at a
   * removed list.
   */
  public void deleteList(long id){if(id==1)throw new IllegalArgumentException("Die Hauptliste bleibt bestehen.");SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.delete("favorites","list_id=?",new String[]{String.valueOf(id)});db.delete("lists","id=?",new String[]{String.valueOf(id)});db.setTransactionSuccessful();}finally{db.endTransaction();}}
  public boolean favorite(String id,long list){try(Cursor c=getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE item_id=? AND list_id=?",new String[]{id,String.valueOf(list)})){return c.moveToFirst();}}
  /**
   * CONFLICT_IGNORE turns a concurrent double insert into a no-op instead of an error.
   */
  public void toggleFavorite(String id,long list){if(favorite(id,list))getWritableDatabase().delete("favorites","item_id=? AND list_id=?",new String[]{id,String.valueOf(list)});else{ContentValues v=new ContentValues();v.put("item_id",id);v.put("list_id",list);v.put("created",System.currentTimeMillis());getWritableDatabase().insertWithOnConflict("favorites",null,v,SQLiteDatabase.CONFLICT_IGNORE);}}

  /**
   * REPLACE keeps one history row per item and refreshes its timestamp.
   */
  public void played(String id){if(privateHistory(id))return;ContentValues v=new ContentValues();v.put("item_id",id);v.put("updated",System.currentTimeMillis());getWritableDatabase().insertWithOnConflict("history",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
  /**
   * Past 96% of a known duration the item counts as finished and its entry is deleted: duration
   * 100000 with position 97000 exceeds 96000. Positions below 1000 are not stored.
   */
  public void progress(String id,long position,long duration){if(privateHistory(id))return;if(duration>0&&position>duration*0.96){getWritableDatabase().delete("progress","item_id=?",new String[]{id});return;}if(position<1000)return;ContentValues v=new ContentValues();v.put("item_id",id);v.put("position",position);v.put("duration",duration);v.put("updated",System.currentTimeMillis());getWritableDatabase().insertWithOnConflict("progress",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
  /**
   * Returns {0,0} when nothing is stored or the item is excluded from history.
   */
  public long[] progress(String id){if(privateHistory(id))return new long[]{0,0};try(Cursor c=getReadableDatabase().rawQuery("SELECT position,duration FROM progress WHERE item_id=?",new String[]{id})){return c.moveToFirst()?new long[]{c.getLong(0),c.getLong(1)}:new long[]{0,0};}}
  public ArrayList<StudioPlaylist.Item> recent(boolean inProgress,int limit){
    // Adult entries are purged before reading, and a disabled history yields an empty list while
    // keeping the stored rows.
    purgeAdultHistory();if(!historyEnabled())return new ArrayList<>();
    // Continue-watching rows need a position above 15000 and exclude live items; the limit is
    // clamped to 1..50.
    String sql="SELECT library.* FROM library JOIN "+(inProgress?"progress p ON p.item_id=library.id":"history p ON p.item_id=library.id")+" WHERE library.adult=0 AND NOT EXISTS(SELECT 1 FROM hidden_groups h WHERE h.kind=library.kind AND h.grp=library.grp)"+StudioParental.childSql(context)+(inProgress?" AND p.position>15000 AND library.kind!='live'":"")+" ORDER BY p.updated DESC LIMIT "+Math.max(1,Math.min(limit,50));
    try(Cursor c=getReadableDatabase().rawQuery(sql,null)){return rows(c);}
  }

  public boolean historyEnabled(){return context.getSharedPreferences("studio",Context.MODE_PRIVATE).getBoolean("history_enabled",true);}
  public void setHistoryEnabled(boolean enabled){context.getSharedPreferences("studio",Context.MODE_PRIVATE).edit().putBoolean("history_enabled",enabled).commit();}
  /**
   * An adult item has its entries erased and is never recorded; for other items the global switch
   * decides.
   */
  private boolean privateHistory(String id){StudioPlaylist.Item item=item(id);if(item!=null&&item.adult){eraseHistory(Collections.singleton(id));return true;}return !historyEnabled();}
  public void purgeAdultHistory(){for(String table:new String[]{"history","progress"})getWritableDatabase().execSQL("DELETE FROM "+table+" WHERE item_id IN(SELECT id FROM library WHERE adult=1)");}
  /**
   * A null set clears both tables completely; otherwise only the given ids are removed.
   */
  public void eraseHistory(Set<String>ids){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{for(String table:new String[]{"history","progress"})if(ids==null)db.delete(table,null,null);else for(String id:ids)db.delete(table,"item_id=?",new String[]{id});db.setTransactionSuccessful();}finally{db.endTransaction();}}
  public ArrayList<StudioPlaylist.Item> historyRows(){
    // Merges history and progress and keeps each item's latest timestamp, so an item appears once
    // even if it is in both tables.
    purgeAdultHistory();try(Cursor c=getReadableDatabase().rawQuery("SELECT library.* FROM library JOIN(SELECT item_id,MAX(updated) updated FROM(SELECT item_id,updated FROM history UNION ALL SELECT item_id,updated FROM progress) GROUP BY item_id) p ON p.item_id=library.id WHERE library.adult=0 AND NOT EXISTS(SELECT 1 FROM hidden_groups h WHERE h.kind=library.kind AND h.grp=library.grp)"+StudioParental.childSql(context)+" ORDER BY p.updated DESC",null)){return rows(c);}
  }

  public ArrayList<Programme> guide(String channel,long from,long to,int limit){
    ArrayList<Programme>r=new ArrayList<>();if(channel==null||channel.isEmpty())return r;
    // Overlap test: a programme from 10 to 12 is returned for the window 11 to 13 because
    // stop>from and start<to.
    try(Cursor c=getReadableDatabase().rawQuery("SELECT channel,start,stop,title,description FROM programmes WHERE channel=? AND stop>? AND start<? ORDER BY start LIMIT "+Math.max(1,Math.min(limit,200)),new String[]{channel,String.valueOf(from),String.valueOf(to)})){while(c.moveToNext()){Programme p=new Programme();p.channel=c.getString(0);p.start=c.getLong(1);p.stop=c.getLong(2);p.title=c.getString(3);p.description=c.getString(4);r.add(p);}}
    return r;
  }

  /**
   * begin in the constructor and end in close, so a try-with-resources block commits only if
   * setTransactionSuccessful ran before it closes and otherwise rolls back.
   */
  static final class Transaction implements AutoCloseable { private final SQLiteDatabase db; Transaction(SQLiteDatabase db){this.db=db;db.beginTransaction();} @Override public void close(){db.endTransaction();}}
}
