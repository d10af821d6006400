/*
 * Wraps the f_phones layout, whose root is itself a RecyclerView. bind exposes that root twice:
 * once through getRoot and once as the public phones field, so both refer to the same object. No
 * child lookup takes place.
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

public final class FPhonesBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView phones;

  /**
   * rootView and phones receive the same object from bind.
   */
  private FPhonesBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView phones) {
    this.rootView = rootView;
    this.phones = phones;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FPhonesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FPhonesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only lends layout params. A true attachToParent needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.f_phones, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FPhonesBinding bind(@NonNull View rootView) {
    // Turns a null root into an immediate NullPointerException named rootView, instead of a
    // failure at a later use.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast rather than searched, because the layout's root view is the RecyclerView
    // itself. A root of another type throws ClassCastException.
    RecyclerView phones = (RecyclerView) rootView;

    return new FPhonesBinding((RecyclerView) rootView, phones);
  }
}
