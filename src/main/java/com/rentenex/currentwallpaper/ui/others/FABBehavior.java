package com.rentenex.currentwallpaper.ui.others;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

/**
 * Keeps the FAB menu above a showing snackbar: the menu is lifted by the part of the snackbar
 * that is on screen, plus extraOffset pixels while any of it shows.
 */
public class FABBehavior extends CoordinatorLayout.Behavior<FloatingActionMenu> {
    private final int extraOffset;

    public FABBehavior(int extraOffset) {
        this.extraOffset = extraOffset;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        float shown = dependency.getHeight() - dependency.getTranslationY();
        child.setTranslationY(shown > 0 ? -(shown + extraOffset) : 0);
        return true;
    }
}
