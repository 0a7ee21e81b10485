/*
 * Maps NoticeList fields onto MsgListAdapter. An is_read value of 1 means read and any other value
 * means unread. setRead writes 1 into the item itself.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import com.ixtalor.sdk.data.model.NoticeList;

/**
 * 官方公告列表
 */
public class NoticeListAdapter extends MsgListAdapter<NoticeList> {

    @Override
    protected String getTitle(NoticeList item) {
        return item.getTitle();
    }

    @Override
    protected String getTime(NoticeList item) {
        return item.getCreatetime();
    }

    @Override
    protected boolean isRead(NoticeList item) {
        return item.getIs_read() == 1;
    }

    @Override
    protected void setRead(NoticeList item) {
        item.setIs_read(1);
    }
}
