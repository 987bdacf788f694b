/*
 * Drives MainActivity end to end under Robolectric. Each test starts from a red 60×40 wallpaper
 * and a temporary storage root, launches the app as a launcher would, and waits for the menu
 * button to show. The tests then check the displayed wallpaper, palette colouring, saving,
 * opening, sharing, the menu's movement around the snackbar and a bitmap helper. Outcomes are read
 * back from the snackbar text and the app's folder under Pictures, and background work is awaited
 * by polling with Host.settle.
 */
package com.rentenex.currentwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.rentenex.currentwallpaper.binding.ActivityMainBinding;
import com.rentenex.currentwallpaper.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * A fresh temporary folder per test serves as external storage, so saved images never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Bitmap wallpaper = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
    private Activity activity;
    private ActivityMainBinding binding;

    @Before
    public void launch() throws Exception {
        // The colour is set before Host.prepare so the wallpaper handed to the device already
        // holds it.
        wallpaper.eraseColor(Color.rgb(200, 30, 30));
        Host.prepare(wallpaper, storage.getRoot());
        activity = Host.launch();
        binding = DataBindingUtil.findBinding(activity.findViewById(R.id.photoView));
        // Waits up to ten seconds for the menu button to be shown, and the tests take that as the
        // sign that the activity's loading is done.
        Host.settle(10000, () -> !binding.fabMenu.isMenuButtonHidden());
    }

    @Test
    public void showsTheWallpaper() {
        assertTrue(((BitmapDrawable) binding.photoView.getDrawable()).getBitmap().sameAs(wallpaper));
    }

    @Test
    public void coloursTheMenuAndTaskFromThePalette() {
        // The expected colour comes from running Palette on the same bitmap instead of being a
        // fixed value.
        int colour = Palette.from(wallpaper).generate().getDominantSwatch().getRgb();
        for (FloatingActionButton button : new FloatingActionButton[]{binding.fabTest, binding.fabSave, binding.fabShare}) {
            assertEquals(colour, button.getColorNormal());
            assertEquals(colour, button.getColorPressed());
        }
        assertEquals(colour, binding.fabMenu.getMenuButtonColorNormal());
        assertEquals(colour, binding.fabMenu.getMenuButtonColorPressed());
        // The task description is read from the Activity's private field by reflection.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals(colour, task.getPrimaryColor());
        assertEquals(activity.getString(R.string.app_name), task.getLabel());
        assertNotNull(task.getIcon());
    }

    @Test
    public void saveWritesThePngOnceAndTellsWhere() throws Exception {
        File image = save(true);
        Bitmap written = BitmapFactory.decodeFile(image.getPath());
        assertEquals(wallpaper.getWidth(), written.getWidth());
        assertEquals(wallpaper.getHeight(), written.getHeight());
        assertEquals(activity.getString(R.string.action_save_to) + image.getPath(), snackbarText());

        // Zeroing the timestamp is the marker here. If the second save rewrote the file,
        // lastModified would no longer be 0, so this pair shows a repeat save keeps the existing
        // PNG.
        image.setLastModified(0);
        assertEquals(image, save(true));
        assertEquals(0, image.lastModified());

        Bitmap next = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        next.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(activity).setBitmap(next);
        // The activity's own Instrumentation replays pause, stop, restart, start and resume in the
        // order the system uses when leaving and returning. That lets the activity pick up the
        // blue wallpaper set just above.
        Instrumentation phone = ReflectionHelpers.getField(activity, "mInstrumentation");
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnRestart(activity);
        phone.callActivityOnStart(activity);
        phone.callActivityOnResume(activity);
        Host.settle(10000, () -> ((BitmapDrawable) binding.photoView.getDrawable()).getBitmap().sameAs(next));
        // After the wallpaper changes, saving must write the new image, not return the earlier
        // file unchanged.
        assertTrue(BitmapFactory.decodeFile(save(true).getPath()).sameAs(next));
    }

    @Test
    public void saveThatCannotWriteSaysSo() throws Exception {
        // A plain file placed where the app's folder belongs means the folder cannot be created,
        // so the save fails and save(true) returns null.
        savedDir().createNewFile();
        assertEquals(null, save(true));
        assertEquals(activity.getString(R.string.save_failed), snackbarText());
    }

    @Test
    public void blankWallpaperKeepsTheThemeAndShowsTheMenu() throws Exception {
        Bitmap blank = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // Host.prepare runs again after the @Before launch, so a second activity starts against
        // the white wallpaper. The first activity supplies only resources here.
        Host.prepare(blank, storage.getRoot());
        ActivityMainBinding other = DataBindingUtil.findBinding(Host.launch().findViewById(R.id.photoView));
        Host.settle(10000, () -> !other.fabMenu.isMenuButtonHidden());
        assertFalse(other.fabMenu.isMenuButtonHidden());
        assertEquals(activity.getResources().getColor(R.color.colorAccent), other.fabSave.getColorNormal());
    }

    @Test
    public void deniedSaveWritesNothing() throws Exception {
        save(false);
        assertEquals(activity.getString(R.string.no_permission), snackbarText());
        // Passes when the folder was never created or is empty. list() is reached only when
        // exists() is true.
        assertFalse(savedDir().exists() && savedDir().list().length > 0);
    }

    @Test
    public void openActionViewsTheFileThroughTheProvider() throws Exception {
        save(true);
        // The snackbar's action button should start ACTION_VIEW with a content URI under the
        // FileProvider authority, not a file URI.
        snackbar().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.example.currentwallpaper.fileProvider", view.getData().getAuthority());
    }

    @Test
    public void shareSendsTheSavedFile() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        binding.fabShare.performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // after it still receives the chooser.
        Host.settle(10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // listFiles()[0] requires the share click to have left exactly the one saved image in the
        // folder. The stream must be that file's file URI.
        assertEquals(Uri.fromFile(savedDir().listFiles()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuClearsTheSnackbar() throws Exception {
        save(true);
        // One idle second lets the snackbar finish sliding in. The menu should then sit exactly
        // its height higher, within 1 pixel.
        Host.settle(1000, () -> false);
        assertEquals(-snackbar().getHeight(), binding.fabMenu.getTranslationY(), 1f);
        Host.settle(5000, () -> snackbar() == null);
        // After the snackbar is gone, a further half second lets the menu settle back to a
        // translation of exactly 0.
        Host.settle(500, () -> false);
        assertEquals(0f, binding.fabMenu.getTranslationY(), 0f);
    }

    @Test
    public void drawableToBitmapKeepsABitmapAndDrawsASizelessDrawableIntoOnePixel() {
        assertSame(wallpaper, MainActivity.drawableToBitmap(new BitmapDrawable(activity.getResources(), wallpaper)));
        // A ColorDrawable has no intrinsic size, so the helper must fall back to a 1×1 bitmap
        // filled with the colour.
        Bitmap pixel = MainActivity.drawableToBitmap(new ColorDrawable(Color.BLUE));
        assertEquals(1, pixel.getWidth());
        assertEquals(1, pixel.getHeight());
        assertEquals(Color.BLUE, pixel.getPixel(0, 0));
    }

    /** Clicks save with the permission granted or denied, and returns the file in the saved path. */
    private File save(boolean granted) throws Exception {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // A snackbar still showing from an earlier save is waited out first. Otherwise the wait
        // below could read the old message.
        if (snackbar() != null) {
            Host.settle(5000, () -> snackbar() == null);
        }
        binding.fabSave.performClick();
        Host.settle(10000, () -> snackbar() != null);
        String text = snackbarText();
        String prefix = activity.getString(R.string.action_save_to);
        // The path is whatever follows the action_save_to prefix. Any other message, such as a
        // denial or a failure, gives null.
        return text.startsWith(prefix) ? new File(text.substring(prefix.length())) : null;
    }

    private File savedDir() {
        // The external public directory is rooted in the temporary folder by Host.prepare, so this
        // path stays inside it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
    }

    private View snackbar() {
        // Returns the first snackbar child of the coordinator, or null when none shows. The settle
        // loops use this as their presence test.
        for (int i = 0; i < binding.coordinatorLayout.getChildCount(); i++) {
            if (binding.coordinatorLayout.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return binding.coordinatorLayout.getChildAt(i);
            }
        }
        return null;
    }

    private String snackbarText() {
        // Requires a snackbar to be showing; with none, snackbar() is null and this throws.
        return ((TextView) snackbar().findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }
}
