package widget;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import app.article.CommentListItem;

/**
 * Pager adapter over a list of tab entries (CommentListItem: kind, id, title). Keeps the pages it
 * has created so the screen can reach them by position.
 */
public abstract class FragmentPagerBase extends FragmentPagerAdapter {

    protected ArrayList items = new ArrayList();
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentPagerBase(AppCompatActivity activity) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Object title = ((CommentListItem) items.get(position)).payload;
        return title != null ? title.toString() : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
    }

    /** The page at the position, or null while the pager holds none there. */
    public Fragment getFragment(int position) {
        return position < fragments.size() ? fragments.get(position) : null;
    }
}
