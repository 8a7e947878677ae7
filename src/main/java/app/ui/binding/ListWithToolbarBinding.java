/*
 * Binds a screen whose FrameLayout root holds an app bar with a toolbar, a coordinator, a
 * swipe-to-refresh list, a text view and an included error-state view. The one-argument inflate
 * delegates to the three-argument one, which ends in bind, so every path runs the same ordered
 * lookups. The root is exposed twice, through getRoot and as contentFrame, and both refer to the
 * same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListWithToolbarBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout contentFrame;

  public final AppBarLayout appBar;

  public final CoordinatorLayout coordinator;

  public final ErrorStateBinding errorState;

  public final RecyclerView itemsRecycler;

  public final SwipeRefreshLayout swipeRefreshLayout;

  public final TextView iconText;

  public final MaterialToolbar toolbar;

  private ListWithToolbarBinding(FrameLayout rootView, FrameLayout contentFrame,
      AppBarLayout appBar, CoordinatorLayout coordinator,
      ErrorStateBinding errorState, RecyclerView itemsRecycler,
      SwipeRefreshLayout swipeRefreshLayout, TextView iconText,
      MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.appBar = appBar;
    this.coordinator = coordinator;
    this.errorState = errorState;
    this.itemsRecycler = itemsRecycler;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.iconText = iconText;
    this.toolbar = toolbar;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent with attachToParent false means the inflated root gets no layout
   * parameters from a parent and is never added to one. The caller must attach getRoot itself.
   */
  public static ListWithToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ListWithToolbarBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps the root in hand for bind,
    // whatever attachToParent is. With a null parent, attachToParent must be false or addView
    // throws.
    View root = inflater.inflate(R.layout.list_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListWithToolbarBinding bind(View rootView) {
    int id;
    missingId: {
      // contentFrame is rootView cast, taken before any lookup, so a root that is not a
      // FrameLayout fails with ClassCastException before any ID is checked.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.errorState;
      View errorStateView = ViewBindings.findChildViewById(rootView, id);
      if (errorStateView == null) {
        break missingId;
      }
      // The nested bind runs immediately and can throw from inside ErrorStateBinding, naming an ID
      // from the error-state layout.
      ErrorStateBinding errorState = ErrorStateBinding.bind(errorStateView);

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

      // iconText is looked up under R.id.textView, whereas MainScreenBinding uses R.id.iconText
      // for its field of the same name, so this layout's text view must carry the textView ID.
      id = R.id.textView;
      TextView iconText = ViewBindings.findChildViewById(rootView, id);
      if (iconText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ListWithToolbarBinding((FrameLayout) rootView, contentFrame, appBar, coordinator,
          errorState, itemsRecycler, swipeRefreshLayout, iconText, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
