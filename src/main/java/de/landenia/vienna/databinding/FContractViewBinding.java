/*
 * Binds layout f_contract_view, whose root is a ViewPager, exposing that pager and a TabLayout
 * found beneath it. inflate inflates the layout without attaching, adds it to parent only on
 * request, then calls bind. bind throws NullPointerException naming the id if the TabLayout is
 * absent.
 */
package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.landenia.vienna.R;

public final class FContractViewBinding implements ViewBinding {
    @NonNull
    private final ViewPager rootView;

    @NonNull
    public final TabLayout tabLayout;

    /**
     * Same object as the private root; bind fills it by casting the root, not by lookup.
     */
    @NonNull
    public final ViewPager viewPager;

    private FContractViewBinding(@NonNull ViewPager rootView, @NonNull TabLayout tabLayout,
            @NonNull ViewPager viewPager) {
        this.rootView = rootView;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public ViewPager getRoot() {
        return rootView;
    }

    @NonNull
    public static FContractViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FContractViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false makes the inflater return the pager itself; a true attachToParent
        // needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.f_contract_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FContractViewBinding bind(@NonNull View rootView) {
        // Only descendants of the root are searched, so the TabLayout must sit inside the pager
        // and cannot be the pager itself.
        TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tabLayout);
        if (tabLayout == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tabLayout));
        }

        ViewPager viewPager = (ViewPager) rootView;
        return new FContractViewBinding((ViewPager) rootView, tabLayout, viewPager);
    }
}
