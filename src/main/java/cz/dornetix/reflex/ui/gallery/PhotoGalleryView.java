/*
 * Shows a compact preview of a photo gallery: up to three thumbnail tiles, a photo count and up to
 * three lock icons. bindViews must run first; it finds the children, tags each tile with its
 * position and routes every click to onClick, which passes the tag to the PhotoSelectedListener.
 * setGalleryState lays out empty tiles from counts alone, while setPhotoGallery fills them from a
 * Gallery. The third tile appears only on screens at least 360 dp wide.
 */
package cz.dornetix.reflex.ui.gallery;

import app.article.Gallery;
import app.article.Picture;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dornetix.reflex.R;

public class PhotoGalleryView extends LinearLayout implements View.OnClickListener {

    public interface PhotoSelectedListener {
        void onPhotoSelected(int position);
    }

    private PhotoSelectedListener listener;

    private View tile0;
    private View tile1;
    private View tile2;
    private ImageView thumbnail0;
    private ImageView thumbnail1;
    private ImageView thumbnail2;
    private ImageView lockIcon1;
    private ImageView lockIcon2;
    private ImageView lockIcon3;

    private TextView countText;
    private TextView countIcon;

    public PhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tile is hidden when the gallery has no item at index. Galleries without a file load
     * thumbnails through ImageCache by picture name; otherwise the bitmap must already be on the
     * Picture, and the tile is hidden when it isn't.
     */
    private void bindTile(final int index, final View tile, final ImageView thumbnail, final Gallery gallery) {
        // locate photo
        Picture photo = gallery.getItem(index);
        // bind thumbnail if present
        if (photo != null) {
            tile.setVisibility(View.VISIBLE);
            if (gallery.getFile() == null) {
                ImageCache
                        .request(photo.getName())
                        .into(thumbnail);
            } else {
                if (photo.getBitmap() != null) {
                    thumbnail.setImageBitmap(photo.getBitmap());
                } else {
                    thumbnail.setImageBitmap(null);
                    tile.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            tile.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Zero or less hides all three icons. Otherwise icon 1 shows only for exactly 1, and icons 2
     * and 3 for values up to 2 and 3; e.g. 2 hides icon 1 and shows icons 2 and 3, and anything
     * above 3 hides all.
     */
    private void setLocks(int locks) {
        if (locks <= 0) {
            lockIcon1.setVisibility(View.GONE);
            lockIcon2.setVisibility(View.GONE);
            lockIcon3.setVisibility(View.GONE);
        } else {
            lockIcon1.setVisibility(locks == 1 ? View.VISIBLE : View.GONE);
            lockIcon2.setVisibility(locks <= 2 ? View.VISIBLE : View.GONE);
            lockIcon3.setVisibility(locks <= 3 ? View.VISIBLE : View.GONE);
        }
    }

    public void bindViews() {
        tile0 = findViewById(R.id.pgTile0);
        tile1 = findViewById(R.id.pgTile1);
        tile2 = findViewById(R.id.pgTile2);
        thumbnail0 = findViewById(R.id.pgThumbnail0);
        thumbnail1 = findViewById(R.id.pgThumbnail1);
        thumbnail2 = findViewById(R.id.pgThumbnail2);
        lockIcon1 = findViewById(R.id.lockIcon1);
        lockIcon2 = findViewById(R.id.lockIcon2);
        lockIcon3 = findViewById(R.id.lockIcon3);
        countIcon = findViewById(R.id.pgCounterIcon);
        countText = findViewById(R.id.pgCounterText);

        // The whole view carries position 0, so a click outside the tiles selects the first photo.
        setTag(0);
        setOnClickListener(this);
        tile0.setTag(0);
        tile0.setOnClickListener(this);
        tile1.setTag(1);
        tile1.setOnClickListener(this);
        tile2.setTag(2);
        tile2.setOnClickListener(this);

        // Any value above 3 hides every lock icon until a gallery state is set.
        setLocks(0x7fff);
    }

    public void setGalleryState(int itemsCount, int itemsLocked) {
        setLocks(itemsLocked);
        tile0.setVisibility(itemsCount < 1 ? View.INVISIBLE : View.VISIBLE);
        // Thumbnails are cleared so a reused view shows no image from an earlier gallery.
        thumbnail0.setImageBitmap(null);
        tile1.setVisibility(itemsCount < 2 ? View.INVISIBLE : View.VISIBLE);
        thumbnail1.setImageBitmap(null);
        if (ScreenUtils.getScreenWidthDp(getContext()) >= 360) {
            tile2.setVisibility(itemsCount < 3 ? View.INVISIBLE : View.VISIBLE);
            thumbnail2.setImageBitmap(null);
        } else {
            tile2.setVisibility(View.GONE);
        }
        String text = getResources().getQuantityString(R.plurals.photos, itemsCount, itemsCount);
        countText.setText(text);
        countText.setVisibility(View.VISIBLE);
        countIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int position = 0;
        try {
            // A missing or non-Integer tag falls back to position 0.
            position = (Integer) v.getTag();
        } catch (Exception ignored) {}
        if (listener != null) {
            listener.onPhotoSelected(position);
        }
    }

    public void setListener(PhotoSelectedListener listener) {
        this.listener = listener;
    }

    public void setPhotoGallery(final Gallery gallery) {
        if (gallery != null) {
            // The gallery position is passed as the lock value; setLocks decides which icons it
            // shows.
            setLocks(gallery.getPosition());
            bindTile(0, tile0, thumbnail0, gallery);
            bindTile(1, tile1, thumbnail1, gallery);
            if (ScreenUtils.getScreenWidthDp(getContext()) >= 360) {
                bindTile(2, tile2, thumbnail2, gallery);
            } else {
                tile2.setVisibility(View.GONE);
            }
            int count = gallery.getCount();
            String text = getResources().getQuantityString(R.plurals.photos, count, count);
            countText.setText(text);
            countText.setVisibility(View.VISIBLE);
            countIcon.setVisibility(View.VISIBLE);
        } else {
            tile0.setVisibility(View.INVISIBLE);
            tile1.setVisibility(View.INVISIBLE);
            tile2.setVisibility(View.INVISIBLE);
            countIcon.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        }
    }

}
