/*
 * Shows an Article card sized to a width the caller supplies, with title, category, exclusive
 * badge, image and an optional highlighted background. The constructor sets the card height from
 * that width. measureHeight reports the whole item's height for a given width. Clicks go to an
 * ItemClickListener with the bound article and the icon view.
 */
package ui.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Article;
import cz.dornetix.reflex.R;
import app.cnc.ImageCache;
import app.ui.binding.CardItemBinding;

import views.ItemClickListener;

import base.BaseViewHolder;

public class WideCardHolder extends BaseViewHolder {

  private ItemClickListener listener;
  private Article item;

  private WideCardHolder(CardItemBinding binding, int parentWidth) {
    super(binding);
    // Measured before any bind, so the card width comes from the layout alone; a height spec of 0
    // is UNSPECIFIED.
    itemView.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), 0);
    int width = binding.card.getMeasuredWidth();
    // Ratio 280:170, wider than the 270:170 of the other cards; e.g. 840 px gives 840 * 170 / 280
    // = 510.
    binding.card.getLayoutParams().height = width * 170 / 280;
    itemView.setOnClickListener(view -> onCardClicked(binding, view));
  }

  public static WideCardHolder create(LayoutInflater inflater, ViewGroup parent, int parentWidth) {
    return new WideCardHolder(CardItemBinding.inflate(inflater, parent, false), parentWidth);
  }

  private void onCardClicked(CardItemBinding binding, View view) {
    if (listener != null) {
      listener.onItemClick(item, binding.icon);
    }
  }

  /**
   * Re-measures the whole item, text included, at the given width; the result reflects whatever
   * content is currently bound.
   */
  public int measureHeight(int parentWidth) {
    itemView.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), 0);
    return itemView.getMeasuredHeight();
  }

  public void bindItem(Article item, boolean highlight) {
    this.item = item;
    ((CardItemBinding) binding).label.setText(item.getTitle());
    ((CardItemBinding) binding).title.setText(item.getCategory());
    ((CardItemBinding) binding).title.setVisibility(TextUtils.isEmpty(item.getCategory())
        ? View.GONE
        : View.VISIBLE);
    ((CardItemBinding) binding).section.getRoot().setVisibility(item.isExclusive()
        ? View.VISIBLE
        : View.GONE);
    // Resets to transparent when not highlighted, so a reused holder does not keep an earlier
    // highlight.
    itemView.setBackgroundResource(highlight
        ? R.color.colorSelectedBackground
        : android.R.color.transparent);
    ImageCache.request(item.getImageUrl()).into(((CardItemBinding) binding).icon);
    itemView.setContentDescription(item.getLabel());
  }

  public WideCardHolder setListener(ItemClickListener listener) {
    this.listener = listener;
    return this;
  }
}
