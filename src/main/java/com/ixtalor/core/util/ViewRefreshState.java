package com.ixtalor.core.util;

/**
 * Why a list is loading: only LoadMore appends the next page; the others reload from the first.
 */
public enum ViewRefreshState {
    Default,
    Refresh,
    LoadMore,
    Append
}
