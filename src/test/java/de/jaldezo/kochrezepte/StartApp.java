package de.jaldezo.kochrezepte;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the activity named by -Dactivity (ActSplashScreen by default) under Robolectric
 * as host, lets it hand over for a few seconds, prints the screen's view tree and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startService();
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                RuntimeEnvironment.getApplication(), System.getProperty("activity", ActSplashScreen.class.getName())));
        Host host = new Host().start(intent).run(Long.getLong("millis", 8000));

        View screen = host.current.getWindow().getDecorView();
        StringBuilder tree = new StringBuilder(host.current.getClass().getName()).append('\n');
        Host.tree(screen, "", tree);
        System.out.println(tree);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/start.png");
    }
}
