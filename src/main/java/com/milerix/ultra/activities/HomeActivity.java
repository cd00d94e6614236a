package com.milerix.ultra.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.apps.AppUtils;
import com.milerix.ultra.own.ChannelSync;
import com.milerix.ultra.own.HomeBootstrap;
import com.milerix.ultra.own.LicenseGuard;

/** Startansicht; wird von HomeBootstrap aus activity_home aufgebaut. */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenseGuard.startGate(this);
        if (isFinishing()) return;
        HomeBootstrap.create(this);
    }

    public void initView() {
        final boolean tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
        findViewById(R.id.live).setOnClickListener(v -> ChannelSync.openChannelListStay(this, tv));
    }

    public void changeStringsInApp() {
        String titel = AppUtils.getSharedPreferencelogin_tital(this);
        ((TextView) findViewById(R.id.title)).setText(titel.isEmpty() ? getApplicationInfo().loadLabel(getPackageManager()) : titel);
        ((Button) findViewById(R.id.live)).setText("Live-TV");
        ((TextView) findViewById(R.id.vpn)).setText("VPN");
    }
}
