/*
 * Binds the three children of the f_phones_entry layout: icon, name and number. Both inflate
 * overloads inflate the layout and pass the root to bind. bind looks up each child by id and
 * builds the instance only when all three exist. Otherwise it throws a NullPointerException naming
 * the first missing id.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.landenia.vienna.R;

public final class FPhonesEntryBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView number;

  private FPhonesEntryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icon,
      @NonNull TextView name, @NonNull TextView number) {
    this.rootView = rootView;
    this.icon = icon;
    this.name = name;
    this.number = number;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FPhonesEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FPhonesEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params only. addView attaches the view and requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.f_phones_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FPhonesEntryBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups go icon, then name, then number. For example, if icon and name are found but
      // number is missing, id is left at number's id, and that name appears in the message.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      // Reached only after all three lookups returned non-null. The cast throws ClassCastException
      // for a root that is not a ConstraintLayout.
      return new FPhonesEntryBinding((ConstraintLayout) rootView, icon, name, number);
    }
    // getResourceName supplies the readable name of the missing id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
