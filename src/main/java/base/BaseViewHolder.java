package base;

import android.content.Context;
import android.content.res.Resources;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * A view holder over a view binding: the binding's root is the item view.
 */
public class BaseViewHolder<B extends ViewBinding> extends RecyclerView.ViewHolder {

    protected final B binding;

    public BaseViewHolder(B binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public Resources getResources() {
        return itemView.getResources();
    }
}
