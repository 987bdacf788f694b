/*
 * Binds the main screen's views and keeps them in step with three click listeners and one colour.
 * Each setter stores its value, marks a bit in dirtyFlags under the object lock and asks for a
 * rebind. executeBindings later takes and clears all bits at once and rewrites only the views
 * those bits touch. The constructor locates the six views through mapBindings and ends with
 * invalidateAll, so the first pass applies every binding, including hiding the test button. A
 * colour of 0 means no override and falls back to the colour resources.
 */
package com.rentenex.currentwallpaper.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.rentenex.currentwallpaper.R;

import uk.co.senab.photoview.PhotoView;

/**
 * View holder for the main layout. Each setter stores its value and sets one bit in dirtyFlags,
 * and executeBindings() rewrites only the views whose masks meet the pending bits.
 */
public class ActivityMainBinding extends ViewDataBinding {

    /**
     * There are no included layouts, so mapBindings receives null for them.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // photoView is located by its resource id into slot 5; the other five slots are filled
        // from tagged views, whose tags the constructor then clears.
        viewsWithIds.put(R.id.photoView, 5);
    }

    public final CoordinatorLayout coordinatorLayout;
    public final FloatingActionButton fabTest;
    public final FloatingActionButton fabSave;
    public final FloatingActionButton fabShare;
    public final FloatingActionMenu fabMenu;
    public final PhotoView photoView;
    /**
     * 0 keeps the resource colours; any non-zero value is applied unchanged as both the normal and
     * pressed colour of all four buttons.
     */
    private int colorOverride;
    /**
     * Bits: 0x1 save listener, 0x2 colorOverride, 0x10 test listener, 0x20 share listener. 0x40 is
     * the full-refresh bit, and every mask in executeBindings() includes it. The -1 start is replaced by 0x40
     * when the constructor calls invalidateAll.
     */
    private long dirtyFlags = -1L;
    private OnClickListener saveListener;
    private OnClickListener testListener;
    private OnClickListener shareListener;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View view) {
        // The 0 passed here means no observable fields are tracked, which is why onFieldChange
        // never has anything to handle.
        super(bindingComponent, view, 0);

        // The array holds 6 views: 0 is the root coordinator, 1 the menu, 2 to 4 the test, save
        // and share buttons, and 5 the photo view.
        Object[] bindings = mapBindings(bindingComponent, view, 6, includes, viewsWithIds);
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.fabTest = (FloatingActionButton) bindings[2];
        this.fabTest.setTag(null);
        this.fabSave = (FloatingActionButton) bindings[3];
        this.fabSave.setTag(null);
        this.fabShare = (FloatingActionButton) bindings[4];
        this.fabShare.setTag(null);
        this.fabMenu = (FloatingActionMenu) bindings[1];
        this.fabMenu.setTag(null);
        this.photoView = (PhotoView) bindings[5];

        // Ties this binding to the root view so it can be looked up from that view later.
        setRootTag(view);

        // Must run after every view field is assigned, because the pass it schedules writes to
        // those views.
        invalidateAll();
    }

    /**
     * Binds an already inflated root view rather than inflating one; a view from any other layout,
     * or one with a null tag, makes it throw a RuntimeException that names the tag.
     */
    public static ActivityMainBinding inflate(View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityMainBinding(bindingComponent, view);
    }

    public void setSaveListener(OnClickListener saveListener) {

        // The value is stored before its bit is set, so the pass started by requestRebind reads
        // the new listener; a null listener clears the button's listener on that pass.
        this.saveListener = saveListener;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    // Pushes the changed values to the views.
    @Override
    protected void executeBindings() {
        int fabTestColorNormal = 0;
        int fabTestColorPressed = 0;
        int fabSaveColorNormal = 0;
        int fabSaveColorPressed = 0;
        int fabMenuColorNormal = 0;
        int fabMenuColorPressed = 0;
        int fabShareColorPressed = 0;
        int fabShareColorNormal = 0;
        long dirtyFlags = 0;
        boolean hasColorOverride = false;

        // Taking and zeroing the flags in one locked step means a setter call that lands during
        // the pass sets a fresh bit and schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // The fields are copied once, so all views in this pass see one consistent set of values.
        OnClickListener saveListener = this.saveListener;
        int colorOverride = this.colorOverride;
        OnClickListener testListener = this.testListener;
        OnClickListener shareListener = this.shareListener;

        if ((dirtyFlags & 0x40L) != 0) {
            if ((dirtyFlags & 0x40L) != 0) {
                dirtyFlags |= 0x80L;
            }
        }

        if ((dirtyFlags & 0x42L) != 0) {
            // Example: colorOverride 0 makes hasColorOverride false, so normal colours come from
            // colorAccent and pressed colours from colorPrimary; colorOverride 0xFF336699 makes
            // all eight values 0xFF336699, so normal and pressed look the same.
            hasColorOverride = (colorOverride) != (0);
            if ((dirtyFlags & 0x42L) != 0) {
                if (hasColorOverride) {
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x1000L;
                    dirtyFlags |= 0x4000L;
                    dirtyFlags |= 0x10000L;
                    dirtyFlags |= 0x40000L;
                    dirtyFlags |= 0x100000L;
                    dirtyFlags |= 0x400000L;
                    dirtyFlags |= 0x1000000L;
                } else {
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x800L;
                    dirtyFlags |= 0x2000L;
                    dirtyFlags |= 0x8000L;
                    dirtyFlags |= 0x20000L;
                    dirtyFlags |= 0x80000L;
                    dirtyFlags |= 0x200000L;
                    dirtyFlags |= 0x800000L;
                }
            }
        }

        // Colours are resolved only when the colour bit or the full-refresh bit is set; otherwise
        // the locals stay 0, but the identical mask guards the setter calls below, so they are
        // never applied.
        if ((dirtyFlags & 0x42L) != 0) {
            fabTestColorNormal =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabTest, R.color.colorAccent));
            fabTestColorPressed =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabTest, R.color.colorPrimary));
            fabSaveColorNormal =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabSave, R.color.colorAccent));
            fabSaveColorPressed =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabSave, R.color.colorPrimary));
            fabMenuColorNormal =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabMenu, R.color.colorAccent));
            fabMenuColorPressed =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabMenu, R.color.colorPrimary));
            fabShareColorPressed =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabShare, R.color.colorPrimary));
            fabShareColorNormal =
                    (hasColorOverride) ?
                            (colorOverride) : (getColorFromResource(fabShare, R.color.colorAccent));
        }

        // 0x50 is the test-listener bit 0x10 plus the full-refresh bit 0x40.
        if ((dirtyFlags & 0x50L) != 0) {
            this.fabTest.setOnClickListener(testListener);
        }
        // Only a full refresh hides the test button, and no binding here ever shows it again.
        if ((dirtyFlags & 0x40L) != 0) {
            this.fabTest.setVisibility(View.GONE);
        }
        if ((dirtyFlags & 0x42L) != 0) {

            this.fabTest.setColorNormal(fabTestColorNormal);
            this.fabTest.setColorPressed(fabTestColorPressed);
            this.fabSave.setColorNormal(fabSaveColorNormal);
            this.fabSave.setColorPressed(fabSaveColorPressed);
            this.fabShare.setColorNormal(fabShareColorNormal);
            this.fabShare.setColorPressed(fabShareColorPressed);
            this.fabMenu.setMenuButtonColorNormal(fabMenuColorNormal);
            this.fabMenu.setMenuButtonColorPressed(fabMenuColorPressed);
        }
        // 0x41 is the save-listener bit 0x1 plus the full-refresh bit.
        if ((dirtyFlags & 0x41L) != 0) {

            this.fabSave.setOnClickListener(saveListener);
        }
        // 0x60 is the share-listener bit 0x20 plus the full-refresh bit.
        if ((dirtyFlags & 0x60L) != 0) {

            this.fabShare.setOnClickListener(shareListener);
        }
    }

    /**
     * There is no equality check: setting the same colour again still marks the bit and recolours
     * all four buttons.
     */
    public void setColorOverride(int colorOverride) {

        this.colorOverride = colorOverride;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setTestListener(OnClickListener testListener) {

        this.testListener = testListener;
        synchronized (this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * Works like setSaveListener, with bit 0x20 and a rebind of the share button only.
     */
    public void setShareListener(OnClickListener shareListener) {

        this.shareListener = shareListener;
        synchronized (this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    // Whether any binding is still waiting to be applied.
    @Override
    public boolean hasPendingBindings() {
        // Stays true until executeBindings() has taken the bits. Bits set after a pass keep this true.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, which drops any single pending bit; nothing is lost,
            // because every mask in executeBindings includes 0x40.
            dirtyFlags = 0x40L;
        }
        requestRebind();
    }

    // No variable or observable field is bound by id: none is taken.
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
