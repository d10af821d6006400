/*
 * Gives typed access to the f_contract_list layout. Both inflate methods create it detached,
 * attach it to the parent only if asked, and pass it to bind, which wraps the root without any id
 * lookup.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.landenia.vienna.R;

/**
 * Binds layout f_contract_list, whose root view is itself the RecyclerView.
 */
public final class FContractListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView list;

  private FContractListBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FContractListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FContractListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the result is the RecyclerView itself rather than
    // parent; the add happens below.
    View root = inflater.inflate(R.layout.f_contract_list, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FContractListBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check the binding would be built with null
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The list field and the root are the same object, so changes through either act on one
    // RecyclerView.
    RecyclerView list = (RecyclerView) rootView;

    // A root that is not a RecyclerView has already failed the cast above with a
    // ClassCastException.
    return new FContractListBinding((RecyclerView) rootView, list);
  }
}
