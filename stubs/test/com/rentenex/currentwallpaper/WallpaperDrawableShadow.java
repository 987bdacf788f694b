package com.rentenex.currentwallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Host stand-in: Robolectric's stock wallpaper shadow stores setBitmap but its getDrawable
 * returns null. This one serves the stored wallpaper, as a phone does.
 */
@Implements(WallpaperManager.class)
public class WallpaperDrawableShadow extends ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
