package com.milerix.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=Start): starts the app as Android does, with the stand-in
 * servers running, prints the texts of the screen that is left and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        TestAccess.servers();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        // Follows the activities that each screen starts, as the system would open them.
        while (intent != null) {
            Activity next = Robolectric.buildActivity(Class.forName(intent.resolveActivity(context.getPackageManager()).getClassName()).asSubclass(Activity.class), intent).setup().get();
            if (!next.isFinishing() || screen == null) screen = next;
            intent = shadowOf(next).getNextStartedActivity();
        }
        // Lets the main looper and the app's threads work until the screen stays the same for 2 s.
        String texts = "", last = null;
        for (long end = System.currentTimeMillis() + 20_000, still = System.currentTimeMillis(); System.currentTimeMillis() < end && System.currentTimeMillis() - still < 2000; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = new ArrayList<>(); texts(screen.getWindow().getDecorView(), shown); texts = String.join("\n", shown);
            if (!texts.equals(last)) { last = texts; still = System.currentTimeMillis(); }
        }
        System.out.println("Bildschirm: " + screen.getClass().getName() + "\n" + texts);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Bildschirmfoto: target/start.png");
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
