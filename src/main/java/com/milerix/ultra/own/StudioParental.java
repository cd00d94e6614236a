/*
 * Applies parental controls to playlist items: it works out an age rating and an adult flag from
 * attributes and titles, then decides whether each item is shown, PIN-locked or playable right
 * now. Settings live in the "parental" SharedPreferences: the child-mode flag, the allowed and
 * protected age sets, a salted PIN hash and a failure counter. authorize is the gate before
 * playback: it refuses items hidden in child mode, runs the action while a permit is valid, and
 * otherwise asks for the PIN and grants a short per-item permit. childSql repeats the visible rule
 * as an SQL filter, and settings opens the PIN-guarded configuration menus.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class StudioParental {
    /**
     * Recognised ratings in ascending order; index i matches checkbox i in ages and option i+1 in
     * groups.
     */
    public static final int[] AGES={0,6,12,16,18};
    /**
     * Keywords count only as whole tokens, bounded by start, end or a non-letter non-digit, so
     * "Pornstar" matches through porn[a-z]* but "adulthood" does not.
     */
    private static final Pattern ADULT=Pattern.compile("(?iu)(?:^|[^\\p{L}\\p{N}])(?:xxx|porn[a-z]*|p0rn|erotik|erotic|erotica|adult|adults|hustler|playboy|penthouse|dorcel|brazzers|redlight|sextreme)(?:$|[^\\p{L}\\p{N}])");
    /**
     * Group 1 captures forms like "FSK 16", "FSK:16" or "ab 12"; group 2 captures "16+"; the
     * trailing \b rejects "FSK 160".
     */
    private static final Pattern CERT=Pattern.compile("(?i)(?:\\bFSK\\s*[:=-]?\\s*|\\bab\\s+)(0|6|12|16|18)\\b|\\b(6|12|16|18)\\s*\\+");
    /**
     * Item id mapped to the expiry time in milliseconds of a per-item unlock; concurrent because
     * reads and writes can come from different callers.
     */
    private static final Map<String,Long> permits=new ConcurrentHashMap<>();
    /**
     * Expiry of the global adult unlock in milliseconds; 0 means none.
     */
    private static long adultUntil;

    private static SharedPreferences prefs(Context context){return context.getSharedPreferences("parental",Context.MODE_PRIVATE);}
    /**
     * An exact integer is accepted only if it is in AGES, so "12" gives 12 while "14" falls
     * through to CERT, finds nothing and gives -1; "16+" fails parseInt and yields 16 from group
     * 2; null gives -1.
     */
    public static int parseAge(String value){if(value==null)return -1;String v=value.trim();try{int n=Integer.parseInt(v);for(int a:AGES)if(a==n)return n;}catch(Exception ignored){}Matcher m=CERT.matcher(v);return m.find()?Integer.parseInt(m.group(1)!=null?m.group(1):m.group(2)):-1;}
    /**
     * Takes the maximum over every listed attribute and every CERT match in name plus attr, e.g.
     * fsk="12" with name "Film FSK 16" gives 16; -1 means unrated. The map must not be null.
     */
    public static int age(String name,String attr,Map<String,String>a){int r=-1;for(String k:new String[]{"fsk","age","age-rating","age_rating","tvg-age","tvg-rating","parental-rating"})r=Math.max(r,parseAge(a.get(k)));Matcher m=CERT.matcher((name==null?"":name)+" "+(attr==null?"":attr));while(m.find())r=Math.max(r,Integer.parseInt(m.group(1)!=null?m.group(1):m.group(2)));return r;}
    /**
     * String.valueOf turns a missing key into "null", which never matches; flags "1", "true" or
     * "yes" in any case mark the item adult, otherwise a keyword in name or group, or a group
     * exactly "sex", does.
     */
    public static boolean adult(String name,String group,Map<String,String>a){for(String k:new String[]{"adult","is_adult","is-adult","tvg-adult"}){String v=String.valueOf(a.get(k)).toLowerCase(Locale.ROOT);if(Arrays.asList("1","true","yes").contains(v))return true;}return ADULT.matcher((name==null?"":name)+" "+(group==null?"":group)).find() || "sex".equals(group==null?"":group.trim().toLowerCase(Locale.ROOT));}

    public static boolean child(Context context){return prefs(context).getBoolean("child",false);}
    /**
     * Defaults to FSK 0 and 6 when nothing is saved; a new HashSet is returned so callers such as
     * ages can edit it.
     */
    public static Set<String> allowed(Context context){return new HashSet<>(prefs(context).getStringSet("allowed",new HashSet<>(Arrays.asList("0","6"))));}
    public static Set<String> protectedAges(Context context){return new HashSet<>(prefs(context).getStringSet("protected",Collections.emptySet()));}
    /**
     * The group override from the catalog can only raise the item's own age, since the larger
     * value wins; an override of -1 changes nothing.
     */
    public static int effectiveAge(Context context,StudioPlaylist.Item item){return Math.max(item.age,StudioCatalog.get(context).parentalGroupAge(item.kind,item.group));}

    /**
     * Outside child mode everything is visible. The ages dialog stores only AGES values, so
     * unrated items (-1) stay hidden in child mode.
     */
    public static boolean visible(Context context,StudioPlaylist.Item item){if(!child(context))return true;return !item.adult && allowed(context).contains(String.valueOf(effectiveAge(context,item)));}
    /**
     * Locking applies in every mode; adult items are always locked.
     */
    public static boolean locked(Context context,StudioPlaylist.Item item){return item.adult || protectedAges(context).contains(String.valueOf(effectiveAge(context,item)));}
    /**
     * Returns a WHERE suffix that mirrors visible: empty outside child mode, " AND 0" to match
     * nothing when no age is allowed, else e.g. " AND adult=0 AND MAX(...) IN (0,6)" for the
     * default set. Walking AGES keeps the list ordered and leaves out any stray stored values.
     */
    public static String childSql(Context context){if(!child(context))return "";StringBuilder ages=new StringBuilder();for(int a:AGES)if(allowed(context).contains(String.valueOf(a))){if(ages.length()>0)ages.append(',');ages.append(a);}return ages.length()==0?" AND 0":" AND adult=0 AND MAX(age,COALESCE((SELECT age FROM parental_groups pg WHERE pg.kind=library.kind AND pg.grp=library.grp),-1)) IN ("+ages+')';}
    public static String badge(Context context,StudioPlaylist.Item item){int age=effectiveAge(context,item);return item.adult?"XXX · PIN geschützt":(age<0?"Ohne Altersangabe":"FSK "+age+(locked(context,item)?" · PIN geschützt":""));}

    /**
     * Opens adult items for ten minutes.
     */
    public static void unlockAdult(){adultUntil=System.currentTimeMillis()+10*60_000;}
    /**
     * Revokes every per-item permit and the adult unlock at once.
     */
    public static void clearPermits(){permits.clear();adultUntil=0;}
    /**
     * Visible items play when unlocked, when adult and inside the adult window, or when their own
     * permit has not expired; a missing permit counts as 0, so it is expired.
     */
    public static boolean permitted(Context context,StudioPlaylist.Item item){return visible(context,item)&&(!locked(context,item)||(item.adult&&adultUntil>System.currentTimeMillis())||permits.getOrDefault(item.id,0L)>System.currentTimeMillis());}
    /**
     * A correct PIN grants this item a two-minute permit before the action runs, so repeated plays
     * within that time skip the dialog.
     */
    public static void authorize(Activity activity,StudioPlaylist.Item item,Runnable action){if(!visible(activity,item)){Toast.makeText(activity,"Im Kindermodus nicht freigegeben.",Toast.LENGTH_LONG).show();return;}if(permitted(activity,item)){action.run();return;}if(locked(activity,item))askPin(activity,"Geschützter Inhalt",()->{permits.put(item.id,System.currentTimeMillis()+2*60_000);action.run();});else action.run();}

    /**
     * PBKDF2-HMAC-SHA1 with 60,000 iterations and a 256-bit output over the Base64 salt;
     * clearPassword wipes the spec's copy of the PIN characters.
     */
    private static String digest(String pin,String salt)throws Exception{PBEKeySpec s=new PBEKeySpec(pin.toCharArray(),Base64.decode(salt,Base64.DEFAULT),60_000,256);byte[]h=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(s).getEncoded();s.clearPassword();return Base64.encodeToString(h,Base64.NO_WRAP);}
    /**
     * Each call draws a fresh 16-byte random salt and clears the failure counter and lockout;
     * commit writes synchronously, so verify sees the new hash at once.
     */
    public static void setPin(Context context,String pin)throws Exception{if(!pin.matches("[0-9]{4}"))throw new IllegalArgumentException("Die PIN muss vier Ziffern haben.");byte[]b=new byte[16];new SecureRandom().nextBytes(b);String salt=Base64.encodeToString(b,Base64.NO_WRAP);prefs(context).edit().putString("salt",salt).putString("hash",digest(pin,salt)).putInt("failures",0).putLong("locked_until",0).commit();}
    // No PIN stored yet: the default 0000 is set first; five failures lock input for 30 seconds.
    public static boolean verify(Context context,String pin){SharedPreferences sp=prefs(context);long until=sp.getLong("locked_until",0);if(until>System.currentTimeMillis())return false;try{if(!sp.contains("hash"))setPin(context,"0000");String calculated=digest(pin,sp.getString("salt",""));boolean ok=MessageDigest.isEqual(calculated.getBytes("UTF-8"),sp.getString("hash","").getBytes("UTF-8"));SharedPreferences.Editor e=sp.edit();if(ok)e.putInt("failures",0).putLong("locked_until",0);else{int f=sp.getInt("failures",0)+1;e.putInt("failures",f>=5?0:f).putLong("locked_until",f>=5?System.currentTimeMillis()+30_000:0);}e.commit();return ok;}catch(Exception ignored){return false;}}

    /**
     * Submission has three triggers: the fourth digit being typed, the confirm button, and the
     * keyboard action. All of them go through one guarded runnable, so a PIN is checked only once
     * per entry.
     */
    public static void askPin(Activity activity,String title,Runnable action){
        LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(28,10,28,10);
        EditText edit=new EditText(activity);edit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);edit.setSingleLine();edit.setHint("Vierstellige PIN");edit.setContentDescription("Jugendschutz-PIN");edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});root.addView(edit);
        TextView error=new TextView(activity);error.setText("XXX-Inhalte sind immer geschützt.");root.addView(error);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(title).setView(root).setPositiveButton("Bestätigen",null).setNegativeButton("Abbrechen",null).create();
        // One-element array so the lambdas can change the flag; it stays true after success, so
        // late triggers while the dialog closes are ignored.
        final boolean[] submitted={false};
        // On failure the lockout time is read back to choose the message; the field is cleared and
        // the flag re-armed for another attempt.
        Runnable submit=()->{if(submitted[0]||edit.length()!=4)return;submitted[0]=true;if(verify(activity,edit.getText().toString())){dialog.dismiss();action.run();}else{long until=prefs(activity).getLong("locked_until",0);error.setText(until>System.currentTimeMillis()?"Zu viele Versuche. Bitte 30 Sekunden warten.":"PIN stimmt nicht.");edit.setText("");submitted[0]=false;}};
        // The click handler is replaced after show so that a wrong PIN does not close the dialog,
        // which the builder's own button handling would do.
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->submit.run()));
        edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(s.length()==4)submit.run();}public void afterTextChanged(Editable s){}});
        edit.setOnEditorActionListener((v,id,ev)->{submit.run();return true;});
        dialog.show();edit.requestFocus();
    }

    /**
     * The whole settings menu sits behind the PIN.
     */
    public static void settings(Activity activity,Runnable changed){askPin(activity,"Jugendschutz & Kindermodus",()->menu(activity,changed));}
    /**
     * Item indices: 0 changes the PIN, 1 and 3 open the age dialog in protect or allow mode, 2
     * toggles child mode, and 4 edits group ratings. Toggling stops current playback, notifies the
     * caller and reopens the menu so the label shows the new state.
     */
    private static void menu(Activity activity,Runnable changed){String[] items={"PIN ändern","FSK-Stufen mit PIN schützen","Kindermodus: "+(child(activity)?"AN":"AUS"),"Im Kindermodus erlaubte FSK-Stufen","Altersfreigaben der Pakete"};new AlertDialog.Builder(activity).setTitle("Jugendschutz & Kindermodus").setItems(items,(d,which)->{if(which==0)changePin(activity);else if(which==1||which==3)ages(activity,which==3,changed);else if(which==2){prefs(activity).edit().putBoolean("child",!child(activity)).commit();ManagedPlayerActivity.stopCurrent();changed.run();menu(activity,changed);}else groups(activity,changed);}).setNegativeButton("Schließen",null).show();}

    private static void ages(Activity activity,boolean allowMode,Runnable changed){
        Set<String> selected=allowMode?allowed(activity):protectedAges(activity);
        // The XXX row is shown only: checked in protect mode and unchecked in allow mode, because
        // adult items are always locked and always hidden in child mode.
        String[] labels={"FSK 0","FSK 6","FSK 12","FSK 16","FSK 18","XXX – immer PIN / im Kindermodus verborgen"};boolean[] checked=new boolean[labels.length];for(int i=0;i<AGES.length;i++)checked[i]=selected.contains(String.valueOf(AGES[i]));checked[5]=!allowMode;
        // Tapping XXX is undone at once; the other taps edit the copied set, which is saved only
        // on Speichern.
        new AlertDialog.Builder(activity).setTitle(allowMode?"Im Kindermodus erlauben":"Diese Altersstufen mit PIN schützen").setMultiChoiceItems(labels,checked,(d,i,isChecked)->{if(i==5){((AlertDialog)d).getListView().setItemChecked(5,!allowMode);return;}String value=String.valueOf(AGES[i]);if(isChecked)selected.add(value);else selected.remove(value);})
                .setPositiveButton("Speichern",(d,w)->{prefs(activity).edit().putStringSet(allowMode?"allowed":"protected",selected).commit();ManagedPlayerActivity.stopCurrent();changed.run();})
                .setNegativeButton("Abbrechen",null).show();
    }
    /**
     * The new PIN must be four digits and typed the same twice; the old PIN is not asked again
     * because this dialog is reached only through settings.
     */
    private static void changePin(Activity activity){LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(28,10,28,10);EditText a=new EditText(activity),b=new EditText(activity);for(EditText e:new EditText[]{a,b}){e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setSingleLine();e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});root.addView(e);}a.setHint("Neue vierstellige PIN");b.setHint("Neue PIN wiederholen");TextView error=new TextView(activity);root.addView(error);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("PIN ändern").setView(root).setPositiveButton("Speichern",null).setNegativeButton("Abbrechen",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String first=a.getText().toString();if(!first.matches("[0-9]{4}")||!first.equals(b.getText().toString())){error.setText("Bitte zweimal dieselben vier Ziffern eingeben.");return;}try{setPin(activity,first);dialog.dismiss();Toast.makeText(activity,"PIN gespeichert.",Toast.LENGTH_SHORT).show();}catch(Exception e){error.setText("PIN konnte nicht gespeichert werden.");}}));dialog.show();}
    /**
     * Three nested lists pick the kind, then the group, then a rating; choice 0 stores -1, which
     * removes the override, and choice c stores AGES[c-1].
     */
    private static void groups(Activity activity,Runnable changed){String[] kinds={"live","movies","series"},labels={"Live-TV","Filme","Serien"};new AlertDialog.Builder(activity).setTitle("Altersfreigaben der Pakete").setItems(labels,(d,which)->{String kind=kinds[which];ArrayList<String>items=StudioCatalog.get(activity).allGroups(kind);new AlertDialog.Builder(activity).setTitle("Paket auswählen").setItems(items.toArray(new String[0]),(dd,ii)->{String group=items.get(ii);new AlertDialog.Builder(activity).setTitle(group).setItems(new String[]{"Keine eigene Zuordnung","FSK 0","FSK 6","FSK 12","FSK 16","FSK 18"},(x,c)->{StudioCatalog.get(activity).setParentalGroupAge(kind,group,c==0?-1:AGES[c-1]);changed.run();}).setNegativeButton("Zurück",null).show();}).setNegativeButton("Zurück",null).show();}).setNegativeButton("Zurück",null).show();}
}
