/*
 * Shows an Article as a card with title, category (hidden when empty), an exclusive badge and the
 * image. The card height is fixed in the constructor from the screen width. Clicks anywhere on the
 * item go to an ItemClickListener with the bound article and the icon view.
 */
package ui.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Article;
import cz.dornetix.reflex.R;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.ui.binding.CardItemBinding;

import views.ItemClickListener;

import base.BaseViewHolder;

public class ItemCardHolder extends BaseViewHolder {

  private ItemClickListener listener;
  private Article item;

  private ItemCardHolder(CardItemBinding binding) {
    super(binding);
    // The dimension is truncated to int before doubling, giving one padding for each side.
    int padding = (int) getResources().getDimension(R.dimen.padding_dialog) * 2;
    // Height is (screen width minus padding) * 170 / 270; e.g. 1080 px wide with 48 px of padding
    // gives 1032 * 170 / 270 = 649 after integer division.
    binding.card.getLayoutParams()
        .height = (ScreenUtils.getScreenWidth(getContext()) - padding) * 170 / 270;
    itemView.setOnClickListener(view -> onCardClicked(binding, view));
  }

  public static ItemCardHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new ItemCardHolder(CardItemBinding.inflate(inflater, parent, false));
  }

  private void onCardClicked(CardItemBinding binding, View view) {
    if (listener != null) {
      listener.onItemClick(item, binding.icon);
    }
  }

  public void bindItem(Article item) {
    this.item = item;
    ((CardItemBinding) binding).label.setText(item.getTitle());
    ((CardItemBinding) binding).title.setText(item.getCategory());
    ((CardItemBinding) binding).title.setVisibility(TextUtils.isEmpty(item.getCategory())
        ? View.GONE
        : View.VISIBLE);
    ((CardItemBinding) binding).section.getRoot().setVisibility(item.isExclusive()
        ? View.VISIBLE
        : View.GONE);
    // The image is always requested, with no empty-URL branch unlike DualLayoutCardHolder.
    ImageCache.request(item.getImageUrl()).into(((CardItemBinding) binding).icon);
    itemView.setContentDescription(item.getLabel());
  }

  public ItemCardHolder setListener(ItemClickListener listener) {
    this.listener = listener;
    return this;
  }
}
