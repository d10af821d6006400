/*
 * Binds the views of the f_manhole_list_entry layout to typed final fields so callers can reach
 * each child without their own lookups. Both inflate overloads inflate the layout and pass its
 * root to bind, and bind can also be called directly on a root that is already inflated. bind
 * looks up every child by id in a fixed order and gives them all to the private constructor. As a
 * result, an instance exists only when all sixteen children were found. If one is absent, the
 * whole bind fails with a NullPointerException that names the first missing id.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.landenia.vienna.R;

public final class FManholeListEntryBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot. bind requires this root to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * anti-climb
   **/
  @NonNull
  public final TextView antiCl;

  /**
   * The Guideline and Barrier fields are ConstraintLayout helper views. They are looked up and
   * required exactly like the visible children.
   */
  @NonNull
  public final Guideline borderLeft;

  @NonNull
  public final Guideline borderRight;

  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final TextView grout;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final ImageView image3;

  @NonNull
  public final ImageView imageBack;

  @NonNull
  public final TextView info;

  @NonNull
  public final TextView liftMin;

  @NonNull
  public final TextView location;

  /**
   * measurement method info
   **/
  @NonNull
  public final TextView methodMeasure;

  @NonNull
  public final TextView ring1;

  @NonNull
  public final TextView ring2;

  @NonNull
  public final Guideline textBorderRight;

  /**
   * Private, so every instance comes from bind. By the time this runs, bind has already confirmed
   * that each argument is non-null.
   */
  private FManholeListEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView antiCl, @NonNull Guideline borderLeft,
      @NonNull Guideline borderRight, @NonNull Barrier bottomBarrier,
      @NonNull TextView grout, @NonNull ImageView image1, @NonNull ImageView image2,
      @NonNull ImageView image3, @NonNull ImageView imageBack, @NonNull TextView info,
      @NonNull TextView liftMin, @NonNull TextView location,
      @NonNull TextView methodMeasure, @NonNull TextView ring1, @NonNull TextView ring2,
      @NonNull Guideline textBorderRight) {
    this.rootView = rootView;
    this.antiCl = antiCl;
    this.borderLeft = borderLeft;
    this.borderRight = borderRight;
    this.bottomBarrier = bottomBarrier;
    this.grout = grout;
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.imageBack = imageBack;
    this.info = info;
    this.liftMin = liftMin;
    this.location = location;
    this.methodMeasure = methodMeasure;
    this.ring1 = ring1;
    this.ring2 = ring2;
    this.textBorderRight = textBorderRight;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root on every call. The fields above all point into this one view tree.
    return rootView;
  }

  @NonNull
  public static FManholeListEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes have nothing to resolve against, and the view
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FManholeListEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The parent, when given, only supplies layout params, and
    // attaching is done by addView below. Passing attachToParent as true therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.f_manhole_list_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so the id checks apply whether the view was inflated or handed
    // in.
    return bind(root);
  }

  @NonNull
  public static FManholeListEntryBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order, and id is set before each one. For example, if antiCl and
      // borderLeft are found but borderRight is not, the block is left with id still set to
      // borderRight's id, and only that name is reported.
      id = R.id.antiCl;
      TextView antiCl = ViewBindings.findChildViewById(rootView, id);
      if (antiCl == null) {
        break missingId;
      }

      id = R.id.borderLeft;
      Guideline borderLeft = ViewBindings.findChildViewById(rootView, id);
      if (borderLeft == null) {
        break missingId;
      }

      id = R.id.borderRight;
      Guideline borderRight = ViewBindings.findChildViewById(rootView, id);
      if (borderRight == null) {
        break missingId;
      }

      id = R.id.bottomBarrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.grout;
      TextView grout = ViewBindings.findChildViewById(rootView, id);
      if (grout == null) {
        break missingId;
      }

      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.image2;
      ImageView image2 = ViewBindings.findChildViewById(rootView, id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.image3;
      ImageView image3 = ViewBindings.findChildViewById(rootView, id);
      if (image3 == null) {
        break missingId;
      }

      id = R.id.imageBack;
      ImageView imageBack = ViewBindings.findChildViewById(rootView, id);
      if (imageBack == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.liftMin;
      TextView liftMin = ViewBindings.findChildViewById(rootView, id);
      if (liftMin == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.methodMeasure;
      TextView methodMeasure = ViewBindings.findChildViewById(rootView, id);
      if (methodMeasure == null) {
        break missingId;
      }

      id = R.id.ring1;
      TextView ring1 = ViewBindings.findChildViewById(rootView, id);
      if (ring1 == null) {
        break missingId;
      }

      id = R.id.ring2;
      TextView ring2 = ViewBindings.findChildViewById(rootView, id);
      if (ring2 == null) {
        break missingId;
      }

      id = R.id.textBorderRight;
      Guideline textBorderRight = ViewBindings.findChildViewById(rootView, id);
      if (textBorderRight == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups returned non-null. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new FManholeListEntryBinding((ConstraintLayout) rootView, antiCl, borderLeft,
          borderRight, bottomBarrier, grout, image1, image2, image3, imageBack, info, liftMin,
          location, methodMeasure, ring1, ring2, textBorderRight);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // reads as a resource name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
