/*
 * Immutable holder for one game notice's title, link and content; the constructor sets all three
 * and nothing changes them afterwards.
 */
package com.ixtalor.sdk.data.model;

/**
 * 游戏公告（getGameNotice）: shown after login when href is not empty.
 */
public class GameNotice {

    private final String title;
    private final String href;
    private final String content;

    public GameNotice(String title, String href, String content) {
        this.title = title;
        this.href = href;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public String getContent() {
        return content;
    }
}
