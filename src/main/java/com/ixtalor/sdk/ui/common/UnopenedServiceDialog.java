/*
 * Tells the player the game server is not open yet. toBundle packs the opening time and the
 * announcement, and initView shows them. Back and outside touches cannot close the dialog. The
 * back button dismisses it, and the exit button only calls the exit callback.
 */
package com.ixtalor.sdk.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.sdk.XTApiCallbacks;

/**
 * 游戏服务器尚未开放：显示开服时间与公告，可以退出游戏或返回
 */
public class UnopenedServiceDialog extends BaseDialogFragment {

    private static final String EXTRA_OPEN_TITLE = "open_title";
    private static final String EXTRA_ANNOUNCEMENT = "announcement";

    /**
     * @param openTitle    开服时间
     * @param announcement 公告
     */
    public static Bundle toBundle(String openTitle, String announcement) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_OPEN_TITLE, openTitle);
        bundle.putString(EXTRA_ANNOUNCEMENT, announcement);
        return bundle;
    }

    /**
     * When this is null, the exit button does nothing.
     */
    private XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks;

    public void setOnExitGameCallbacks(XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_unopened_service";
    }

    @Override
    protected void initView(View view) {
        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // only the two buttons act.
        setCancelable(false);
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        TextView openTimeView = findViewById(view, "unopened_service_time");
        TextView announcementView = findViewById(view, "unopened_service_announcement");
        // The open time text is appended to a fixed label that is written into the code.
        openTimeView.setText("开服时间：" + arguments.getString(EXTRA_OPEN_TITLE));
        announcementView.setText(arguments.getString(EXTRA_ANNOUNCEMENT));

        findViewById(view, "unopened_service_back").setOnClickListener(v -> dismissAllowingStateLoss());
        // This handler does not dismiss the dialog; what follows is left to the callback.
        findViewById(view, "unopened_service_exit").setOnClickListener(v -> {
            if (onExitGameCallbacks != null) {
                onExitGameCallbacks.onCallback();
            }
        });
    }
}
