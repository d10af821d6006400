/*
 * Wraps layout f_manhole_datasheet_header, whose root is a single TextView with no child views to
 * look up. FManholeDatasheetBinding uses bind to wrap three views of its own tree the same way.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.landenia.vienna.R;

public final class FManholeDatasheetHeaderBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private FManholeDatasheetHeaderBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static FManholeDatasheetHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FManholeDatasheetHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.f_manhole_datasheet_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FManholeDatasheetHeaderBinding bind(@NonNull View rootView) {
        // Explicit check, since no lookup runs first that would fail on null; the message is just
        // the parameter name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the given view is not a TextView.
        return new FManholeDatasheetHeaderBinding((TextView) rootView);
    }
}
