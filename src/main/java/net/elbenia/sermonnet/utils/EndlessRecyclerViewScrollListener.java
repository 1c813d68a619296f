package net.elbenia.sermonnet.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last visible row is within VISIBLE_THRESHOLD rows of the end.
 * The screen loads page 0 itself, so the first request is page 1. A page is asked for once; the
 * next request waits until the list has grown past the size it had then. When the list shrinks
 * (cleared for a refresh or a new search) the counter starts over.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private LinearLayoutManager layoutManager;
    private int page = 0;
    private int requestedAtCount = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // A smaller count than at the last request means the list was cleared, so paging starts
        // over and the next request is page 1 again.
        if (totalItemCount < requestedAtCount) {
            page = 0;
            requestedAtCount = 0;
        }
        // Requiring growth past requestedAtCount stops repeat requests while a page is loading.
        // With 20 rows, the request fires once the last visible position reaches 15.
        if (totalItemCount > requestedAtCount
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            requestedAtCount = totalItemCount;
            // Pre-increment, so the first request after page 0 asks for page 1.
            onLoadMore(++page, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
