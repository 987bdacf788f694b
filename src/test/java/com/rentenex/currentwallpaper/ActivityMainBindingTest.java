/*
 * Robolectric tests for ActivityMainBinding, each run on a fresh activity_main inflated under the
 * app theme. They check that inflate rejects a view whose tag names another layout, that the first
 * executePendingBindings applies the theme colours and hides the test button, and that a later
 * setter rebinds only what it changed.
 */
package com.rentenex.currentwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.rentenex.currentwallpaper.binding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainBindingTest {
    private ContextThemeWrapper context;
    private View layout;

    @Before
    public void inflateLayout() {
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A null parent inflates the layout as a detached root, so each test starts from a new,
        // unbound view tree.
        layout = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
    }

    @Test
    public void refusesAViewOfAnotherLayout() {
        // Overwriting the root's tag makes inflate see a different layout. The test passes only if
        // inflate throws and the message names that tag.
        layout.setTag("layout/other_0");
        try {
            ActivityMainBinding.inflate(layout, null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("layout/other_0"));
        }
    }

    @Test
    public void firstPassUsesThemeColoursAndHidesTheTestButton() {
        ActivityMainBinding binding = ActivityMainBinding.inflate(layout, null);
        binding.executePendingBindings();
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        assertEquals(accent, binding.fabSave.getColorNormal());
        assertEquals(primary, binding.fabSave.getColorPressed());
        assertEquals(accent, binding.fabMenu.getMenuButtonColorNormal());
        assertEquals(primary, binding.fabMenu.getMenuButtonColorPressed());
        assertEquals(View.GONE, binding.fabTest.getVisibility());
    }

    @Test
    public void aSetterAppliesOnlyWhatItsMaskSelects() {
        ActivityMainBinding binding = ActivityMainBinding.inflate(layout, null);
        binding.executePendingBindings();
        assertFalse(binding.hasPendingBindings());
        binding.fabTest.setVisibility(View.VISIBLE);
        // These manual changes act as markers. If setting the listener also rebound visibility or
        // colours, the next executePendingBindings would put back GONE and the accent colour, and
        // the final two assertions would fail.
        binding.fabSave.setColorNormal(0xFF000000);

        binding.setTestListener(v -> { });
        assertTrue(binding.hasPendingBindings());
        binding.executePendingBindings();
        assertFalse(binding.hasPendingBindings());
        assertTrue(binding.fabTest.hasOnClickListeners());
        assertEquals(View.VISIBLE, binding.fabTest.getVisibility());
        assertEquals(0xFF000000, binding.fabSave.getColorNormal());
    }
}
