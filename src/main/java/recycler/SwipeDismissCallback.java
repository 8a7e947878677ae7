package recycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-dismiss for a list: rows cannot be moved, and a row swiped in one of the given
 * directions is reported to the listener by its adapter position.
 */
public class SwipeDismissCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeDismissListener listener;

    public interface SwipeDismissListener {
        void onSwiped(int position);
    }

    public SwipeDismissCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public void setListener(SwipeDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onSwiped(position);
        }
    }
}
