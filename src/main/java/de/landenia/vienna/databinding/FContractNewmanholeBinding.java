/*
 * Wraps the view tree of layout f_contract_newmanhole so callers reach its widgets through typed
 * final fields instead of repeated lookups. Either inflate overload inflates the layout and passes
 * the root to bind. bind resolves every child by id and stops at the first one that is absent;
 * otherwise it builds the instance through the private constructor. The root must be a ScrollView,
 * and it is held twice: as the private root returned by getRoot and as the public scrollView
 * field.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.landenia.vienna.R;

public final class FContractNewmanholeBinding implements ViewBinding {
    /**
     * Same object as scrollView; kept private so ViewBinding callers get it through getRoot, typed
     * as ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageButton btnRefresh;

    @NonNull
    public final Button btncommit;

    @NonNull
    public final TextInputLayout comment;

    @NonNull
    public final TextInputLayout district;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView info;

    @NonNull
    public final Spinner job;

    @NonNull
    public final TextView jobTitle;

    @NonNull
    public final TextInputLayout measureD;

    @NonNull
    public final TextInputLayout measureX;

    @NonNull
    public final TextInputLayout measureY;

    @NonNull
    public final Spinner method;

    @NonNull
    public final TextView methodTitle;

    /**
     * Not found by lookup: bind casts the root view itself into this field, so it is identical to
     * what getRoot returns.
     */
    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextInputLayout street;

    private FContractNewmanholeBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnRefresh,
            @NonNull Button btncommit, @NonNull TextInputLayout comment, @NonNull TextInputLayout district,
            @NonNull ImageView image, @NonNull TextView info, @NonNull Spinner job, @NonNull TextView jobTitle,
            @NonNull TextInputLayout measureD, @NonNull TextInputLayout measureX, @NonNull TextInputLayout measureY,
            @NonNull Spinner method, @NonNull TextView methodTitle, @NonNull ScrollView scrollView,
            @NonNull TextInputLayout street) {
        this.rootView = rootView;
        this.btnRefresh = btnRefresh;
        this.btncommit = btncommit;
        this.comment = comment;
        this.district = district;
        this.image = image;
        this.info = info;
        this.job = job;
        this.jobTitle = jobTitle;
        this.measureD = measureD;
        this.measureX = measureX;
        this.measureY = measureY;
        this.method = method;
        this.methodTitle = methodTitle;
        this.scrollView = scrollView;
        this.street = street;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * No parent, so the root gets no layout params from a container and is attached nowhere.
     */
    @NonNull
    public static FContractNewmanholeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because addView is called on it
     * directly.
     */
    @NonNull
    public static FContractNewmanholeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when attaching is requested, so the inflater returns the
        // layout's own root rather than parent, which is what bind needs; parent still supplies
        // layout params for its container type.
        View root = inflater.inflate(R.layout.f_contract_newmanhole, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FContractNewmanholeBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it still names the view that
        // was absent.
        int id;
        // Lookups run in written order and each break leaves the block at once, so only the first
        // missing id is reported; for example, with btnRefresh present and btncommit absent, id is
        // R.id.btncommit at the break and comment through street are never searched.
        missingId: {
            id = R.id.btnRefresh;
            // findChildViewById searches the root's descendants, not the root itself; its result
            // is cast to the declared type here, so a view with this id but another class throws
            // ClassCastException instead of reaching the null check.
            ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.btncommit;
            Button btncommit = ViewBindings.findChildViewById(rootView, id);
            if (btncommit == null) {
                break missingId;
            }

            id = R.id.comment;
            TextInputLayout comment = ViewBindings.findChildViewById(rootView, id);
            if (comment == null) {
                break missingId;
            }

            id = R.id.district;
            TextInputLayout district = ViewBindings.findChildViewById(rootView, id);
            if (district == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.info;
            TextView info = ViewBindings.findChildViewById(rootView, id);
            if (info == null) {
                break missingId;
            }

            id = R.id.job;
            Spinner job = ViewBindings.findChildViewById(rootView, id);
            if (job == null) {
                break missingId;
            }

            id = R.id.jobTitle;
            TextView jobTitle = ViewBindings.findChildViewById(rootView, id);
            if (jobTitle == null) {
                break missingId;
            }

            id = R.id.measureD;
            TextInputLayout measureD = ViewBindings.findChildViewById(rootView, id);
            if (measureD == null) {
                break missingId;
            }

            id = R.id.measureX;
            TextInputLayout measureX = ViewBindings.findChildViewById(rootView, id);
            if (measureX == null) {
                break missingId;
            }

            id = R.id.measureY;
            TextInputLayout measureY = ViewBindings.findChildViewById(rootView, id);
            if (measureY == null) {
                break missingId;
            }

            id = R.id.method;
            Spinner method = ViewBindings.findChildViewById(rootView, id);
            if (method == null) {
                break missingId;
            }

            id = R.id.methodTitle;
            TextView methodTitle = ViewBindings.findChildViewById(rootView, id);
            if (methodTitle == null) {
                break missingId;
            }

            // This cast, like the one in the return below, throws ClassCastException if the layout
            // root is not a ScrollView.
            ScrollView scrollView = (ScrollView) rootView;

            id = R.id.street;
            TextInputLayout street = ViewBindings.findChildViewById(rootView, id);
            if (street == null) {
                break missingId;
            }

            return new FContractNewmanholeBinding((ScrollView) rootView, btnRefresh, btncommit, comment, district,
                    image, info, job, jobTitle, measureD, measureX, measureY, method, methodTitle, scrollView, street);
        }
        // getResourceName gives the id in package:type/entry form, which ends up in the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view always ends here, never in a binding with a null field, which is what
        // lets every public field be @NonNull.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
