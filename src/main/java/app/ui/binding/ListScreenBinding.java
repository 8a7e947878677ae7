/*
 * Binds a list screen rooted at a CoordinatorLayout that holds a RecyclerView, a
 * SwipeRefreshLayout and an included error-state view. bind wraps the error-state view in its own
 * ErrorStateBinding. The nested binding's lookups therefore run between this screen's error-state
 * check and its recycler lookup, and they can throw their own missing-view error.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListScreenBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  public final ErrorStateBinding errorState;

  public final RecyclerView itemsRecycler;

  public final SwipeRefreshLayout swipeRefreshLayout;

  private ListScreenBinding(CoordinatorLayout rootView,
      ErrorStateBinding errorState, RecyclerView itemsRecycler,
      SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.errorState = errorState;
    this.itemsRecycler = itemsRecycler;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflation never attaches directly: parent, when given, only provides layout parameters, and it
   * receives the root through addView only when attachToParent is true.
   */
  public static ListScreenBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListScreenBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.errorState;
      View errorState = ViewBindings.findChildViewById(rootView, id);
      if (errorState == null) {
        break missingId;
      }
      // If a child inside the error-state view is missing, the exception comes from
      // ErrorStateBinding.bind and names an ID from the error-state layout, not one checked in
      // this method.
      ErrorStateBinding binding_errorState = ErrorStateBinding.bind(errorState);

      id = R.id.itemsRecycler;
      RecyclerView itemsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (itemsRecycler == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // The CoordinatorLayout cast comes after all lookups, so missing children are reported
      // before a wrong root type.
      return new ListScreenBinding((CoordinatorLayout) rootView, binding_errorState, itemsRecycler,
          swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
