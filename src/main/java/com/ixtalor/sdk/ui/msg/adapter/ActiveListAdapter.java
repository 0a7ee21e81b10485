/*
 * Maps ActiveList fields onto MsgListAdapter. An is_read value of 1 means read and any other value
 * means unread. setRead writes 1 into the item itself.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import com.ixtalor.sdk.data.model.ActiveList;

/**
 * 活动消息列表
 */
public class ActiveListAdapter extends MsgListAdapter<ActiveList> {

    @Override
    protected String getTitle(ActiveList item) {
        return item.getTitle();
    }

    @Override
    protected String getTime(ActiveList item) {
        return item.getCreatetime();
    }

    @Override
    protected boolean isRead(ActiveList item) {
        return item.getIs_read() == 1;
    }

    @Override
    protected void setRead(ActiveList item) {
        item.setIs_read(1);
    }
}
