/*
 * Shows a Banner image scaled to the screen width at the banner's own aspect ratio, under a
 * clickable overlay. The holder acts as the overlay's click handler itself, and setListener
 * decides where clicks go.
 */
package ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Banner;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.download.AppSettings;
import app.ui.binding.ImageOverlayBinding;

import base.BaseViewHolder;

public class ImageRatioHolder extends BaseViewHolder implements View.OnClickListener {

  private ImageClickListener listener;
  private Banner banner;

  public interface ImageClickListener {

    void onItemClick(Banner banner);
  }

  private ImageRatioHolder(ImageOverlayBinding binding) {
    super(binding);
    binding.overlay.setOnClickListener(this);
  }

  public static ImageRatioHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new ImageRatioHolder(ImageOverlayBinding.inflate(inflater, parent, false));
  }

  public void bindItem(Banner banner) {
    this.banner = banner;
    // The image height is screen width * height / width. For example, 1080 * 2 / 3 = 720. A width of
    // 0 throws ArithmeticException.
    int width = ScreenUtils.getScreenWidth(getContext());
    ((ImageOverlayBinding) binding).image.getLayoutParams().height = width * banner.getHeight() / banner.getWidth();
    // The image is requested only after its height is set, so it loads into the final size.
    ImageCache.request(banner.getImageUrl()).into(((ImageOverlayBinding) binding).image);
    ((ImageOverlayBinding) binding).overlay.setContentDescription(banner.getLabel());
  }

  public ImageRatioHolder setListener(ImageClickListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void onClick(View view) {
    // With no listener set, a click opens the banner's note as a URL instead.
    if (listener != null) {
      listener.onItemClick(banner);
    } else {
      AppSettings.openUrl(banner.getNote(), getContext());
    }
  }
}
