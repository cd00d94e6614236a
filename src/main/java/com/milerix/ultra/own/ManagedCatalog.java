/*
 * Turns M3U text into entries by pairing each #EXTINF line with the next http(s) URL line. The
 * group comes from group-title or a following #EXTGRP line, and `kind` sorts entries into live,
 * movies or series. `attr` extracts attribute values for all of these steps. The loop carries
 * pending and group state between lines and resets both after each entry.
 */
package com.milerix.ultra.own;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M3U-Parser, der Eintraege nach Live, Filmen und Serien einordnet. */
public final class ManagedCatalog {
    private static String attr(String line, String name) {
        // The name must follow line start or whitespace, so asking for "type" does not hit
        // "tvg-type". Values may be double-quoted, single-quoted or bare up to whitespace or a
        // comma. Only the first match counts, and a missing attribute gives "".
        Matcher m=Pattern.compile("(?:^|\\s)"+Pattern.quote(name)+"\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))",Pattern.CASE_INSENSITIVE).matcher(line);
        return m.find()?(m.group(1)!=null?m.group(1):m.group(2)!=null?m.group(2):m.group(3)):"";
    }
    private static String kind(String inf,String title,String group,String url) {
        // Explicit type attributes decide first, in the order series, movies, live. Then the URL
        // path without query, the group and a title such as "S01 E05" are checked. A group "Filme"
        // gives movies; anything unmatched is live.
        String t=(attr(inf,"media-type")+" "+attr(inf,"type")+" "+attr(inf,"tvg-type")).toLowerCase(Locale.ROOT);
        if(t.matches(".*\\b(series|serie|episode|tvshow)\\b.*")) return "series";
        if(t.matches(".*\\b(movie|film|vod)\\b.*")) return "movies";
        if(t.matches(".*\\b(live|tv|channel)\\b.*")) return "live";
        String path=url.replaceFirst("[?#].*$","").toLowerCase(Locale.ROOT), cat=group.toLowerCase(Locale.ROOT);
        if(path.contains("/series/") || cat.matches(".*\\b(serien|series|serie|tv shows|episodes)\\b.*") || title.matches("(?i).*\\bS\\d{1,2}\\s*E\\d{1,3}\\b.*")) return "series";
        if(path.contains("/movie/") || cat.matches(".*\\b(filme|movies|movie|film|vod|cinema)\\b.*")) return "movies";
        return "live";
    }
    public static ArrayList<Entry> parse(String data) {
        // A leading byte-order mark is removed before the header check.
        if(!data.replace("\uFEFF","").trim().startsWith("#EXTM3U")) throw new IllegalArgumentException("Die Adresse liefert keine M3U-Liste.");
        ArrayList<Entry> out=new ArrayList<>(); String pending=null,group=""; for(String raw:data.split("\\r?\\n")) {
            String l=raw.trim();
            // A new #EXTINF replaces a pending one that never got a URL.
            if(l.startsWith("#EXTINF:")){pending=l;group=attr(l,"group-title");}
            else if(l.startsWith("#EXTGRP:") && pending!=null){if(group.isEmpty())group=l.substring(8).trim();}
            else if(!l.isEmpty() && !l.startsWith("#") && pending!=null) {
                // A non-http(s) line drops the pending entry instead of pairing it with a later
                // URL.
                if(!l.matches("(?i)^https?://.*")){pending=null;group="";continue;}
                // Title starts after the first comma outside quoted attribute values.
                boolean quoted=false;char quote=0;int comma=-1;for(int i=0;i<pending.length();i++){char c=pending.charAt(i);if(c=='"'||c=='\''){if(!quoted||quote==c){quoted=!quoted;quote=c;}}else if(c==','&&!quoted){comma=i;break;}}
                // Without a comma the title falls back to tvg-name, then to "Ohne Titel".
                String title=comma>=0?pending.substring(comma+1).trim():attr(pending,"tvg-name"); if(title.isEmpty()) title="Ohne Titel";
                out.add(new Entry(title,l,group.isEmpty()?"Allgemein":group,kind(pending,title,group,l),attr(pending,"tvg-logo")));
                pending=null;group="";
            }
        }
        return out;
    }
    public static final class Entry { public final String name,url,group,kind,logo; Entry(String n,String u,String g,String k,String l){name=n;url=u;group=g;kind=k;logo=l;} }
}
