/*
 * Keeps the app's cache within bounds and turns storage state and failures into German user
 * messages. Writers register a file with begin before writing and release it with end; trim
 * deletes only regular, unregistered files inside the cache directory, shrinking the artwork cache
 * and dropping outdated update packages and stale partial or temporary downloads.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StudioStorage {
	/**
	 * Artwork trimming starts above 16 MB and stops at 12 MB, leaving headroom before the next
	 * trim.
	 */
	private static final long MB=1024*1024;private static final long ART_LIMIT=16*MB;private static final long ART_TARGET=12*MB;
	// Files currently being written; never deleted by trim.
	private static final Set<String> active=ConcurrentHashMap.newKeySet();
	/**
	 * Keyed by absolute path, so end must receive a File with the same absolute path as the one
	 * given to begin.
	 */
	public static void begin(File f){active.add(f.getAbsolutePath());}
	public static void end(File f){active.remove(f.getAbsolutePath());}
	/**
	 * Sums regular files recursively; a missing path is neither a file nor listable, so it counts
	 * as 0.
	 */
	public static long bytes(File f){if(f.isFile())return f.length();long s=0;File[]c=f.listFiles();if(c!=null)for(File x:c)s+=bytes(x);return s;}
	// Deletes a single file only if it is idle and lies inside root; returns the freed bytes.
	private static long remove(File root,File f){try{if(!f.isFile()||active.contains(f.getAbsolutePath())||!f.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator))return 0;long b=f.length();return f.delete()?b:0;}catch(IOException e){return 0;}}
	/**
	 * Oldest files go first. Example: 20 MB of art without force deletes oldest files until at
	 * most 12 MB remain; force tries every top-level file.
	 */
	public static synchronized long trim(Context c,boolean force){File cache=c.getCacheDir(),art=new File(cache,"studio-art");long freed=0;File[]files=art.listFiles();if(files!=null){long total=bytes(art);Arrays.sort(files,Comparator.comparingLong(File::lastModified));if(force||total>ART_LIMIT)for(File f:files){long n=remove(cache,f);freed+=n;total-=n;if(!force&&total<=ART_TARGET)break;}}
		// If the installed version can't be read, current stays empty and no update package is
		// deleted.
		String current="";try{current=c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception ignored){}
		// For "update-2.4.1.apk", substring(7, length-4) yields "2.4.1"; packages not newer than
		// the installed version are removed, and ".part" files go once untouched for over an hour.
		File updates=new File(cache,"updates");File[]u=updates.listFiles();if(u!=null)for(File f:u){String name=f.getName();if(name.matches("update-[0-9]+(?:\\.[0-9]+){1,3}\\.apk")){String v=name.substring(7,name.length()-4);try{if(!current.isEmpty()&&StudioUpdates.compare(v,current)<=0)freed+=remove(cache,f);}catch(Exception ignored){}}else if(name.endsWith(".part")&&System.currentTimeMillis()-f.lastModified()>3600000)freed+=remove(cache,f);}
		// Top-level studio-playlist- and studio-epg- files expire after 24 hours.
		File[]tmp=cache.listFiles();if(tmp!=null)for(File f:tmp)if((f.getName().startsWith("studio-playlist-")||f.getName().startsWith("studio-epg-"))&&System.currentTimeMillis()-f.lastModified()>24*3600000)freed+=remove(cache,f);
		return freed;}
	public static String summary(Context c){File db=c.getDatabasePath("iptv-studio.db");return "Frei auf dem Gerät: "+c.getFilesDir().getUsableSpace()/MB+" MB\nBibliothek und Einstellungen: "+bytes(db)/MB+" MB\nBildcache: "+bytes(new File(c.getCacheDir(),"studio-art"))/MB+" MB\nUpdate-Dateien: "+bytes(new File(c.getCacheDir(),"updates"))/MB+" MB";}
	/**
	 * Checks run in order: under 1 MB free wins first, then the whole cause chain for full-disk or
	 * memory errors, then the top-level message text; a null message becomes "null" and falls
	 * through to the generic connection text.
	 */
	public static String error(Context c,Throwable e){if(c.getFilesDir().getUsableSpace()<MB)return"Der Gerätespeicher ist fast vollständig belegt. Bitte über Speicher freigeben Platz schaffen und erneut versuchen.";for(Throwable t=e;t!=null;t=t.getCause()){String s=String.valueOf(t.getMessage()).toLowerCase(Locale.ROOT);if(t instanceof SQLiteFullException||s.contains("enospc")||s.contains("no space")||s.contains("disk is full"))return"Der Gerätespeicher ist voll. Bitte über Speicher freigeben den Cache bereinigen oder in den Geräteeinstellungen Platz schaffen. Die bisherige Liste bleibt erhalten.";if(t instanceof OutOfMemoryError)return"Der Arbeitsspeicher des Geräts reicht momentan nicht aus. Bitte andere Apps schließen und erneut versuchen.";}String message=String.valueOf(e.getMessage());if(message.startsWith("Ein Eintrag"))return"Ein Eintrag der M3U ist ungewöhnlich lang oder beschädigt. Bitte die Playlist prüfen. Die bisherige Liste bleibt erhalten.";if(message.contains("keine M3U")||message.contains("keine abspielbaren"))return"Die Adresse liefert keine abspielbare M3U-Liste. Bitte die Playlist in der Verwaltung oder unter Playlist wechseln prüfen.";if(message.contains("zu gross")||message.contains("zu groß"))return"Die Liste überschreitet die unterstützte Größe (bis zu 1.000.000 Einträge und 512 MB). Die bisherige Liste bleibt erhalten.";return"Die Liste oder der Freischaltdienst ist momentan nicht erreichbar. Bitte die Verbindung prüfen und erneut versuchen.";}
}
