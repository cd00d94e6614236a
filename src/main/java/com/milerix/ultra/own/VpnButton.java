/*
 * A text view that, on every click, builds a configuration URL for this device and hands the
 * download to a VpnFetcher on a new thread.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class VpnButton extends TextView implements View.OnClickListener
{
    /**
     * Each constructor registers the view as its own click listener.
     */
    public VpnButton( Context context ) { super( context ); super.setOnClickListener( this ); }
    public VpnButton( Context context, AttributeSet attrs ) { super( context, attrs ); super.setOnClickListener( this ); }
    public VpnButton( Context context, AttributeSet attrs, int defStyle ) { super( context, attrs, defStyle ); super.setOnClickListener( this ); }

    @Override
    public void onClick( View v )
    {
        Context ctx = v.getContext();
        String did = com.milerix.ultra.own.LicenseGuard.deviceId( ctx );
        // Without a device id, no request is sent.
        if( did == null ) { android.widget.Toast.makeText( ctx, "VPN: die Geraetekennung konnte nicht ermittelt werden.", android.widget.Toast.LENGTH_SHORT ).show(); return; }
        String url;
        try {
            // URL encoding keeps characters in the id from breaking the query string; UTF-8 is a
            // required charset in Java, so the catch only rewraps.
            url = "https://updates.example/vpn/config?device=" + java.net.URLEncoder.encode( did, "UTF-8" );
        } catch( java.io.UnsupportedEncodingException e ) {
            throw new RuntimeException( e );
        }
        (new Thread( new VpnFetcher( v, url ) )).start();
    }

    /**
     * Any outside listener is replaced by this view, so clicks always run onClick.
     */
    @Override
    public void setOnClickListener( View.OnClickListener listener ) { super.setOnClickListener( this ); }
}
