/*
 * Binds activity_main by finding two child views, the content container and the drawer panel, and
 * binding each one through its own binding class. The constructor copies the content binding's
 * views into flat fields and keeps no reference to that binding, while the drawer panel's binding
 * is held whole as includedLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.reflex.R;
import cz.dornetix.ui.HackViewPager;

/**
 * The main screen: a DrawerLayout holding the content (MainScreenBinding) and the drawer
 * (NavigationDrawerBinding, as includedLayout). The content's views are exposed under the names
 * the screen uses.
 */
public final class DrawerBinding implements ViewBinding {
  private final DrawerLayout rootView;

  public final DrawerLayout drawer;

  public final NavigationDrawerBinding includedLayout;

  public final HackViewPager pager;

  public final TabLayout tabLayout;

  public final MaterialToolbar toolbar;

  public final ProgressBar progressBar;

  public final TextView iconText;

  public final FrameLayout contentCoordinator;

  private DrawerBinding(DrawerLayout rootView, MainScreenBinding content,
      NavigationDrawerBinding includedLayout) {
    this.rootView = rootView;
    // drawer is the same object as rootView, so getRoot() and drawer return one DrawerLayout.
    this.drawer = rootView;
    this.includedLayout = includedLayout;
    this.pager = content.viewPager;
    this.tabLayout = content.tabLayout;
    this.toolbar = content.toolbar;
    this.progressBar = content.progressIndicator;
    this.iconText = content.iconText;
    // This is the root of the content binding, separate from the DrawerLayout root of this
    // binding.
    this.contentCoordinator = content.getRoot();
  }

  @Override
  public DrawerLayout getRoot() {
    return rootView;
  }

  public static DrawerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DrawerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Nested checks replace the labeled block. id changes to includedLayout only after container is
   * found, so the message names container when it is missing and includedLayout otherwise.
   */
  public static DrawerBinding bind(View rootView) {
    int id = R.id.container;
    View content = ViewBindings.findChildViewById(rootView, id);
    if (content != null) {
      id = R.id.includedLayout;
      View drawerContent = ViewBindings.findChildViewById(rootView, id);
      if (drawerContent != null) {
        // The arguments are evaluated left to right: the content is bound, and any of its missing
        // views reported, before the drawer panel. Failures inside either bind are thrown from
        // that call and never reach the message below.
        return new DrawerBinding((DrawerLayout) rootView, MainScreenBinding.bind(content),
            NavigationDrawerBinding.bind(drawerContent));
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
