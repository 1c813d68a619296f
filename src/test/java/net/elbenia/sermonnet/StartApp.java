/*
 * Launches the app under Robolectric, waits a second, then prints the toolbar title and the texts
 * on the home screen. It saves a PNG screenshot of the window and prints the drawer's texts once
 * it is opened.
 */
package net.elbenia.sermonnet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the launcher under Robolectric against the replacement server,
 * prints what the home screen shows and saves a screenshot to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        // One second of looper time gives the home screen's content time to arrive before it is
        // read and drawn.
        idle(1000);
        System.out.println("Toolbar: " + main.getSupportActionBar().getTitle());
        System.out.println("Screen: " + texts(main.findViewById(R.id.container)));
        View decor = main.getWindow().getDecorView();
        // The configured qualifiers make the window 360 by 640 dp at xhdpi, which is 720 by 1280
        // pixels.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // The drawer opens without animation, so its texts can be read at once.
        main.getDrawerlayout().openDrawer(main.findViewById(R.id.navigation), false);
        System.out.println("Drawer: " + texts(main.findViewById(R.id.navigation)));
    }
}
