package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.navigation.NavigationView;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class NavigationDrawerBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout contentFrame;

  public final LinearLayout drawerContent;

  public final NavigationView navigationView;

  public final NestedScrollView navigationViewScroll;

  public final TextView textView;

  public final TextView textView3;

  public final TextView textView4;

  private NavigationDrawerBinding(FrameLayout rootView, FrameLayout contentFrame,
      LinearLayout drawerContent, NavigationView navigationView,
      NestedScrollView navigationViewScroll, TextView textView,
      TextView textView3, TextView textView4) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.drawerContent = drawerContent;
    this.navigationView = navigationView;
    this.navigationViewScroll = navigationViewScroll;
    this.textView = textView;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * There is no inflate here, so callers must inflate the layout themselves and pass in a root
   * that is a FrameLayout. The cast is unchecked.
   */
  public static NavigationDrawerBinding bind(View rootView) {
    int id;
    missingId: {
      // contentFrame is the root view cast again, not a separate child. rootView and contentFrame
      // therefore refer to the same FrameLayout.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.drawerContent;
      LinearLayout drawerContent = ViewBindings.findChildViewById(rootView, id);
      if (drawerContent == null) {
        break missingId;
      }

      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.navigationViewScroll;
      NestedScrollView navigationViewScroll = ViewBindings.findChildViewById(rootView, id);
      if (navigationViewScroll == null) {
        break missingId;
      }

      // textView, textView3 and textView4 are the footer links: terms, privacy, paid-content terms.
      id = R.id.termsButton;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.privacyButton;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.paidContentTermsButton;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      return new NavigationDrawerBinding((FrameLayout) rootView, contentFrame, drawerContent,
          navigationView, navigationViewScroll, textView, textView3, textView4);
    }
    // Reached only through a break, which names the first required child that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
