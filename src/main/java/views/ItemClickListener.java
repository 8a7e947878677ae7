package views;

import android.widget.ImageView;

import app.article.Article;

/**
 * A tap on an article card: the article and the card's image (for the shared-element transition).
 */
public interface ItemClickListener {
    void onItemClick(Article article, ImageView image);
}
