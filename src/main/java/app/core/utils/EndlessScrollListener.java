package app.core.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paging for a RecyclerView: onLoadMore is called once when the list is scrolled to within a few
 * rows of its end, and again only after new rows have arrived.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // Fields are private with unusual names so they never hide the fields of the screens that
    // subclass this anonymously.
    private static final int VISIBLE_THRESHOLD = 5;
    private final LinearLayoutManager scrollLayoutManager;
    private int scrollPreviousTotal = 0;
    private boolean scrollWaiting = true;
    private int scrollCurrentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.scrollLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = scrollLayoutManager.getItemCount();
        int lastVisible = scrollLayoutManager.findLastVisibleItemPosition();

        // A shorter list means it was reloaded from the start.
        if (totalItemCount < scrollPreviousTotal) {
            scrollCurrentPage = 1;
            scrollPreviousTotal = totalItemCount;
            scrollWaiting = totalItemCount == 0;
        }
        if (scrollWaiting && totalItemCount > scrollPreviousTotal) {
            scrollWaiting = false;
            scrollPreviousTotal = totalItemCount;
        }
        if (!scrollWaiting && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            scrollCurrentPage++;
            onLoadMore(scrollCurrentPage, totalItemCount);
            scrollWaiting = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
