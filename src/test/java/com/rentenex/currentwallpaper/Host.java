package com.rentenex.currentwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The phone's part of a run: its wallpaper, its external storage, its launcher and its clock. */
final class Host {
    private Host() {
    }

    /** Sets the device wallpaper and points all external storage at one folder. */
    static void prepare(Bitmap wallpaper, File storage) throws Exception {
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(wallpaper);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, as a launcher does. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets background threads and the main looper run until done says so or the time is spent. */
    static void settle(long millis, BooleanSupplier done) throws InterruptedException {
        for (long spent = 0; spent < millis && !done.getAsBoolean(); spent += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
