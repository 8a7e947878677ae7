package ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Voucher;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.download.AppSettings;
import app.ui.binding.ImageOverlayBinding;

import base.BaseViewHolder;

public class ImageRatioHolder extends BaseViewHolder implements View.OnClickListener {

  private ImageClickListener listener;
  private Voucher voucher;

  public interface ImageClickListener {

    void onItemClick(Voucher voucher);
  }

  private ImageRatioHolder(ImageOverlayBinding binding) {
    super(binding);
    binding.overlay.setOnClickListener(this);
  }

  public static ImageRatioHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new ImageRatioHolder(ImageOverlayBinding.inflate(inflater, parent, false));
  }

  public void bindItem(Voucher voucher) {
    this.voucher = voucher;
    // The image height is screen width * rank / score. For example, 1080 * 2 / 3 = 720. A score of
    // 0 throws ArithmeticException.
    int width = ScreenUtils.getScreenWidth(getContext());
    ((ImageOverlayBinding) binding).image.getLayoutParams().height = width * voucher.getRank() / voucher.getScore();
    // The image is requested from getKind(), not from a URL field.
    ImageCache.request(voucher.getKind()).into(((ImageOverlayBinding) binding).image);
    ((ImageOverlayBinding) binding).overlay.setContentDescription(voucher.getLabel());
  }

  public ImageRatioHolder setListener(ImageClickListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void onClick(View view) {
    // With no listener set, a click opens the voucher's note as a URL instead.
    if (listener != null) {
      listener.onItemClick(voucher);
    } else {
      AppSettings.openUrl(voucher.getNote(), getContext());
    }
  }
}
