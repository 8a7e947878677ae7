/*
 * Collects the six views of layout recycler_screen under a CoordinatorLayout root: app bar,
 * toolbar, two text views, a list and a circular progress indicator. Both inflate overloads end in
 * bind, so the same id checks run whether the tree was just inflated or came from elsewhere. bind
 * looks the views up in a fixed order and stops at the first one that is absent. An instance
 * exists only when all six are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * List screen with a toolbar (title and subtitle), a list, an empty text (titleView) and a progress indicator.
 */
public final class RecyclerScreenBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  public final AppBarLayout appBar;

  public final MaterialToolbar toolbar;

  public final TextView titleView;

  public final TextView subtitleView;

  public final RecyclerView recyclerView;

  public final CircularProgressIndicator progressIndicator;

  private RecyclerScreenBinding(CoordinatorLayout rootView, AppBarLayout appBar, MaterialToolbar toolbar, TextView titleView, TextView subtitleView, RecyclerView recyclerView, CircularProgressIndicator progressIndicator) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.toolbar = toolbar;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.recyclerView = recyclerView;
    this.progressIndicator = progressIndicator;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static RecyclerScreenBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static RecyclerScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attaching; the view is added to parent afterwards.
    // Passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.recycler_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static RecyclerScreenBinding bind(View rootView) {
    int id;
    // In this labelled block, any failed lookup breaks out past the return to the error path, with
    // id still holding the missing id. With appBar and toolbar found but titleView absent, the
    // message names titleView and the last three views are never searched.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }
      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }
      // The cast assumes the layout's root is a CoordinatorLayout; a root of another type throws
      // ClassCastException even though all lookups succeeded.
      return new RecyclerScreenBinding((CoordinatorLayout) rootView, appBar, toolbar, titleView, subtitleView, recyclerView, progressIndicator);
    }
    // getResourceName turns the numeric id into its readable package:type/entry form for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
