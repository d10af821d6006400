/*
 * Gives typed access to the views of the a_login layout. Either inflate method builds the layout
 * without attaching it, adds it to the parent if asked, and passes the root to bind. bind looks up
 * each child by its id and hands the views to the private constructor, which only stores them. If
 * any view is missing, binding stops with a NullPointerException that names that view's resource
 * id, and no binding is returned.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.landenia.vienna.R;

/**
 * Holds the views of the a_login layout, whose root is a vertical LinearLayout. Every field is
 * resolved once in bind() and is never null after construction.
 */
public final class ALoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnLogin;

    @NonNull
    public final TextInputLayout password;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final ProgressBar progress2;

    @NonNull
    public final TextView progressText;

    @NonNull
    public final TextView progressText2;

    @NonNull
    public final TextView version;

    private ALoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel, @NonNull Button btnLogin,
            @NonNull TextInputLayout password, @NonNull ProgressBar progress, @NonNull ProgressBar progress2,
            @NonNull TextView progressText, @NonNull TextView progressText2, @NonNull TextView version) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnLogin = btnLogin;
        this.password = password;
        this.progress = progress;
        this.progress2 = progress2;
        this.progressText = progressText;
        this.progressText2 = progressText2;
        this.version = version;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Narrows the View return type of ViewBinding to the LinearLayout that bind cast and
        // stored.
        return rootView;
    }

    @NonNull
    public static ALoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and nothing attached, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ALoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so the call returns the layout's
        // own root rather than parent. The parent only supplies layout params, and the add happens
        // separately below.
        View root = inflater.inflate(R.layout.a_login, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent, because a null parent throws a
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view under rootView in a fixed order and stops at the first one that
     * is missing. rootView must be a LinearLayout; any other type fails the cast with a
     * ClassCastException.
     */
    @NonNull
    public static ALoginBinding bind(@NonNull View rootView) {
        // Holds the resource id of the lookup in progress, so after a break it still names the
        // view that was not found.
        int id;
        // Each break jumps past the return to the shared throw at the end. For example, if
        // btnCancel is found but btnLogin is not, id is R.id.btnLogin when the break runs, and the
        // message names btnLogin.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnLogin;
            Button btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.password;
            TextInputLayout password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.progress2;
            ProgressBar progress2 = ViewBindings.findChildViewById(rootView, id);
            if (progress2 == null) {
                break missingId;
            }

            id = R.id.progressText;
            TextView progressText = ViewBindings.findChildViewById(rootView, id);
            if (progressText == null) {
                break missingId;
            }

            id = R.id.progressText2;
            TextView progressText2 = ViewBindings.findChildViewById(rootView, id);
            if (progressText2 == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = ViewBindings.findChildViewById(rootView, id);
            if (version == null) {
                break missingId;
            }

            return new ALoginBinding((LinearLayout) rootView, btnCancel, btnLogin, password, progress, progress2,
                    progressText, progressText2, version);
        }
        // Turns the numeric id into its full resource name so the exception message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
