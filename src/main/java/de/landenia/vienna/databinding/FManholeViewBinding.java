/*
 * Binds the views of the f_manhole_view layout to typed final fields. Both inflate overloads
 * inflate the layout and pass the root to bind, which can also be used on an existing root. bind
 * finds the seventeen required children by id in field order, then builds the instance through the
 * private constructor. A missing child aborts with a NullPointerException naming the first id that
 * was not found, so a partially filled instance never exists.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.landenia.vienna.R;

public final class FManholeViewBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline borderLeft;

  @NonNull
  public final TextView district;

  /**
   * img1 to img6 are bound as TextView, so the layout must declare TextViews, or subclasses of
   * TextView, under these ids.
   */
  @NonNull
  public final TextView img1;

  @NonNull
  public final TextView img2;

  @NonNull
  public final TextView img3;

  @NonNull
  public final TextView img4;

  @NonNull
  public final TextView img5;

  @NonNull
  public final TextView img6;

  @NonNull
  public final Barrier imgBarrier1;

  @NonNull
  public final Barrier imgBarrier2;

  /**
   * imgDiv1, imgDiv2 and topDivider are typed as plain View, so any view class under these ids
   * satisfies the lookup.
   */
  @NonNull
  public final View imgDiv1;

  @NonNull
  public final View imgDiv2;

  @NonNull
  public final ImageView maplink;

  /**
   * Bound from the id schacht_info_daten rather than an id matching the field name. Renaming the
   * id in the layout means changing the lookup in bind.
   */
  @NonNull
  public final FrameLayout schachtInfoDaten;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView street;

  @NonNull
  public final View topDivider;

  /**
   * Private, so instances come only from bind, after each child has been checked for null.
   */
  private FManholeViewBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline borderLeft,
      @NonNull TextView district, @NonNull TextView img1, @NonNull TextView img2,
      @NonNull TextView img3, @NonNull TextView img4, @NonNull TextView img5,
      @NonNull TextView img6, @NonNull Barrier imgBarrier1, @NonNull Barrier imgBarrier2,
      @NonNull View imgDiv1, @NonNull View imgDiv2, @NonNull ImageView maplink,
      @NonNull FrameLayout schachtInfoDaten, @NonNull ScrollView scrollView,
      @NonNull TextView street, @NonNull View topDivider) {
    this.rootView = rootView;
    this.borderLeft = borderLeft;
    this.district = district;
    this.img1 = img1;
    this.img2 = img2;
    this.img3 = img3;
    this.img4 = img4;
    this.img5 = img5;
    this.img6 = img6;
    this.imgBarrier1 = imgBarrier1;
    this.imgBarrier2 = imgBarrier2;
    this.imgDiv1 = imgDiv1;
    this.imgDiv2 = imgDiv2;
    this.maplink = maplink;
    this.schachtInfoDaten = schachtInfoDaten;
    this.scrollView = scrollView;
    this.street = street;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FManholeViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FManholeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, is used only for layout params. attachToParent true calls addView on
    // it and so requires a non-null parent.
    View root = inflater.inflate(R.layout.f_manhole_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Shared end of both inflate paths, so inflated and supplied roots get the same checks.
    return bind(root);
  }

  @NonNull
  public static FManholeViewBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups follow field order. For example, if borderLeft, district and img1 through img5 are
      // found but img6 is not, id still holds img6's id when the block is left, and that name goes
      // into the message.
      id = R.id.borderLeft;
      Guideline borderLeft = ViewBindings.findChildViewById(rootView, id);
      if (borderLeft == null) {
        break missingId;
      }

      id = R.id.district;
      TextView district = ViewBindings.findChildViewById(rootView, id);
      if (district == null) {
        break missingId;
      }

      id = R.id.img1;
      TextView img1 = ViewBindings.findChildViewById(rootView, id);
      if (img1 == null) {
        break missingId;
      }

      id = R.id.img2;
      TextView img2 = ViewBindings.findChildViewById(rootView, id);
      if (img2 == null) {
        break missingId;
      }

      id = R.id.img3;
      TextView img3 = ViewBindings.findChildViewById(rootView, id);
      if (img3 == null) {
        break missingId;
      }

      id = R.id.img4;
      TextView img4 = ViewBindings.findChildViewById(rootView, id);
      if (img4 == null) {
        break missingId;
      }

      id = R.id.img5;
      TextView img5 = ViewBindings.findChildViewById(rootView, id);
      if (img5 == null) {
        break missingId;
      }

      id = R.id.img6;
      TextView img6 = ViewBindings.findChildViewById(rootView, id);
      if (img6 == null) {
        break missingId;
      }

      id = R.id.imgBarrier1;
      Barrier imgBarrier1 = ViewBindings.findChildViewById(rootView, id);
      if (imgBarrier1 == null) {
        break missingId;
      }

      id = R.id.imgBarrier2;
      Barrier imgBarrier2 = ViewBindings.findChildViewById(rootView, id);
      if (imgBarrier2 == null) {
        break missingId;
      }

      id = R.id.imgDiv1;
      View imgDiv1 = ViewBindings.findChildViewById(rootView, id);
      if (imgDiv1 == null) {
        break missingId;
      }

      id = R.id.imgDiv2;
      View imgDiv2 = ViewBindings.findChildViewById(rootView, id);
      if (imgDiv2 == null) {
        break missingId;
      }

      id = R.id.maplink;
      ImageView maplink = ViewBindings.findChildViewById(rootView, id);
      if (maplink == null) {
        break missingId;
      }

      // The id here uses underscores while the local variable and field use camel case. This is
      // the one lookup in this file whose id and field names differ.
      id = R.id.schacht_info_daten;
      FrameLayout schachtInfoDaten = ViewBindings.findChildViewById(rootView, id);
      if (schachtInfoDaten == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.street;
      TextView street = ViewBindings.findChildViewById(rootView, id);
      if (street == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded. The cast throws ClassCastException if
      // the root is not a ConstraintLayout.
      return new FManholeViewBinding((ConstraintLayout) rootView, borderLeft, district, img1, img2,
          img3, img4, img5, img6, imgBarrier1, imgBarrier2, imgDiv1, imgDiv2, maplink,
          schachtInfoDaten, scrollView, street, topDivider);
    }
    // Converts the numeric id of the first missing view into its full resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
