/*
 * Shows dialogs to view and erase the playback history held by StudioCatalog and to switch history
 * saving on or off. show opens the main dialog; options and select branch from it. After a toggle
 * or erase from options, refresh is run and the main dialog is shown again, while select only runs
 * refresh.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("all")
public final class StudioHistory {
    public static void show(Activity activity, StudioCatalog catalog, Runnable refresh) {
        catalog.historyEnabled();
        new AlertDialog.Builder(activity).setTitle("Verlauf & Privatsphäre")
                .setMessage("Als XXX erkannte Inhalte werden nicht gespeichert. Löschen entfernt auch die Weiterschauen-Position.")
                .setPositiveButton("Einträge auswählen",(d,w)->select(activity,catalog,refresh))
                .setNeutralButton("Weitere Optionen",(d,w)->options(activity,catalog,refresh))
                .setNegativeButton("Schließen",null).show();
    }
    private static void options(Activity activity,StudioCatalog catalog,Runnable refresh){
        new AlertDialog.Builder(activity).setTitle("Verlauf & Privatsphäre")
                .setItems(new String[]{"Letzte Wiedergabe löschen","Gesamten Verlauf löschen","Verlauf speichern: "+(catalog.historyEnabled()?"AN":"AUS")},(d,w)->{
                    if(w==2){catalog.setHistoryEnabled(!catalog.historyEnabled());refresh.run();show(activity,catalog,refresh);return;}
                    // Erases only the first row that historyRows returns; with no rows, nothing is
                    // erased but the dialog still returns to show.
                    if(w==0){ArrayList<StudioPlaylist.Item>rows=catalog.historyRows();if(!rows.isEmpty())catalog.eraseHistory(Collections.singleton(rows.get(0).id));refresh.run();show(activity,catalog,refresh);return;}
                    // Index 1 falls through to a confirmation, and passing null to eraseHistory
                    // erases all entries.
                    new AlertDialog.Builder(activity).setTitle("Gesamten Verlauf löschen?").setMessage("Alle gespeicherten Wiedergaben und Weiterschauen-Positionen auf diesem Gerät werden entfernt.")
                            .setPositiveButton("Alles löschen",(x,y)->{catalog.eraseHistory(null);refresh.run();show(activity,catalog,refresh);}).setNegativeButton("Abbrechen",null).show();
                }).setNegativeButton("Zurück",(d,w)->show(activity,catalog,refresh)).show();
    }
    private static void select(Activity activity,StudioCatalog catalog,Runnable refresh){
        // With no rows, a toast appears and no dialog opens.
        ArrayList<StudioPlaylist.Item>rows=catalog.historyRows();if(rows.isEmpty()){Toast.makeText(activity,"Kein gespeicherter Verlauf.",Toast.LENGTH_SHORT).show();return;}
        // selected starts all false and is updated by the listener, so it holds the ticks when the
        // positive button runs.
        String[]labels=new String[rows.size()];boolean[]selected=new boolean[rows.size()];for(int i=0;i<rows.size();i++)labels[i]=rows.get(i).name;
        new AlertDialog.Builder(activity).setTitle("Einzeln oder mehrere markieren").setMultiChoiceItems(labels,selected,(d,w,c)->selected[w]=c)
                .setPositiveButton("Ausgewählte löschen",(d,w)->{Set<String>ids=new HashSet<>();for(int i=0;i<rows.size();i++)if(selected[i])ids.add(rows.get(i).id);catalog.eraseHistory(ids);refresh.run();})
                .setNegativeButton("Abbrechen",null).show();
    }
}
