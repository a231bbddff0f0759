package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for androidx.recyclerview's RecyclerView, which no registry here serves. It lays every
 * row out at once in a scrolling column (rows of span-count cells for a GridLayoutManager) and
 * builds and binds the adapter's rows again on each notify call.
 */
public class RecyclerView extends ScrollView {
    public static final int VERTICAL = 1;
    private final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        refresh();
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        refresh();
    }

    public void smoothScrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                View line = rows.getChildAt(position / spanCount());
                if (line != null) {
                    smoothScrollTo(0, line.getTop());
                }
            }
        });
    }

    private int spanCount() {
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).spanCount : 1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void refresh() {
        rows.removeAllViews();
        if (adapter == null || layoutManager == null) {
            return;
        }
        int span = spanCount();
        LinearLayout line = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (i % span == 0) {
                line = new LinearLayout(getContext());
                line.setWeightSum(span);
                rows.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Every row is built and bound at once, always with view type 0 and no reuse; androidx
            // creates only the rows near the screen and recycles their holders.
            ViewHolder holder = adapter.onCreateViewHolder(line, 0);
            ((Adapter) adapter).onBindViewHolder(holder, i);
            line.addView(holder.itemView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.refresh();
            }
        }

        public final void notifyItemChanged(int position) {
            // Rebuilds every row, where androidx rebinds only the changed item.
            notifyDataSetChanged();
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
