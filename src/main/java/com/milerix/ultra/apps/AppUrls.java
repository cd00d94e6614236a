package com.milerix.ultra.apps;

/**
 * Panel URL + brand colors used by the app.
 */
public final class AppUrls {

    /**
     * Panel base URL, e.g. {@code http://host:port}. Empty until set at runtime.
     */
    public static String mPanelURL = "";

    /** Web link; empty by default. */
    public static String weblink = "";

    private AppUrls() {
        // no instances
    }

    /** Join a relative API path onto the configured panel base URL. */
    public static String mBaseURl(String rel) {
        // A null base or path counts as empty, so the result is never null.
        String base = (mPanelURL == null) ? "" : mPanelURL;
        String path = (rel == null) ? "" : rel;
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.isEmpty() && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    // Brand palette the UI references.
    public static int color_a = -4802890;
    public static int color_b = -2608807;
    public static int color_c = -15236436;
    public static int color_d = -15105267;
    public static int color_e = -6324726;
    public static int color_f = -7337313;
    public static int color_g = -9594871;
}
