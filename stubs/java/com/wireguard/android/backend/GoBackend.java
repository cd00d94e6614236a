// Stand-in for WireGuard's GoBackend, the device's tunnel (a VPN service with native code): it keeps
// each tunnel's state and config and tells the tunnel of changes, but moves no packets. The endpoint
// host of the tunnel that is up is published in the System property "stubs.tunnel.endpoint", so the
// stand-in exit-address server (stubs/) can report it. The rest of the library is WireGuard's own.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private static final Map<String, Config> up = new HashMap<>();

    public GoBackend(Context context) {}

    @Override public synchronized Set<String> getRunningTunnelNames() { return new HashSet<>(up.keySet()); }

    @Override public synchronized Tunnel.State getState(Tunnel tunnel) {
        return up.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override public Statistics getStatistics(Tunnel tunnel) { return new Statistics(); }

    @Override public String getVersion() { return "stand-in"; }

    @Override public boolean isAlwaysOn() { return false; }

    @Override public boolean isLockdownEnabled() { return false; }

    @Override public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            up.put(tunnel.getName(), config);
            System.setProperty("stubs.tunnel.endpoint", config.getPeers().isEmpty() ? ""
                    : config.getPeers().get(0).getEndpoint().map(e -> e.getHost()).orElse(""));
        } else {
            up.remove(tunnel.getName());
            if (up.isEmpty()) System.clearProperty("stubs.tunnel.endpoint");
        }
        tunnel.onStateChange(state);
        return state;
    }
}
