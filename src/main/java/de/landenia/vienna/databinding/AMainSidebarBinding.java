package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.landenia.vienna.R;

/**
 * Holds the views of the a_main_sidebar layout, whose root is a ConstraintLayout. AMainBinding
 * includes it at the bottom of the navigation drawer and wraps it in this binding as its sidebar
 * field.
 */
public final class AMainSidebarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnSyncNow;

    @NonNull
    public final TextView lastSync;

    @NonNull
    public final ImageView onlineLamp;

    /**
     * Typed as SwitchCompat, so the layout must use that class or a subclass for the assignment to
     * hold.
     */
    @NonNull
    public final SwitchCompat themeSwitch;

    /**
     * Shares the id name version with ALoginBinding.version, but is looked up only under this
     * root, so the two never resolve to each other.
     */
    @NonNull
    public final TextView version;

    /**
     * Private so instances come only from bind(), which has already checked every view for null.
     */
    private AMainSidebarBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnSyncNow,
            @NonNull TextView lastSync, @NonNull ImageView onlineLamp, @NonNull SwitchCompat themeSwitch,
            @NonNull TextView version) {
        this.rootView = rootView;
        this.btnSyncNow = btnSyncNow;
        this.lastSync = lastSync;
        this.onlineLamp = onlineLamp;
        this.themeSwitch = themeSwitch;
        this.version = version;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // When inflated through AMainBinding's include, this root carries the include's id
        // (sidebar), not the id written in a_main_sidebar.
        return rootView;
    }

    @NonNull
    public static AMainSidebarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent supplies the layout params; attaching is done by addView. If
     * attachToParent is true, parent must be non-null.
     */
    @NonNull
    public static AMainSidebarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.a_main_sidebar, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must not be null, or this line throws.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view under rootView in a fixed order and stops at the first one that
     * is missing. rootView must be a ConstraintLayout; when it comes from an include, it carries
     * the include's id instead of its own.
     */
    @NonNull
    public static AMainSidebarBinding bind(@NonNull View rootView) {
        // Always holds the id of the lookup in progress, so after a break it names the view that
        // was not found.
        int id;
        // Each failed lookup breaks out of this labelled block to the shared throw below.
        missingId: {
            // The first view missing in this order is the one named in the exception.
            id = R.id.btnSyncNow;
            Button btnSyncNow = ViewBindings.findChildViewById(rootView, id);
            if (btnSyncNow == null) {
                break missingId;
            }

            id = R.id.lastSync;
            TextView lastSync = ViewBindings.findChildViewById(rootView, id);
            if (lastSync == null) {
                break missingId;
            }

            id = R.id.onlineLamp;
            ImageView onlineLamp = ViewBindings.findChildViewById(rootView, id);
            if (onlineLamp == null) {
                break missingId;
            }

            id = R.id.themeSwitch;
            SwitchCompat themeSwitch = ViewBindings.findChildViewById(rootView, id);
            if (themeSwitch == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = ViewBindings.findChildViewById(rootView, id);
            if (version == null) {
                break missingId;
            }

            // Reached only when every lookup above returned a view. A root that is not a
            // ConstraintLayout fails here with a ClassCastException.
            return new AMainSidebarBinding((ConstraintLayout) rootView, btnSyncNow, lastSync, onlineLamp,
                    themeSwitch, version);
        }
        // getResourceName turns the numeric id into a readable name for the message. It throws its
        // own exception if the id is unknown to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        // When AMainBinding.bind() called this, the exception propagates out of that call
        // unchanged.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
