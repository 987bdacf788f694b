package com.rentenex.currentwallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app with Robolectric as its phone: mvn -q test -Dtest=Start -Dwallpaper=IMAGE.
 * The image becomes the wallpaper; a screenshot of the window is written and its path printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        File storage = new File("target/storage").getAbsoluteFile();
        storage.mkdirs();
        Host.prepare(BitmapFactory.decodeFile(System.getProperty("wallpaper")), storage);
        Activity activity = Host.launch();
        Host.settle(2000, () -> false);

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File out = new File("target/start-screenshot.png").getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out);
    }
}
