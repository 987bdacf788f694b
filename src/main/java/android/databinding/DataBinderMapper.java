/*
 * Resolves a layout id or a view tag to the activity_main binding. Every other layout id,
 * multi-root view list or BR id yields null, and every other tag yields 0.
 */
package android.databinding;

import android.view.View;

import com.rentenex.currentwallpaper.R;
import com.rentenex.currentwallpaper.binding.ActivityMainBinding;

/** Maps the app's one layout to its binding, for DataBindingUtil. */
class DataBinderMapper {
    /** Read by ViewDataBinding's static init. */
    static final int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) {
            return ActivityMainBinding.inflate(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        // Only the exact tag "layout/activity_main_0" matches. Calling equals on the literal means
        // a null tag also gives 0 instead of throwing.
        return "layout/activity_main_0".equals(tag) ? R.layout.activity_main : 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
