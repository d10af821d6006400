package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.landenia.vienna.R;

/**
 * Binds layout f_contract_list_entry: two text views under a vertical LinearLayout root.
 */
public final class FContractListEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both text views must be descendants of the root, or bind() throws.
   */
  @NonNull
  public final TextView info;

  @NonNull
  public final TextView title;

  private FContractListEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView info,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.info = info;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout itself, typed so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FContractListEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no parent-specific layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FContractListEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; the parent only provides layout params unless attachToParent
    // adds the root by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.f_contract_list_entry, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FContractListEntryBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // A missing view breaks out with id set to that view; info is checked first, then title, and
    // only the first missing one is reported.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException.
      return new FContractListEntryBinding((LinearLayout) rootView, info, title);
    }
    // Turns the id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a missing title gives a message ending in the resource name of the title id, as
    // in "...:id/title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
