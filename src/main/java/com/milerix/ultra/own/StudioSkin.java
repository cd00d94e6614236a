/*
 * Defines five named colour palettes, stores the chosen one under "skin" in the "studio"
 * preferences, and builds background drawables from the active palette. selected reads and
 * normalizes the stored id, of builds a new StudioSkin through palette, and backdrop draws either
 * radial glows over the base colour or, for cinema, a bundled photo held through a weak reference.
 * An unknown or unreadable id falls back to classic throughout.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Persisted colour themes.
 */
public final class StudioSkin {
    /**
     * IDS and NAMES are parallel arrays, and index returns a position valid in both.
     */
    public static final String[] IDS = {"classic", "petrol", "blue", "gold", "cinema"};
    public static final String[] NAMES = {"Original \u00b7 Violett & Rot", "Petrol & T\u00fcrkis",
            "Nachtblau & Eisblau", "Graphit & Champagner", "Kino 3D Glas"};

    public final String id;
    public final int base;
    public final int rail;
    public final int tile;
    public final int tileEnd;
    public final int selected;
    public final int edge;
    public final int accent;
    public final int soft;
    public final int glow;
    public final int panel;
    public final int muted;
    /**
     * Held weakly so the decoded photo can be reclaimed under memory pressure and decoded again on
     * the next cinema backdrop call; the reference is shared by all instances.
     */
    private static WeakReference<Bitmap> cinemaBitmap = new WeakReference<>(null);

    /**
     * rail copies base and panel copies tile; muted is the same colour for every skin.
     */
    private StudioSkin(String id, int base, int soft, int glow, int tile, int tileEnd,
                       int selected, int edge, int accent) {
        this.id = id;
        this.base = base;
        this.soft = soft;
        this.glow = glow;
        this.tile = tile;
        this.tileEnd = tileEnd;
        this.selected = selected;
        this.edge = edge;
        this.accent = accent;
        this.rail = base;
        this.panel = tile;
        this.muted = 0xffe1ebed;
    }

    /**
     * Returns the matching constant from IDS, and "classic" for null or any unknown id.
     */
    public static String normalize(String id) {
        for (String known : IDS) if (known.equals(id)) return known;
        return "classic";
    }

    /**
     * A ClassCastException occurs when "skin" was stored as a non-String value, and that case is
     * treated as classic.
     */
    public static String selected(Context context) {
        try {
            return normalize(context.getSharedPreferences("studio", Context.MODE_PRIVATE)
                    .getString("skin", "classic"));
        } catch (ClassCastException ignored) { return "classic"; }
    }

    /**
     * Rejects any id that normalize would change, so only exact IDS entries are stored. commit is
     * used instead of apply so the result is known, and on failure the value read beforehand is
     * written back.
     */
    public static boolean save(Context context, String id) {
        if (!normalize(id).equals(id)) throw new IllegalArgumentException("Unbekannter Skin");
        // Commit synchronously and restore the previous value if that fails.
        String previous = selected(context);
        boolean saved = context.getSharedPreferences("studio", Context.MODE_PRIVATE).edit()
                .putString("skin", id).commit();
        if (!saved) context.getSharedPreferences("studio", Context.MODE_PRIVATE).edit()
                .putString("skin", previous).commit();
        return saved;
    }

