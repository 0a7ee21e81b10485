/*
 * Shows a dialog with a gift code passed in through its arguments and a button that copies the
 * code. getInstance stores the code in a Bundle and shows the dialog tagged with the class's
 * simple name. initView finds both text views before initData reads the code back and wires the
 * button.
 */
package com.ixtalor.sdk.ui.game;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;

public class GameGiftReceiveDialog extends BaseDialogFragment {

    private static final String EXTRA_GIFT_CODE = "gift_code";
    private TextView giftCodeView;
    private TextView receiveView;

    /**
     * 加载弹框
     */
    public static GameGiftReceiveDialog getInstance(FragmentManager manager,String giftCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_GIFT_CODE,giftCode);
        String tag = GameGiftReceiveDialog.class.getSimpleName();
        GameGiftReceiveDialog dialog = new GameGiftReceiveDialog();
        return dialog.showDialog(manager, tag, args);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_gift_receive";
    }

    @Override
    protected void initView(View view) {
        giftCodeView = findViewById(view,"game_gift_receive_code");
        receiveView = findViewById(view,"game_gift_receive");
    }

    @Override
    protected void initData() {
        // With no arguments an empty Bundle is read, so the code comes back null instead of
        // getArguments() causing a crash.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        String giftCode = arguments.getString(EXTRA_GIFT_CODE);
        giftCodeView.setText(giftCode);
        receiveView.setOnClickListener(v -> {
            TextHelper.plainText(giftCode,()-> ToastHelper.show("成功复制礼包码"));
            // The state-loss variant avoids an exception when the click arrives after the host has
            // saved its state; the copy is started before dismissing.
            dismissAllowingStateLoss();
        });
    }
}
