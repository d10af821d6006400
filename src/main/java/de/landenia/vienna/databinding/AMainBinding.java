package de.landenia.vienna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import de.landenia.vienna.R;

/**
 * Holds the views of the a_main layout, whose root is a DrawerLayout. The sidebar field is a
 * nested binding that wraps the layout included at the bottom of the navigation drawer.
 */
public final class AMainBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final FrameLayout content;

    @NonNull
    public final CoordinatorLayout coordinator;

    /**
     * The same object as rootView, also returned by getRoot(), and exposed here under the layout's
     * id.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final NavigationView navView;

    @NonNull
    public final SwipeRefreshLayout pullToRefresh;

    /**
     * A nested binding, so the sidebar's own views are reached as sidebar.btnSyncNow and so on,
     * not as fields of this class.
     */
    @NonNull
    public final AMainSidebarBinding sidebar;

    @NonNull
    public final ProgressBar syncProgress;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView toolbarTitle;

    @NonNull
    public final ImageView workTimeLamp;

    /**
     * Private so every instance comes from bind(), where each argument has already been checked
     * for null.
     */
    private AMainBinding(@NonNull DrawerLayout rootView, @NonNull FrameLayout content,
            @NonNull CoordinatorLayout coordinator, @NonNull DrawerLayout drawerLayout,
            @NonNull NavigationView navView, @NonNull SwipeRefreshLayout pullToRefresh,
            @NonNull AMainSidebarBinding sidebar, @NonNull ProgressBar syncProgress, @NonNull Toolbar toolbar,
            @NonNull TextView toolbarTitle, @NonNull ImageView workTimeLamp) {
        this.rootView = rootView;
        this.content = content;
        this.coordinator = coordinator;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
        this.pullToRefresh = pullToRefresh;
        this.sidebar = sidebar;
        this.syncProgress = syncProgress;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
        this.workTimeLamp = workTimeLamp;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root gets no parent-specific layout params and stays detached.
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent supplies the layout params; attaching is done by addView. If
     * attachToParent is true, parent must be non-null.
     */
    @NonNull
    public static AMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.a_main, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent, this line throws a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves all required views in the order written here, and the first one that is missing is
     * the one reported. rootView must be a DrawerLayout, or the cast to it throws.
     */
    @NonNull
    public static AMainBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so after a break it identifies the view that failed.
        int id;
        // A break from any failed check skips the constructor and lands on the throw below.
        missingId: {
            // Lookups run in this order, and the first missing view ends the search. A missing
            // sidebar child therefore throws from the sidebar's bind() before the views after it
            // here are checked.
            id = R.id.content;
            FrameLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.coordinator;
            CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
            if (coordinator == null) {
                break missingId;
            }

            // drawerLayout is the root itself rather than a child, so it needs no lookup and
            // cannot be missing.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.navView;
            NavigationView navView = ViewBindings.findChildViewById(rootView, id);
            if (navView == null) {
                break missingId;
            }

            id = R.id.pullToRefresh;
            SwipeRefreshLayout pullToRefresh = ViewBindings.findChildViewById(rootView, id);
            if (pullToRefresh == null) {
                break missingId;
            }

            id = R.id.sidebar;
            // Found as a plain View because it is the root of the included a_main_sidebar layout,
            // which carries the include's id; it is wrapped in its own binding next.
            View sidebar = ViewBindings.findChildViewById(rootView, id);
            if (sidebar == null) {
                break missingId;
            }
            // The sidebar's bind() throws its own NullPointerException if one of its views is
            // missing, and a ClassCastException if the included root is not a ConstraintLayout.
            AMainSidebarBinding binding_sidebar = AMainSidebarBinding.bind(sidebar);

            // Reached only after the sidebar binding succeeded, so a broken sidebar hides a
            // missing syncProgress.
            id = R.id.syncProgress;
            ProgressBar syncProgress = ViewBindings.findChildViewById(rootView, id);
            if (syncProgress == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbarTitle;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            id = R.id.workTimeLamp;
            ImageView workTimeLamp = ViewBindings.findChildViewById(rootView, id);
            if (workTimeLamp == null) {
                break missingId;
            }

            // Reached only if all the lookups above succeeded. The sidebar binding is passed in
            // place of its raw view.
            return new AMainBinding((DrawerLayout) rootView, content, coordinator, drawerLayout, navView,
                    pullToRefresh, binding_sidebar, syncProgress, toolbar, toolbarTitle, workTimeLamp);
        }
        // The message names the missing view. If the id itself is unknown to these resources,
        // getResourceName throws instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown from inside the outer bind(), so inflate(), too, fails for any layout missing one
        // of these views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
