package com.milerix.ultra.own;

import android.view.View;

public class VpnFetcher implements Runnable
{
    /**
     * Left for VpnStarter: the fetched profile, or the message of a failed fetch.
     */
    static String config;
    static String error;
    private View view;
    private String url;

    public VpnFetcher( View view, String url ) { this.view = view; this.url = url; }

    @Override
    public void run()
    {
        try {
            config = ManagedAccess.request( url, null, 65536 );
            error = null;
        } catch( Exception e ) {
            config = null;
            error = "VPN: die Konfiguration konnte nicht geholt werden (" + e.getMessage() + ").";
        }
        view.post( new VpnStarter( view ) );
    }
}
