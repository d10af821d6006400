/*
 * Gives typed access to the widgets of layout f_manhole_datasheet, whose root must be a
 * ConstraintLayout. The inflate overloads inflate the layout and hand its root to bind. bind looks
 * up each id in a fixed order, wraps the three header views in FManholeDatasheetHeaderBinding, and
 * builds the instance through the private constructor. The first id that cannot be found ends bind
 * with a NullPointerException naming it, so a returned binding has no null fields. The class only
 * holds references; it neither reads nor writes any widget's state.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;

import de.landenia.vienna.R;

public final class FManholeDatasheetBinding implements ViewBinding {
    /**
     * Not repeated in a public field, so getRoot is the only way to reach the ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Guidelines are required like any other widget, so removing one from the layout makes bind
     * fail even though it draws nothing on screen.
     */
    @NonNull
    public final Guideline borderLeft;

    @NonNull
    public final Guideline borderRight;

    /**
     * A nested binding rather than a view; its getRoot gives the TextView found under id
     * catGeneral, and catResources and catSupervision follow the same pattern.
     */
    @NonNull
    public final FManholeDatasheetHeaderBinding catGeneral;

    @NonNull
    public final FManholeDatasheetHeaderBinding catResources;

    @NonNull
    public final FManholeDatasheetHeaderBinding catSupervision;

    @NonNull
    public final TextView comment;

    /**
     * Separate from comment above: comment is a TextView, commentFm a TextInputEditText, and the
     * layout must contain both.
     */
    @NonNull
    public final TextInputEditText commentFm;

    @NonNull
    public final Spinner compOrigin;

    @NonNull
    public final Spinner groutCm;

    @NonNull
    public final TextView groutCmTitle;

    @NonNull
    public final Spinner groutKg;

    @NonNull
    public final Spinner job;

    @NonNull
    public final TextView jobTitle;

    @NonNull
    public final TextView lblCm;

    @NonNull
    public final TextView lblX;

    @NonNull
    public final Spinner liftMin;

    @NonNull
    public final TextView liftMinTitle;

    @NonNull
    public final CheckBox manholeDone;

    @NonNull
    public final CheckBox manholeSkipped;

    /**
     * Here measureD, measureX and measureY are plain EditText, while FContractNewmanholeBinding
     * has fields of the same names typed TextInputLayout, so code written against one binding
     * cannot use the other's fields unchanged.
     */
    @NonNull
    public final EditText measureD;

    @NonNull
    public final EditText measureX;

    @NonNull
    public final EditText measureY;

    @NonNull
    public final Spinner method;

    /**
     * The view under id methodMeasure must be a MaterialButtonToggleGroup or subclass, or the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final MaterialButtonToggleGroup methodMeasure;

    @NonNull
    public final TextView methodMeasureTitle;

    @NonNull
    public final TextView methodTitle;

    /**
     * Each of ring1, ring2 and ring3 comes as a Spinner, an origin Spinner and a title TextView,
     * and all nine are required; dropping a ring from the layout means dropping its fields,
     * lookups and constructor arguments together.
     */
    @NonNull
    public final Spinner ring1;

    @NonNull
    public final Spinner ring1Origin;

    @NonNull
    public final TextView ring1Title;

    @NonNull
    public final Spinner ring2;

    @NonNull
    public final Spinner ring2Origin;

    @NonNull
    public final TextView ring2Title;

    @NonNull
    public final Spinner ring3;

    @NonNull
    public final Spinner ring3Origin;

    @NonNull
    public final TextView ring3Title;

    /**
     * Declared as plain View, so any widget class under id ringDiv is accepted.
     */
    @NonNull
    public final View ringDiv;

    @NonNull
    public final Spinner viennabitCm;

    @NonNull
    public final TextView viennabitCmTitle;

    /**
     * Parameters are matched to bind's return statement by position only; many neighbours share a
     * type, such as ring1, ring1Origin and ring2 all being Spinner, so a reordering would still
     * compile yet put views into the wrong fields.
     */
    private FManholeDatasheetBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline borderLeft,
            @NonNull Guideline borderRight, @NonNull FManholeDatasheetHeaderBinding catGeneral,
            @NonNull FManholeDatasheetHeaderBinding catResources,
            @NonNull FManholeDatasheetHeaderBinding catSupervision, @NonNull TextView comment,
            @NonNull TextInputEditText commentFm, @NonNull Spinner compOrigin, @NonNull Spinner groutCm,
            @NonNull TextView groutCmTitle, @NonNull Spinner groutKg, @NonNull Spinner job, @NonNull TextView jobTitle,
            @NonNull TextView lblCm, @NonNull TextView lblX, @NonNull Spinner liftMin,
            @NonNull TextView liftMinTitle, @NonNull CheckBox manholeDone, @NonNull CheckBox manholeSkipped,
            @NonNull EditText measureD, @NonNull EditText measureX, @NonNull EditText measureY,
            @NonNull Spinner method, @NonNull MaterialButtonToggleGroup methodMeasure,
            @NonNull TextView methodMeasureTitle, @NonNull TextView methodTitle, @NonNull Spinner ring1,
            @NonNull Spinner ring1Origin, @NonNull TextView ring1Title, @NonNull Spinner ring2,
            @NonNull Spinner ring2Origin, @NonNull TextView ring2Title, @NonNull Spinner ring3,
            @NonNull Spinner ring3Origin, @NonNull TextView ring3Title, @NonNull View ringDiv,
            @NonNull Spinner viennabitCm, @NonNull TextView viennabitCmTitle) {
        this.rootView = rootView;
        this.borderLeft = borderLeft;
        this.borderRight = borderRight;
        this.catGeneral = catGeneral;
        this.catResources = catResources;
        this.catSupervision = catSupervision;
        this.comment = comment;
        this.commentFm = commentFm;
        this.compOrigin = compOrigin;
        this.groutCm = groutCm;
        this.groutCmTitle = groutCmTitle;
        this.groutKg = groutKg;
        this.job = job;
        this.jobTitle = jobTitle;
        this.lblCm = lblCm;
        this.lblX = lblX;
        this.liftMin = liftMin;
        this.liftMinTitle = liftMinTitle;
        this.manholeDone = manholeDone;
        this.manholeSkipped = manholeSkipped;
        this.measureD = measureD;
        this.measureX = measureX;
        this.measureY = measureY;
        this.method = method;
        this.methodMeasure = methodMeasure;
        this.methodMeasureTitle = methodMeasureTitle;
        this.methodTitle = methodTitle;
        this.ring1 = ring1;
        this.ring1Origin = ring1Origin;
        this.ring1Title = ring1Title;
        this.ring2 = ring2;
        this.ring2Origin = ring2Origin;
        this.ring2Title = ring2Title;
        this.ring3 = ring3;
        this.ring3Origin = ring3Origin;
        this.ring3Title = ring3Title;
        this.ringDiv = ringDiv;
        this.viennabitCm = viennabitCm;
        this.viennabitCmTitle = viennabitCmTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * No parent, so the root's layout params come from the layout alone and it is attached
     * nowhere.
     */
    @NonNull
    public static FManholeDatasheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent needs a non-null parent, since addView is called on it directly.
     */
    @NonNull
    public static FManholeDatasheetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false makes the inflater return the ConstraintLayout itself, which bind
        // needs; parent, if given, only supplies layout params.
        View root = inflater.inflate(R.layout.f_manhole_datasheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FManholeDatasheetBinding bind(@NonNull View rootView) {
        // Always holds the lookup being tried, so after a break it names the missing view.
        int id;
        // Lookups run top to bottom and the first failure breaks out, skipping the rest; for
        // example, with borderLeft present and borderRight absent, the message names borderRight
        // and nothing from catGeneral onward is searched.
        missingId: {
            id = R.id.borderLeft;
            // The generic lookup is cast to the declared type at this assignment, so a view of the
            // wrong class throws ClassCastException before the null check runs.
            Guideline borderLeft = ViewBindings.findChildViewById(rootView, id);
            if (borderLeft == null) {
                break missingId;
            }

            id = R.id.borderRight;
            Guideline borderRight = ViewBindings.findChildViewById(rootView, id);
            if (borderRight == null) {
                break missingId;
            }

            id = R.id.catGeneral;
            // Taken as plain View and only null-checked here; the type check happens in
            // FManholeDatasheetHeaderBinding.bind, which casts it to TextView and throws
            // ClassCastException for any other class.
            View catGeneral = ViewBindings.findChildViewById(rootView, id);
            if (catGeneral == null) {
                break missingId;
            }
            // The header binding is built before later ids are checked, so if a later view is
            // missing this object is simply discarded along with the exception.
            FManholeDatasheetHeaderBinding binding_catGeneral = FManholeDatasheetHeaderBinding.bind(catGeneral);

            id = R.id.catResources;
            View catResources = ViewBindings.findChildViewById(rootView, id);
            if (catResources == null) {
                break missingId;
            }
            FManholeDatasheetHeaderBinding binding_catResources = FManholeDatasheetHeaderBinding.bind(catResources);

            id = R.id.catSupervision;
            View catSupervision = ViewBindings.findChildViewById(rootView, id);
            if (catSupervision == null) {
                break missingId;
            }
            FManholeDatasheetHeaderBinding binding_catSupervision = FManholeDatasheetHeaderBinding
                    .bind(catSupervision);

            id = R.id.comment;
            TextView comment = ViewBindings.findChildViewById(rootView, id);
            if (comment == null) {
                break missingId;
            }

            id = R.id.commentFm;
            TextInputEditText commentFm = ViewBindings.findChildViewById(rootView, id);
            if (commentFm == null) {
                break missingId;
            }

            id = R.id.compOrigin;
            Spinner compOrigin = ViewBindings.findChildViewById(rootView, id);
            if (compOrigin == null) {
                break missingId;
            }

            id = R.id.groutCm;
            Spinner groutCm = ViewBindings.findChildViewById(rootView, id);
            if (groutCm == null) {
                break missingId;
            }

            id = R.id.groutCmTitle;
            TextView groutCmTitle = ViewBindings.findChildViewById(rootView, id);
            if (groutCmTitle == null) {
                break missingId;
            }

            id = R.id.groutKg;
            Spinner groutKg = ViewBindings.findChildViewById(rootView, id);
            if (groutKg == null) {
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

            id = R.id.lblCm;
            TextView lblCm = ViewBindings.findChildViewById(rootView, id);
            if (lblCm == null) {
                break missingId;
            }

            id = R.id.lblX;
            TextView lblX = ViewBindings.findChildViewById(rootView, id);
            if (lblX == null) {
                break missingId;
            }

            id = R.id.liftMin;
            Spinner liftMin = ViewBindings.findChildViewById(rootView, id);
            if (liftMin == null) {
                break missingId;
            }

            id = R.id.liftMinTitle;
            TextView liftMinTitle = ViewBindings.findChildViewById(rootView, id);
            if (liftMinTitle == null) {
                break missingId;
            }

            id = R.id.manholeDone;
            // manholeDone and manholeSkipped are two independent CheckBox views; nothing in this
            // binding links their checked states.
            CheckBox manholeDone = ViewBindings.findChildViewById(rootView, id);
            if (manholeDone == null) {
                break missingId;
            }

            id = R.id.manholeSkipped;
            CheckBox manholeSkipped = ViewBindings.findChildViewById(rootView, id);
            if (manholeSkipped == null) {
                break missingId;
            }

            id = R.id.measureD;
            EditText measureD = ViewBindings.findChildViewById(rootView, id);
            if (measureD == null) {
                break missingId;
            }

            id = R.id.measureX;
            EditText measureX = ViewBindings.findChildViewById(rootView, id);
            if (measureX == null) {
                break missingId;
            }

            id = R.id.measureY;
            EditText measureY = ViewBindings.findChildViewById(rootView, id);
            if (measureY == null) {
                break missingId;
            }

            id = R.id.method;
            Spinner method = ViewBindings.findChildViewById(rootView, id);
            if (method == null) {
                break missingId;
            }

            id = R.id.methodMeasure;
            MaterialButtonToggleGroup methodMeasure = ViewBindings.findChildViewById(rootView, id);
            if (methodMeasure == null) {
                break missingId;
            }

            id = R.id.methodMeasureTitle;
            TextView methodMeasureTitle = ViewBindings.findChildViewById(rootView, id);
            if (methodMeasureTitle == null) {
                break missingId;
            }

            id = R.id.methodTitle;
            TextView methodTitle = ViewBindings.findChildViewById(rootView, id);
            if (methodTitle == null) {
                break missingId;
            }

            id = R.id.ring1;
            Spinner ring1 = ViewBindings.findChildViewById(rootView, id);
            if (ring1 == null) {
                break missingId;
            }

            id = R.id.ring1Origin;
            Spinner ring1Origin = ViewBindings.findChildViewById(rootView, id);
            if (ring1Origin == null) {
                break missingId;
            }

            id = R.id.ring1Title;
            TextView ring1Title = ViewBindings.findChildViewById(rootView, id);
            if (ring1Title == null) {
                break missingId;
            }

            id = R.id.ring2;
            Spinner ring2 = ViewBindings.findChildViewById(rootView, id);
            if (ring2 == null) {
                break missingId;
            }

            id = R.id.ring2Origin;
            Spinner ring2Origin = ViewBindings.findChildViewById(rootView, id);
            if (ring2Origin == null) {
                break missingId;
            }

            id = R.id.ring2Title;
            TextView ring2Title = ViewBindings.findChildViewById(rootView, id);
            if (ring2Title == null) {
                break missingId;
            }

            id = R.id.ring3;
            Spinner ring3 = ViewBindings.findChildViewById(rootView, id);
            if (ring3 == null) {
                break missingId;
            }

            id = R.id.ring3Origin;
            Spinner ring3Origin = ViewBindings.findChildViewById(rootView, id);
            if (ring3Origin == null) {
                break missingId;
            }

            id = R.id.ring3Title;
            TextView ring3Title = ViewBindings.findChildViewById(rootView, id);
            if (ring3Title == null) {
                break missingId;
            }

            id = R.id.ringDiv;
            // Only the null check applies here, since the variable is plain View.
            View ringDiv = ViewBindings.findChildViewById(rootView, id);
            if (ringDiv == null) {
                break missingId;
            }

            id = R.id.viennabitCm;
            Spinner viennabitCm = ViewBindings.findChildViewById(rootView, id);
            if (viennabitCm == null) {
                break missingId;
            }

            id = R.id.viennabitCmTitle;
            TextView viennabitCmTitle = ViewBindings.findChildViewById(rootView, id);
            if (viennabitCmTitle == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout only at this point, after all lookups, so a
            // layout with another root class passes every lookup and then throws
            // ClassCastException.
            return new FManholeDatasheetBinding((ConstraintLayout) rootView, borderLeft, borderRight,
                    binding_catGeneral, binding_catResources, binding_catSupervision, comment, commentFm, compOrigin,
                    groutCm, groutCmTitle, groutKg, job, jobTitle, lblCm, lblX, liftMin, liftMinTitle, manholeDone,
                    manholeSkipped, measureD, measureX, measureY, method, methodMeasure, methodMeasureTitle,
                    methodTitle, ring1, ring1Origin, ring1Title, ring2, ring2Origin, ring2Title, ring3, ring3Origin,
                    ring3Title, ringDiv, viennabitCm, viennabitCmTitle);
        }
        // getResourceName gives the id in package:type/entry form, which is appended to the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        // Every failed lookup ends here; no binding with a null field is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
