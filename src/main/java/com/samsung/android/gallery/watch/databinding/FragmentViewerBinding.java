/*
 * Binds the viewer screen: bind requires view_pager and viewer_layout under the root, throws a
 * NullPointerException naming the first missing id, and keeps only the ViewPager2 as a field.
 */
package com.samsung.android.gallery.watch.databinding;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.samsung.android.gallery.watch.R;
import com.samsung.android.gallery.watch.widget.SwipeRelativeLayout;

public final class FragmentViewerBinding {

    public final ViewPager2 viewPager;

    private FragmentViewerBinding(SwipeDismissFrameLayout rootView,
            ViewPager2 viewPager, SwipeRelativeLayout viewerLayout) {
        this.viewPager = viewPager;
    }

    public static FragmentViewerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.view_pager;
            ViewPager2 viewPager = rootView.findViewById(id);
            if (viewPager == null) {
                break missingId;
            }

            id = R.id.viewer_layout;
            SwipeRelativeLayout viewerLayout = rootView.findViewById(id);
            if (viewerLayout == null) {
                break missingId;
            }

            // The root must be a SwipeDismissFrameLayout, or the cast throws ClassCastException.
            return new FragmentViewerBinding((SwipeDismissFrameLayout) rootView, viewPager, viewerLayout);
        }
        // Reached only through a break, with id holding the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
