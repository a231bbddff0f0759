package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for androidx.recyclerview's LinearLayoutManager: one item a row, top to bottom, the
 * only orientation the app asks for.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /** Rows are always laid out top to bottom, the only orientation the app asks for. */
    public void setOrientation(int orientation) {
    }
}
