/*
 * Wraps the f_manhole_list_header layout, whose root is a single TextView with no children to look
 * up. Both inflate overloads inflate the layout and pass the root to bind, which checks it and
 * casts it.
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

public final class FManholeListHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private FManholeListHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FManholeListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FManholeListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens through addView, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.f_manhole_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FManholeListHeaderBinding bind(@NonNull View rootView) {
    // Annotations do not stop a null at runtime. This check makes a null root fail here with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root to be a TextView. Any other view type throws
    // ClassCastException.
    return new FManholeListHeaderBinding((TextView) rootView);
  }
}
