/*
 * Shows the current system wallpaper full screen and lets the user save or share it as a PNG, with
 * the floating buttons tinted from the image's palette. onCreate installs the binding and its
 * click listeners and hides the button menu. Each onStart loads the wallpaper off the main thread,
 * stores it in wallpaperBitmap, shows it and starts the palette pass, which recolours and reveals
 * the menu. Save and share first request storage permission, then both go through prepareImageUri,
 * which writes the bitmap once and caches the resulting Uri in savedUri until the wallpaper
 * changes or the activity is destroyed. Snackbars use snackbarCallback to return the menu to its
 * place when they close.
 */
package com.rentenex.currentwallpaper.ui.activities;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import android.Manifest;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.rentenex.currentwallpaper.R;
import com.rentenex.currentwallpaper.binding.ActivityMainBinding;
import com.rentenex.currentwallpaper.ui.others.FABBehavior;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until the first onStart load finishes; a save or share before then passes null to
     * prepareImageUri, which reports it as a failed save.
     */
    private Bitmap wallpaperBitmap;

    /**
     * Cached from the binding in onCreate, so the callbacks below can reach these views without
     * going through the binding.
     */
    private CoordinatorLayout coordinatorLayout;
    private PhotoView photoView;
    private FloatingActionMenu fabMenu;

    private ActivityMainBinding binding;

    /**
     * Every snackbar shown by this class uses this callback, so whatever shift the menu had while
     * a snackbar was up is undone with a 200 ms animation back to translationY 0.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            fabMenu.animate().translationY(0).setDuration(200).start();
        }
    };

    private Uri savedUri = null;

    /**
     * A BitmapDrawable that holds a bitmap hands back that same bitmap object. Any other drawable
     * is drawn into a new ARGB_8888 bitmap of its intrinsic size. A drawable that reports no size,
     * for example a width of -1, gets a 1x1 bitmap instead, so a non-null drawable never yields
     * null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd.getBitmap() != null) {
                return bd.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {

            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {

            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, because a drawable paints only inside its bounds and the
        // default bounds are empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void openImage(Uri uri) {
        // From API 24 on, the file is offered as a content Uri through FileProvider with a read
        // grant; the authority string must match a provider declared for the app, or getUriForFile
        // throws. Older versions send the file Uri as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Taking the path from the Uri works because the Uri comes from Uri.fromFile in
            // prepareImageUri.
            File file = new File(uri.getPath());
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this,
                    "com.example.currentwallpaper.fileProvider", file), "image/*");
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } else {
            Intent openImageIntent = new Intent();
            openImageIntent.setAction(Intent.ACTION_VIEW);
            openImageIntent.setDataAndType(uri, "image/*");
            startActivity(openImageIntent);
        }
    }

    /**
     * The PNG is written at most once per wallpaper, and later calls reuse savedUri. If
     * the bitmap is null or the write fails, a snackbar says so, the emitted Uri is null, savedUri
     * stays null, and the next call tries again.
     */
    private Observable<Uri> prepareImageUri() {
        if (savedUri != null) {
            return Observable.just(savedUri);
        } else {
            // The dialog is built and shown when this method is called, before anyone subscribes,
            // and it cannot be cancelled, so the user waits until doOnNext dismisses it.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .content(getString(R.string.waiting))
                    .progress(true, 0)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();
            dialog.show();
            // just captures the bitmap current at this call, so a wallpaper reload during the
            // write does not change what gets written.
            return Observable.just(wallpaperBitmap)
                    .map(new Func1<Bitmap, Uri>() {
                        @Override
                        public Uri call(Bitmap bitmap) {
                            Uri result = null;
                            if (bitmap != null) {
                                FileOutputStream outputStream = null;
                                try {
                                    // The target is Pictures/<app_name>/<timestamp>; mkdir creates
                                    // only the last folder, so if its parent is missing the stream
                                    // below throws and the result stays null.
                                    File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                    File storageDir = new File(storagePath,
                                            "/" + getString(R.string.app_name));
                                    if (!storageDir.exists()) {
                                        storageDir.mkdir();
                                    }
                                    File imageFile = new File(storageDir, "/" + generateFileName());
                                    outputStream = new FileOutputStream(imageFile);
                                    // PNG is lossless, so the quality value 100 has no effect.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                    result = Uri.fromFile(imageFile);
                                } catch (Exception e) {
                                    // a failed write leaves the result as it is
                                } finally {
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            return result;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Uri>() {
                        @Override
                        public void call(Uri uri) {
                            // Cached for later save and share clicks until the activity is
                            // destroyed or the wallpaper changes.
                            savedUri = uri;
                            dialog.dismiss();
                            if (uri == null) {
                                Snackbar.make(coordinatorLayout, getString(R.string.save_failed),
                                        Snackbar.LENGTH_LONG)
                                        .setCallback(snackbarCallback)
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * A null Uri returns quietly because prepareImageUri has already shown the failure snackbar.
     * On success the snackbar shows the file path, and its Open action passes the same Uri to
     * openImage.
     */
    private void saveWallpaper() {
        prepareImageUri()
                .subscribe(new Action1<Uri>() {
                    @Override
                    public void call(final Uri uri) {
                        if (uri == null) {
                            return;
                        }
                        Snackbar.make(coordinatorLayout,
                                getString(R.string.action_save_to) + uri.getPath(),
                                Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.action_open),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                openImage(uri);
                                            }
                                        }
                                )
                                .setActionTextColor(Color.WHITE)
                                .setCallback(snackbarCallback)
                                .show();
                    }
                });
    }

    /**
     * Reuses the cached file if one exists; the Uri travels as EXTRA_STREAM in an ACTION_SEND
     * intent, shown through a chooser titled with share_via.
     */
    private void shareWallpaper() {
        prepareImageUri()
                .subscribe(new Action1<Uri>() {
                    @Override
                    public void call(Uri uri) {
                        if (uri == null) {
                            return;
                        }
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/*");
                        startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                    }
                });
    }

    /**
     * Palette generation runs on the computation scheduler, and the first non-null swatch wins in
     * this order: muted, light muted, dark muted, vibrant, light vibrant, dark vibrant. Example:
     * an image with no muted swatches but a vibrant one takes the vibrant colour; with no swatch
     * at all the result is null and the colour becomes 0.
     */
    private void applyPaletteTheme() {
        Observable.just(wallpaperBitmap)
                .map(new Func1<Bitmap, Palette.Swatch>() {
                    @Override
                    public Palette.Swatch call(Bitmap bitmap) {
                        Palette palette = Palette.from(wallpaperBitmap).generate();
                        Palette.Swatch[] swatches = {palette.getMutedSwatch(), palette.getLightMutedSwatch(), palette.getDarkMutedSwatch(),
                                palette.getVibrantSwatch(), palette.getLightVibrantSwatch(), palette.getDarkVibrantSwatch()};
                        for (Palette.Swatch swatch : swatches) {
                            if (swatch != null) {
                                return swatch;
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Palette.Swatch>() {
                    @Override
                    public void call(Palette.Swatch swatch) {
                        // The swatch colour drives both the FAB colours and the colour of the
                        // task-switcher entry. With no swatch, 0 keeps the theme's colours.
                        int rgb = swatch != null ? swatch.getRgb() : 0;
                        binding.setColorOverride(rgb);

                        ((CoordinatorLayout.LayoutParams) fabMenu.getLayoutParams()).setBehavior
                                (new FABBehavior(0));
                        fabMenu.requestLayout();
                        // The menu hidden in onCreate appears here with animation once its colours
                        // are known, on every start.
                        fabMenu.showMenuButton(true);

                        setTaskDescription(
                                new ActivityManager.TaskDescription(
                                        getString(R.string.app_name),
                                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                                        rgb
                                )
                        );
                    }
                });
    }

    /**
     * The local time as yyyyMMddHHmmss, each field zero-padded and the hour on the 24-hour clock.
     * The name has no extension.
     */
    private String generateFileName() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", c);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        coordinatorLayout = binding.coordinatorLayout;
        photoView = binding.photoView;
        fabMenu = binding.fabMenu;

        binding.setTestListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(coordinatorLayout, "TEST", Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setCallback(snackbarCallback)
                        .show();
            }
        });
        binding.setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is asked on every click; the answer arrives asynchronously, and a
                // refusal shows a snackbar instead of saving.
                RxPermissions.getInstance(MainActivity.this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(final Boolean granted) {
                                if (granted) {
                                    saveWallpaper();
                                } else {
                                    Snackbar.make(coordinatorLayout,
                                            getString(R.string.no_permission),
                                            Snackbar.LENGTH_LONG)
                                            .setCallback(snackbarCallback)
                                            .show();
                                }
                            }
                        });
            }
        });
        binding.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same permission flow as saving, ending in shareWallpaper when it is granted.
                RxPermissions.getInstance(MainActivity.this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(final Boolean granted) {
                                if (granted) {
                                    shareWallpaper();
                                } else {
                                    Snackbar.make(coordinatorLayout,
                                            getString(R.string.no_permission),
                                            Snackbar.LENGTH_LONG)
                                            .setCallback(snackbarCallback)
                                            .show();
                                }
                            }
                        });
            }
        });

        // Hidden without animation so no uncoloured buttons show before the palette pass reveals
        // them.
        fabMenu.hideMenuButton(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        savedUri = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The wallpaper is reloaded on every start, so a change made while the app was in the
        // background shows up, and the palette is recomputed. A changed wallpaper clears savedUri,
        // so the next save or share writes it anew.
        Observable.just(WallpaperManager.getInstance(this))
                .map(new Func1<WallpaperManager, Bitmap>() {
                    @Override
                    public Bitmap call(WallpaperManager wallpaperManager) {
                        // getDrawable runs on the computation scheduler; since drawableToBitmap
                        // never returns null here, the main-thread step can call sameAs on the
                        // result directly.
                        return MainActivity.drawableToBitmap(wallpaperManager.getDrawable());
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // sameAs compares size, config and pixels, and it returns false for null,
                        // so the first load always counts as a change.
                        if (!bitmap.sameAs(wallpaperBitmap)) {
                            savedUri = null;
                        }
                        wallpaperBitmap = bitmap;
                        applyPaletteTheme();

                        // The palette pass runs asynchronously, so the image is usually shown
                        // before the buttons are recoloured.
                        photoView.setImageBitmap(bitmap);
                    }
                });
    }
}
