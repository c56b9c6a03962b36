/*
 * Binds one item of the selection list: inflate creates the item layout and passes it to bind.
 * bind checks that the check box, transition preview and image view ids all resolve before it
 * builds the instance. A missing id ends in a NullPointerException carrying that id's resource
 * name, and a root that is not a FrameLayout fails the cast. getRoot returns the inflated
 * FrameLayout.
 */
package com.samsung.android.gallery.watch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.imageview.ShapeableImageView;
import com.samsung.android.gallery.watch.R;
import com.samsung.android.gallery.watch.photoview.PhotoPreView;

public final class RecyclerItemSelectionImageLayoutBinding {

    private final FrameLayout rootView;

    public final AppCompatCheckBox checkBox;

    public final PhotoPreView imageViewForTransition;

    private RecyclerItemSelectionImageLayoutBinding(FrameLayout rootView, AppCompatCheckBox checkBox,
            PhotoPreView imageViewForTransition, ShapeableImageView myImageView) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.imageViewForTransition = imageViewForTransition;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static RecyclerItemSelectionImageLayoutBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a parent, and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    public static RecyclerItemSelectionImageLayoutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that a given parent still supplies layout params, then
        // attaches by hand only if asked; attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.recycler_item_selection_image_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecyclerItemSelectionImageLayoutBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.check_box;
            AppCompatCheckBox checkBox = rootView.findViewById(id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.image_view_for_transition;
            PhotoPreView imageViewForTransition = rootView.findViewById(id);
            if (imageViewForTransition == null) {
                break missingId;
            }

            id = R.id.my_image_view;
            ShapeableImageView myImageView = rootView.findViewById(id);
            if (myImageView == null) {
                break missingId;
            }

            return new RecyclerItemSelectionImageLayoutBinding((FrameLayout) rootView, checkBox,
                    imageViewForTransition, myImageView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
