/*
 * Callback asking the listener to load more items.
 */
package Helpers;

public interface IOnLoadMoreListener {
    void OnLoadMore();
}
