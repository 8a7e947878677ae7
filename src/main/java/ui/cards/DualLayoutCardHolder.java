/*
 * Shows an Article in one of two layouts. With an image URL it uses the left panel with title,
 * category, an exclusive header badge and the loaded image; without one it uses the text-only
 * right panel with a footer badge. The card height is fixed once in the constructor from a
 * measured width. Clicks on the container go to an ItemClickListener with the bound article and
 * the icon view.
 */
package ui.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Article;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.ui.binding.ExpandableItemBinding;

import views.ItemClickListener;

import base.BaseViewHolder;

public class DualLayoutCardHolder extends BaseViewHolder {

  public final View container;
  private ItemClickListener listener;
  private Article item;

  private DualLayoutCardHolder(ExpandableItemBinding binding) {
    super(binding);
    container = binding.container;
    // Measures at the display width exactly, with a height spec of 0 meaning UNSPECIFIED, so the
    // card's width is known before any layout pass.
    itemView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getDisplayWidth(getContext()), View.MeasureSpec.EXACTLY), 0);
    int width = binding.card.getMeasuredWidth();
    // Aspect 270:170; e.g. a measured width of 1080 gives 1080 * 170 / 270 = 680 px, rounded down
    // by integer division.
    binding.card.getLayoutParams().height = width * 170 / 270;
    container.setOnClickListener(view -> onCardClicked(binding, view));
  }

  public static DualLayoutCardHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new DualLayoutCardHolder(ExpandableItemBinding.inflate(inflater, parent, false));
  }

  /**
   * Same as create but inflates the stub view at once; a stub can be inflated only once, so this
   * holder must not inflate it again.
   */
  public static DualLayoutCardHolder createWithStub(LayoutInflater inflater, ViewGroup parent) {
    DualLayoutCardHolder holder = create(inflater, parent);
    ((ExpandableItemBinding) holder.binding).stub.inflate();
    return holder;
  }

  private void onCardClicked(ExpandableItemBinding binding, View view) {
    if (listener != null) {
      listener.onItemClick(item, binding.icon);
    }
  }

  public void bindItem(Article item) {
    this.item = item;
    // A null or empty image URL selects the text-only layout, and the icon bitmap is cleared so a
    // reused holder drops its previous image.
    if (TextUtils.isEmpty(item.getImageUrl())) {
      ((ExpandableItemBinding) binding).leftPanel.setVisibility(View.GONE);
      ((ExpandableItemBinding) binding).rightPanel.setVisibility(View.VISIBLE);
      ((ExpandableItemBinding) binding).value.setText(item.getTitle());
      ((ExpandableItemBinding) binding).footerSection.getRoot().setVisibility(item.isExclusive()
          ? View.VISIBLE
          : View.GONE);
      if (TextUtils.isEmpty(item.getCategory())) {
        ((ExpandableItemBinding) binding).subtitle.setVisibility(View.GONE);
      } else {
        ((ExpandableItemBinding) binding).subtitle.setVisibility(View.VISIBLE);
        ((ExpandableItemBinding) binding).subtitle.setText(item.getCategory());
      }
      ((ExpandableItemBinding) binding).icon.setImageBitmap(null);
    } else {
      ((ExpandableItemBinding) binding).leftPanel.setVisibility(View.VISIBLE);
      ((ExpandableItemBinding) binding).rightPanel.setVisibility(View.GONE);
      ((ExpandableItemBinding) binding).label.setText(item.getTitle());
      ((ExpandableItemBinding) binding).headerSection.getRoot().setVisibility(item.isExclusive()
          ? View.VISIBLE
          : View.GONE);
      // Category text goes into title here and into subtitle in the text-only layout; each is
      // hidden when the category is empty.
      if (TextUtils.isEmpty(item.getCategory())) {
        ((ExpandableItemBinding) binding).title.setVisibility(View.GONE);
      } else {
        ((ExpandableItemBinding) binding).title.setVisibility(View.VISIBLE);
        ((ExpandableItemBinding) binding).title.setText(item.getCategory());
      }
      ImageCache.request(item.getImageUrl()).into(((ExpandableItemBinding) binding).icon);
    }
    itemView.setContentDescription(item.getLabel());
  }

  public DualLayoutCardHolder setListener(ItemClickListener listener) {
    this.listener = listener;
    return this;
  }
}
