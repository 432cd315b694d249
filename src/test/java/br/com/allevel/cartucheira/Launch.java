/*
 * Starts the app in its host, Robolectric, as Android does at launch: the manifest's launcher
 * intent builds, creates, starts and resumes MainActivity, then its window is drawn to
 * target/cartucheira.png. Run with: mvn -q test -Dtest=Launch
 */
package br.com.allevel.cartucheira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * At mdpi one dp is one pixel, so the window drawn is 1280 × 800 pixels in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // The activity class comes from the manifest's launcher intent by reflection, so the test
        // follows whatever activity the manifest launches.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.allevel.cartucheira");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        // Runs the work already due on the main looper, so the layout is done before the window is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, which under Maven is the module root.
        try (FileOutputStream out = new FileOutputStream("target/cartucheira.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Cartucheira: " + activity.getClass().getSimpleName()
                + " na tela, imagem em target/cartucheira.png");
    }
}
