/*
 * Shows one game gift passed in through the arguments and lets the user claim its code, or copy a
 * code already claimed. A caller builds the arguments with toBundle. initData reads the gift back,
 * fills the views, and chooses between the claim and copy buttons from the gift status.
 * receiveGift posts the claim and, on success, updates that same gift object, shows the code in
 * GameGiftReceiveDialog and hands the updated gift to the callback set through
 * setOnReceiveGiftCallback. Going back is left entirely to the callback set through
 * setOnBackCallback.
 */
package com.ixtalor.sdk.ui.game;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏礼包详情
 */
public class GameGiftDetailFragment extends BaseFragment {

    /**
     * Argument key shared by toBundle and initData.
     */
    private static final String EXTRA_GAME_GIFT_DETAIL = "game_gift_detail";

    /**
     * Packs the gift as a Parcelable under the shared key. Pass the result to setArguments before
     * the fragment is shown so initData can find the gift.
     */
    public static Bundle toBundle(GameGiftList gameGiftList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GAME_GIFT_DETAIL, gameGiftList);
        return bundle;
    }

    private LoadingDialogWrapper loadingDialog;

    private ImageView ivGameIcon;
    private TextView tvGameName;
    private TextView tvGiftName;
    private TextView tvGiftInstructions;
    private TextView tvGiftContent;
    private TextView tvGiftPeriod;

    private TextView tvGiftReceiver;
    private TextView tvGiftCopy;

    /**
     * Read in initData and changed in place after a successful claim. The click listeners read it
     * at click time, so they see the new status and code.
     */
    private GameGiftList gameGift;

    /**
     * Runs when the toolbar navigation icon is tapped. If it is unset, the tap does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Receives the gift after a successful claim, with status 1 and the new code already set on
     * it.
     */
    private Callback.Callable<GameGiftList> onReceiveGiftCallback;

    public void setOnReceiveGiftCallback(Callback.Callable<GameGiftList> onReceiveGiftCallback) {
        this.onReceiveGiftCallback = onReceiveGiftCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_gift_detail";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(rootView, "game_gift_detail_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        ivGameIcon = findViewById(rootView, "xt_gift_icon");

        tvGiftName = findViewById(rootView, "xt_gift_name");
        tvGameName = findViewById(rootView, "xt_game_name");

        tvGiftReceiver = findViewById(rootView, "xt_gift_receive");
        tvGiftCopy = findViewById(rootView, "xt_gift_copy");

        tvGiftPeriod = findViewById(rootView, "xt_gift_period");
        tvGiftContent = findViewById(rootView, "xt_gift_content");
        tvGiftInstructions = findViewById(rootView, "xt_gift_instructions");
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty bundle, but the gift is used straight away, so
        // arguments built by toBundle are required.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        gameGift = bundle.getParcelable(EXTRA_GAME_GIFT_DETAIL);
        tvGiftName.setText(gameGift.getName());
        tvGameName.setText(gameGift.getGameName());
        tvGiftInstructions.setText(gameGift.getInstructions());
        tvGiftContent.setText(gameGift.getContent());
        // The period reads as start-end; for example, start A and end B give A-B.
        tvGiftPeriod.setText(String.format("%s-%s", gameGift.getStartTime(), gameGift.getEndTime()));

        ImageManagerImpl.with().bind(ivGameIcon, gameGift.getIcon(), ApplicationProvider.getImageDefaultOption());

        // Status 1 hides the claim button and shows copy, and 0 does the reverse. INVISIBLE keeps
        // the hidden button's space in the layout. Any other status leaves both buttons as the
        // layout set them.
        if (gameGift.getGiftStatus() == 1) {
            tvGiftReceiver.setVisibility(View.INVISIBLE);
            tvGiftCopy.setVisibility(View.VISIBLE);
        } else if (gameGift.getGiftStatus() == 0) {
            tvGiftReceiver.setVisibility(View.VISIBLE);
            tvGiftCopy.setVisibility(View.INVISIBLE);
        }

        // The id is read from gameGift at the moment of the tap.
        tvGiftReceiver.setOnClickListener(v -> receiveGift(gameGift.getId()));
        tvGiftCopy.setOnClickListener(v -> {
            // The toast is passed as the callback of TextHelper.plainText together with the stored
            // code.
            TextHelper.plainText(gameGift.getKey(), () -> ToastHelper.show("成功复制礼包码"));
        });
    }

    /**
     * Posts a claim for the given gift id. Without a token only a toast is shown and no request
     * goes out.
     */
    private void receiveGift(int giftId) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("gift_id", String.valueOf(giftId));
        ClientRequest.with().post(
                HostConstants.getGiftCode,
                params,
                new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String rawResult) throws Throwable {
                        LogUtil.e("领取礼包：" + rawResult);
                        JSONObject json = new JSONObject(rawResult);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        // The code is "data" itself when it is text, or its "key" when it is a
                        // JSON object; without "data" the result has a code and message only.
                        if (json.has("data") && !json.isNull("data")) {
                            JSONObject data = json.optJSONObject("data");
                            String key = data != null ? data.optString("key") : json.optString("data");
                            // optInt and optString give 0 and an empty string when code or msg is
                            // missing. With code 0, onSuccess takes the failure branch and shows
                            // that empty message.
                            return ResultBody.create(key, code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            // Status and code are written before the dialog and the callback so
                            // that both see the claimed gift. Because the status is now 1, the
                            // check below shows the copy button and hides the claim button.
                            gameGift.setGiftStatus(1);
                            gameGift.setKey(result.getData());
                            // Opened on the child fragment manager with the code just received.
                            GameGiftReceiveDialog.getInstance(getChildFragmentManager(), result.getData());
                            if (onReceiveGiftCallback != null) {
                                onReceiveGiftCallback.call(gameGift);
                            }

                            if (gameGift.getGiftStatus() == 1) {
                                tvGiftReceiver.setVisibility(View.INVISIBLE);
                                tvGiftCopy.setVisibility(View.VISIBLE);
                            } else if (gameGift.getGiftStatus() == 0) {
                                tvGiftReceiver.setVisibility(View.VISIBLE);
                                tvGiftCopy.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }


                    @Override
                    public void onError(Throwable throwable, boolean onCallback) {
                        ToastHelper.show("网络异常");
                        LogUtil.e(throwable.getMessage());
                        loadingDialog.dismiss();
                    }
                });
    }
}
