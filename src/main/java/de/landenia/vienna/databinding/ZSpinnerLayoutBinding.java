/*
 * Wraps the z_spinner_layout layout, whose root is a single TextView. bind returns that root both
 * through getRoot and as the public text1 field, so the two are the same object. Both inflate
 * overloads inflate the layout and then delegate to bind.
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

public final class ZSpinnerLayoutBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ZSpinnerLayoutBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ZSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. attachToParent true requires a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.z_spinner_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZSpinnerLayoutBinding bind(@NonNull View rootView) {
    // Makes a null root fail here with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast rather than searched, since the layout's root view is the TextView itself.
    // Any other type throws ClassCastException.
    TextView text1 = (TextView) rootView;

    return new ZSpinnerLayoutBinding((TextView) rootView, text1);
  }
}
