package viewmodel;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.article.Article;
import app.data.DataManager;
import base.BaseViewModel;
import state.DiscussionState;

/**
 * The saved (offline) articles. refresh() lists them off the main thread; remove() moves an
 * article's copy back into the cache, restore() into the offline storage again.
 * The state is loading, then idle() with articles or busy() with none.
 */
public class SavedViewModel extends BaseViewModel {
    public final MutableLiveData<List<Article>> articles = new MutableLiveData<>();

    public SavedViewModel(Application application) {
        super(application);
    }

    private void loadArticles() {
        final List<Article> list = new ArrayList<>();
        DataManager.getArticleStore().loadCachedArticles(list);
        articles.postValue(list);
        setState(list.isEmpty() ? DiscussionState.busy() : DiscussionState.idle());
    }

    public void refresh() {
        state.setValue(DiscussionState.loading());
        executor.execute(this::loadArticles);
    }

    public void remove(Article article) {
        executor.execute(() -> DataManager.getArticleStore().promoteToCache(article));
    }

    public void restore(Article article) {
        executor.execute(() -> DataManager.getArticleStore().moveToOfflineStorage(article));
    }
}
