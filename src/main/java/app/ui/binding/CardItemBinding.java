/*
 * Wraps item_card. It resolves the card frame, icon, title and label directly, and the section as
 * a nested TextItemBinding over an included layout. bind checks each view in order and throws
 * naming the first one missing, so a returned binding always has every field set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Large article card: image, exclusive badge, category and title.
 */
public final class CardItemBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout card;

  public final ImageView icon;

  public final TextItemBinding section;

  public final TextView title;

  public final TextView label;

  private CardItemBinding(LinearLayout rootView, FrameLayout card, ImageView icon, TextItemBinding section, TextView title, TextView label) {
    this.rootView = rootView;
    this.card = card;
    this.icon = icon;
    this.section = section;
    this.title = title;
    this.label = label;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static CardItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached; when attachToParent is true it is added with addView, so
   * parent must then be non-null.
   */
  public static CardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CardItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.card;
      FrameLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }
      // The section is first found as a plain view, then handed to TextItemBinding.bind, which
      // checks that included layout's own children. A failure there is thrown from that call,
      // before title and label are looked up.
      id = R.id.section;
      View sectionView = ViewBindings.findChildViewById(rootView, id);
      if (sectionView == null) {
        break missingId;
      }
      TextItemBinding section = TextItemBinding.bind(sectionView);
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }
      // The cast assumes the layout's root is a LinearLayout; another root type fails with a
      // ClassCastException, not the missing-view message.
      return new CardItemBinding((LinearLayout) rootView, card, icon, section, title, label);
    }
    // Reached only through a break, so id names the lookup that came back empty, turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
