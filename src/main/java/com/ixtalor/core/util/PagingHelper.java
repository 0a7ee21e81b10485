/*
 * Tracks the page number for a paged list request. The start page index and the page size are set
 * at construction, with page 1 and 20 items by default. getCurrentPage moves a stored counter
 * according to the refresh state it is given.
 */
package com.ixtalor.core.util;

public class PagingHelper {


    private final int index;
    private int size;

    private int currentPage;

    public PagingHelper() {
        this(1, 20);
    }

    /**
     * index is both the first page and the value that every non-LoadMore call resets to, so an API
     * with zero-based pages passes 0.
     */
    public PagingHelper(int index, int size) {
        this.index = index;
        this.size = size;
        this.currentPage = index;
    }

    public static PagingHelper create(){
        return new PagingHelper();
    }

    public static PagingHelper create(int index, int size){
        return new PagingHelper(index , size);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }


    /**
     * 获取当前页码：加载更多时翻到下一页，否则回到起始页
     *
     * @return 页码
     */
    public int getCurrentPage(ViewRefreshState refreshState) {
        // Each call mutates currentPage, so call it exactly once per request. With index 1: a
        // non-LoadMore state gives 1, then LoadMore gives 2, LoadMore gives 3, and any other state
        // returns to 1. A load-more request that later fails still leaves the counter advanced.
        if (refreshState != ViewRefreshState.LoadMore) {
            currentPage = index;
        } else {
            currentPage++;
        }
        return currentPage;
    }

}
