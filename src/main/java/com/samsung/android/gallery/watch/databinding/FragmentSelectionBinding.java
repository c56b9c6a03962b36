/*
 * Holds direct references to the views of the selection screen layout, found once by bind from a
 * root that is already inflated. bind looks up each required id in a fixed order inside a labeled
 * block. The first lookup that returns null breaks out with id still naming that view, and the
 * method then throws a NullPointerException carrying its resource name. The private constructor is
 * called only when all nine lookups succeed, so every public field of an instance is non-null.
 */
package com.samsung.android.gallery.watch.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.samsung.android.gallery.watch.R;
import com.samsung.android.gallery.watch.listview.GalleryListView;

public final class FragmentSelectionBinding {
    public final AppCompatImageButton buttonDone;

    public final AppCompatImageButton copyButton;

    public final AppCompatImageButton deleteButton;

    public final AppCompatCheckBox selectAllCheckbox;

    public final LinearLayout selectAllCount;

    public final LinearLayout selectAllLayout;

    public final TextView selectionCount;

    private FragmentSelectionBinding(SwipeDismissFrameLayout rootView, AppCompatImageButton buttonDone,
            AppCompatImageButton copyButton, AppCompatImageButton deleteButton, GalleryListView myRecyclerView,
            TextView selectAll, AppCompatCheckBox selectAllCheckbox, LinearLayout selectAllCount,
            LinearLayout selectAllLayout, TextView selectionCount) {
        this.buttonDone = buttonDone;
        this.copyButton = copyButton;
        this.deleteButton = deleteButton;
        this.selectAllCheckbox = selectAllCheckbox;
        this.selectAllCount = selectAllCount;
        this.selectAllLayout = selectAllLayout;
        this.selectionCount = selectionCount;
    }

    public static FragmentSelectionBinding bind(View rootView) {
        // Declared outside the block so that after a break it still holds the id of the view that
        // was not found.
        int id;
        // Any null lookup jumps past the return to the throw below; for example, if copy_button is
        // absent, id equals R.id.copy_button and the message ends with its resource name.
        missingId: {
            id = R.id.button_done;
            AppCompatImageButton buttonDone = rootView.findViewById(id);
            if (buttonDone == null) {
                break missingId;
            }

            id = R.id.copy_button;
            AppCompatImageButton copyButton = rootView.findViewById(id);
            if (copyButton == null) {
                break missingId;
            }

            id = R.id.delete_button;
            AppCompatImageButton deleteButton = rootView.findViewById(id);
            if (deleteButton == null) {
                break missingId;
            }

            // This view is required like the buttons, so a layout without this id makes bind
            // throw.
            id = R.id.my_recycler_view;
            GalleryListView myRecyclerView = rootView.findViewById(id);
            if (myRecyclerView == null) {
                break missingId;
            }

            id = R.id.select_all;
            TextView selectAll = rootView.findViewById(id);
            if (selectAll == null) {
                break missingId;
            }

            id = R.id.select_all_checkbox;
            AppCompatCheckBox selectAllCheckbox = rootView.findViewById(id);
            if (selectAllCheckbox == null) {
                break missingId;
            }

            id = R.id.select_all_count;
            LinearLayout selectAllCount = rootView.findViewById(id);
            if (selectAllCount == null) {
                break missingId;
            }

            id = R.id.select_all_layout;
            LinearLayout selectAllLayout = rootView.findViewById(id);
            if (selectAllLayout == null) {
                break missingId;
            }

            id = R.id.selection_count;
            TextView selectionCount = rootView.findViewById(id);
            if (selectionCount == null) {
                break missingId;
            }

            // The root is cast to SwipeDismissFrameLayout, so a root of another type throws
            // ClassCastException even when every id resolves.
            return new FragmentSelectionBinding((SwipeDismissFrameLayout) rootView, buttonDone, copyButton,
                    deleteButton, myRecyclerView, selectAll, selectAllCheckbox, selectAllCount, selectAllLayout,
                    selectionCount);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
