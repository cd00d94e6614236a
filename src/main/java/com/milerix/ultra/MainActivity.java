package com.milerix.ultra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milerix.ultra.apps.AppInit;
import com.milerix.ultra.own.ManagedHomeActivity;

/** Startpunkt der App: bereitet die Daten vor und oeffnet die Startseite. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.mainrun(this);
        startActivity(new Intent(this, ManagedHomeActivity.class));
        finish();
    }
}
