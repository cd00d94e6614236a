package com.milerix.ultra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milerix.ultra.own.StudioCatalog;
import com.milerix.ultra.own.StudioFallbackEpg;
import com.milerix.ultra.own.StudioParental;
import com.milerix.ultra.own.StudioSession;
import com.milerix.ultra.own.StudioUpdates;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.StubServer;

/**
 * Test helper: starts the stand-in servers and begins behind the managed access check. Its own
 * responder (tests only) answers the check with "ok", the caller's installation id, an m3u_url on
 * the provider stand-in, the epg_url that a test sets in "stubs.test.epg" and allow_custom_m3u; approve() routes access.example to it, deny() back to
 * the stand-in that refuses.
 */
public final class TestAccess {
    private TestAccess() {}

    public static void servers() throws Exception { StubServer.start(); }

    /** Access "ok" with the list stubs/data/provider/<m3u> (empty: no list). */
    public static void approve(String m3u, boolean allowCustom) throws Exception {
        StubServer.start();
        System.setProperty("stubs.test.m3u", m3u);
        System.setProperty("stubs.test.custom", String.valueOf(allowCustom));
        if (System.getProperty("stubs.test.port") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                try {
                    JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String id = StubServer.installationId(in.getString("token"), in.getString("app")), list = System.getProperty("stubs.test.m3u");
                    byte[] out = new JSONObject().put("status", "ok").put("device", id).put("installation_id", id).put("app_mac", "02:00:00:AA:BB:CC")
                        .put("name", "Testzugang").put("epg_url", System.getProperty("stubs.test.epg", "")).put("m3u_url", list.isEmpty() ? "" : StubServer.base() + "/provider/" + list)
                        .put("allow_custom_m3u", Boolean.parseBoolean(System.getProperty("stubs.test.custom"))).toString().getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(200, out.length); ex.getResponseBody().write(out);
                } catch (Exception e) { ex.sendResponseHeaders(500, -1); }
                ex.close();
            });
            server.start();
            System.setProperty("stubs.test.port", String.valueOf(server.getAddress().getPort()));
        }
        System.setProperty("stubs.route.access.example", System.getProperty("stubs.test.port"));
    }

    public static void deny() { System.clearProperty("stubs.route.access.example"); }

    /**
     * Forgets the process state that the app keeps in static fields, as a new process would: the
     * tests of one JVM share those classes, each with its own application and files.
     */
    public static void fresh() throws Exception {
        deny(); System.clearProperty("stubs.test.epg");
        reset(StudioCatalog.class, "instance", null);
        reset(StudioSession.class, "stopping", false);
        reset(StudioParental.class, "adultUntil", 0L);
        reset(StudioFallbackEpg.class, "indexAt", 0L);
        reset(StudioFallbackEpg.class, "failUntil", 0L);
        StudioUpdates.resetForRestart();
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(null, value);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (at most 20 s). */
    public static void settle(BooleanSupplier until) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) return;
            assertTrue("Zustand nicht erreicht", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
