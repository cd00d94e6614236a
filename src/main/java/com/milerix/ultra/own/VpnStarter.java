/*
 * Opens VpnConnectActivity with the configuration held in VpnFetcher.config, or shows
 * VpnFetcher.error (or a default text) as a toast when no configuration is present.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class VpnStarter implements Runnable
{
    private View view;

    public VpnStarter( View view ) { this.view = view; }

    @Override
    public void run()
    {
        Context ctx = view.getContext();
        // A null or empty configuration counts as a failed fetch.
        if( VpnFetcher.config != null && VpnFetcher.config.length() > 0 ) {
            try {
                Intent tunnelAction = new Intent( Intent.ACTION_MAIN );
                // The explicit class sends the intent only to this app's activity.
                tunnelAction.setClass( ctx, VpnConnectActivity.class );
                tunnelAction.putExtra( "name", "Fritz-IPTV" );
                tunnelAction.putExtra( "config", VpnFetcher.config );
                ctx.startActivity( tunnelAction );
            } catch( Exception e ) {
                String msg = e.getMessage();
                // Used when the exception carries no message of its own.
                if( msg == null ) msg = "VPN: WireGuard konnte nicht gestartet werden.";
                android.widget.Toast.makeText( ctx, msg, android.widget.Toast.LENGTH_SHORT ).show();
            }
        } else {
            String msg = VpnFetcher.error != null ? VpnFetcher.error : "VPN: die Konfiguration konnte nicht geholt werden.";
            android.widget.Toast.makeText( ctx, msg, android.widget.Toast.LENGTH_SHORT ).show();
        }
    }
}