    /**
     * Returns the selected id's position in IDS, and 0 (classic) when no entry matches.
     */
    public static int index(Context context) {
        String id = selected(context);
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    /**
     * Builds a new palette instance on every call; nothing is cached.
     */
    public static StudioSkin of(Context context) { return palette(selected(context)); }

    public boolean classic() { return id.equals("classic"); }

    /**
     * Returns the first value when the active skin is classic and the second otherwise.
     */
    public static int colour(Context context, int classic, int other) {
        return of(context).classic() ? classic : other;
    }

    public boolean cinema() { return id.equals("cinema"); }

    /** Draws the bundled cinema photo scaled to cover the bounds. */
    public Drawable backdrop(Context context) {
        // Non-cinema skins, and cinema when opening or decoding the asset throws, use the gradient
        // backdrop.
        if (!cinema()) return backdrop();
        Bitmap bitmap = cinemaBitmap.get();
        if (bitmap == null) {
            try (InputStream input = context.getAssets().open("skins/cinema.png")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, which
                // the opaque photo does not need.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(input, null, options);
                cinemaBitmap = new WeakReference<>(bitmap);
            } catch (Exception error) { return backdrop(); }
        }
        final Bitmap picture = bitmap;
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Cover scaling: the larger ratio fills both dimensions, and the overflow is
                // cropped by centring. A 1000x500 photo in 1920x1080 bounds takes max(1.92, 2.16)
                // = 2.16, so it is drawn 2160x1080 with 120 px cut on each side.
                float scale = Math.max(bounds.width() / (float) picture.getWidth(),
                        bounds.height() / (float) picture.getHeight());
                float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
                canvas.drawBitmap(picture, null, new RectF(bounds.centerX() - w / 2,
                        bounds.centerY() - h / 2, bounds.centerX() + w / 2,
                        bounds.centerY() + h / 2), p);
                // Translucent tint over the photo.
                canvas.drawColor(0x30041620);
            }
            public void setAlpha(int alpha) { }
            public void setColorFilter(ColorFilter filter) { }
            // Reported as opaque because the scaled photo covers the whole bounds.
            public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    /** Gradient backdrop built from the skin's colours. */
    public Drawable backdrop() {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override public void draw(Canvas canvas) {
                // Classic draws three fixed glows; the other skins draw soft near the top-left and
                // glow from the bottom-right corner.
                final float width = getBounds().width(), height = getBounds().height();
                canvas.drawColor(base);
                if (classic()) {
                    glow(canvas, paint, width * 0.58f, height * 0.38f, width * 0.85f,
                            new int[] {0xff554264, 0xff252046, 0x00181840}, width, height);
                    glow(canvas, paint, width * 0.92f, height * 0.86f, width * 0.56f,
                            new int[] {0xffffad69, 0xffbb5d51, 0x00ab335c}, width, height);
                    glow(canvas, paint, width * 0.43f, height * 1.08f, width * 0.50f,
                            new int[] {0xffab0037, 0x668f004d, 0x001b103c}, width, height);
                } else {
                    glow(canvas, paint, width * .16f, height * .05f, width * .90f,
                            new int[] {soft, soft & 0xffffff}, width, height);
                    glow(canvas, paint, width, height, width * .82f,
                            new int[] {glow, glow & 0xffffff}, width, height);
                }
                // Clearing the shader keeps the shared paint from holding on to the last gradient.
                paint.setShader(null);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    /** Fills the area with a radial gradient. */
    private static void glow(Canvas canvas, Paint paint, float x, float y, float radius,
                             int[] colors, float width, float height) {
        // A new shader is made on each call. CLAMP extends the last colour past the radius, and
        // every caller's last colour is fully transparent, so the rectangle fill only tints the
        // area inside the radius.
        paint.setShader(new RadialGradient(x, y, radius, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
    }

    /**
     * Arguments run id, base, soft, glow, tile, tileEnd, selected, edge, accent. The cinema tile,
     * tileEnd, selected and edge colours have partial alpha, so the backdrop shows through them.
     */
    public static StudioSkin palette(String id) {
        switch (normalize(id)) {
            case "petrol": return new StudioSkin("petrol", 0xff071b22, 0xff143f4b,
                    0xff13685e, 0xff164752, 0xff10333e, 0xff168d90, 0xff34717a, 0xff77eee0);
            case "blue": return new StudioSkin("blue", 0xff091528, 0xff1b355d,
                    0xff2b5a82, 0xff1d3b66, 0xff132744, 0xff286a9c, 0xff4b6890, 0xffa3d7ff);
            case "gold": return new StudioSkin("gold", 0xff16191d, 0xff30383e,
                    0xff5e5141, 0xff383b3d, 0xff25282c, 0xff685842, 0xff82735f, 0xfff6dba4);
            case "cinema": return new StudioSkin("cinema", 0xff081b24, 0xff163e4d,
                    0xffb57236, 0x99304758, 0xbb0a202d, 0xcc327182, 0x99b9ebf0, 0xffa5f4ed);
            default: return new StudioSkin("classic", 0xff121139, 0xff554264,
                    0xffffad69, 0xff9f0b20, 0xff7c0017, 0xff64244d, 0xff762c49, 0xffffffff);
        }
    }
}
