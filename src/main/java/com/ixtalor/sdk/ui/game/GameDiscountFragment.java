/*
 * Hosts a four-page pager of discount, gift, activity and trade lists with its own tab row, plus
 * an overlay container where detail and rebate fragments appear above the pager. Tab taps and page
 * swipes both go through setTabSelected, which enlarges the chosen tab's text; only taps also move
 * the pager. Claims made in the child lists or the gift detail ask the host menu to refresh its
 * badge. refreshTabMsgCount fetches the counts shown on the tabs once, in initData. Overlays are
 * child fragments placed into containerView, and their back callbacks clear the container and hide
 * it again.
 */
package com.ixtalor.sdk.ui.game;

import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.data.model.GameDiscountCount;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.menu.callback.OnMenuRefreshCallback;
import com.ixtalor.sdk.ui.rebate.RebateApplyFragment;

import java.util.HashMap;
import java.util.Map;

public class GameDiscountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The gift list is a field so that a claim made in its detail page can update the matching row
     * through modifyGameGiftReceiveStatus.
     */
    private final GameGiftListFragment gameGiftListFragment = new GameGiftListFragment();
    private final GameActivityListFragment gameActivityListFragment = new GameActivityListFragment();

    /**
     * Null until the host sets it. Each use checks for null, so badge refreshes are skipped when
     * no host callback is set.
     */
    private OnMenuRefreshCallback onMenuRefreshCallback;

    public void setOnMenuRefreshCallback(OnMenuRefreshCallback onMenuRefreshCallback) {
        this.onMenuRefreshCallback = onMenuRefreshCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_discount";
    }

    private RelativeLayout gameDiscountTab;
    private TextView gameDiscountTabText;
    private ImageView gameDiscountTabTips;

    private LinearLayout gameGiftTab;
    private TextView gameGiftTabText;
    private TextView gameGiftTabCount;
    private ImageView gameGiftTabTips;

    private LinearLayout gameActiveTab;
    private TextView gameActiveTabText;

    private LinearLayout gameTradeTab;
    private TextView gameTradeTabText;
    private TextView gameTradeTabCount;

    private ViewPager viewPager;
    private FrameLayout containerView;

    @Override
    protected void initView(View rootView) {
        // Every tab shares this fragment as its click listener, and onClick tells the tabs apart
        // by view id.
        gameDiscountTab = findViewById(rootView,"game_discount_tab");
        gameDiscountTab.setOnClickListener(this);
        gameDiscountTabText = findViewById(rootView,"game_discount_tab_text");
        gameDiscountTabTips = findViewById(rootView,"game_discount_tab_point");

        gameGiftTab = findViewById(rootView,"game_gift_tab");
        gameGiftTab.setOnClickListener(this);
        gameGiftTabText = findViewById(rootView,"game_gift_tab_text");
        gameGiftTabCount = findViewById(rootView,"game_gift_tab_count");
        gameGiftTabTips = findViewById(rootView,"game_gift_tab_point");

        gameActiveTab = findViewById(rootView,"game_active_tab");
        gameActiveTab.setOnClickListener(this);
        gameActiveTabText = findViewById(rootView,"game_active_tab_text");

        gameTradeTab = findViewById(rootView,"game_trade_tab");
        gameTradeTab.setOnClickListener(this);
        gameTradeTabText = findViewById(rootView,"game_trade_tab_text");
        gameTradeTabCount = findViewById(rootView,"game_trade_tab_count");

        viewPager = findViewById(rootView,"game_discount_view_pager");
        containerView = findViewById(rootView,"game_discount_container");
    }

    @Override
    protected void initData() {
        // The discount and trade list fragments are locals, held only by the pager adapter once
        // they are added to it.
        GameDiscountListFragment gameDiscountListFragment = new GameDiscountListFragment();
        gameDiscountListFragment.setOnReceiveDiscountCallback(() -> {
            if ( onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
        });
        gameGiftListFragment.setOnItemClickCallback(this::showGameGiftDetail);
        gameGiftListFragment.setOnReceiveGiftCallback(() -> {
            if ( onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
        });

        GameTradeListFragment gameTradeListFragment = new GameTradeListFragment();

        gameActivityListFragment.setOnItemClickCallback(this::showGameActivityDetail);
        gameActivityListFragment.setOnItemRebateApplyCallback((data) -> showRebateApply(data, false));

        // The pair order fixes the page indices: 0 discount, 1 gift, 2 activity, 3 trade. onClick
        // and setTabSelected hard-code the same indices, so reordering the pairs means updating
        // both.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        adapter.setDataChanged(
                Pair.create("优惠", gameDiscountListFragment),
                Pair.create("礼包", gameGiftListFragment),
                Pair.create("活动", gameActivityListFragment),
                Pair.create("交易", gameTradeListFragment));
        // The offscreen limit is set to the page count, 4, so it covers every page in the adapter.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // A swipe has already moved the pager, so false only restyles the tab text and skips
        // setCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position, false);
            }
        });

        // Counts are fetched once here. Later claims refresh the host badge but do not call this
        // method again, so the tab markers keep their first values.
        refreshTabMsgCount();
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == gameDiscountTab.getId()) {
            setTabSelected(0, true);
        }
        else if (v.getId() == gameGiftTab.getId()) {
            setTabSelected(1, true);
        }
        else if (v.getId() == gameActiveTab.getId()) {
            setTabSelected(2, true);
        }
        else if (v.getId() == gameTradeTab.getId()) {
            setTabSelected(3, true);
        }
    }

    /**
     * Expects 0 to 3. Example: a gift-tab tap calls (1, true), which sets the gift text to 16sp
     * and the others to 12sp, then jumps the pager with smooth scrolling off. Any other value
     * changes no text. Until the first call, sizes come from the layout.
     */
    private void setTabSelected(int currentPosition, boolean isSwitchPager) {

        switch (currentPosition) {
            case 0:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                break;
            case 1:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                break;
            case 2:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                break;
            case 3:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                break;
        }
        if (isSwitchPager) {
            viewPager.setCurrentItem(currentPosition, false);
        }
    }

    // 未领取礼包数量显示
    // 优惠红点是否显示
    // 交易数量显示

    private void refreshTabMsgCount() {
        // Without a token, a login prompt is shown, no request is sent, and the tab markers stay
        // as laid out.
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        ClientRequest
                .with()
                .post(HostConstants.getGameCount, params, new Callback.PrepareCallback<String, ResultBody<GameDiscountCount>>() {
                    @Override
                    public ResultBody<GameDiscountCount> prepare(String rawResult) throws Throwable {
                        return GameDiscountCount.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<GameDiscountCount> result) {
                        if (result.getCode() == 1 ) {
                            GameDiscountCount data = result.getData();
                            // 优惠券
                            boolean isShowDiscountTip = data.getCouponTotal() - data.getCouponAlreadyTotal()  > 0;
                            gameDiscountTabTips.setVisibility(isShowDiscountTip ? View.VISIBLE : View.GONE);
                            // 礼包数量
                            int giftCount = data.getGiftTotal();
                            // A total of 3 shows "(3)". Zero or a negative value clears the text.
                            gameGiftTabCount.setText(giftCount > 0 ? String.format("(%s)", giftCount) : "");
                            int isAllowGift = data.getGiftAlreadyTotal();
                            // The dot shows only when this value is exactly 1. Both 0 and 2 hide
                            // it.
                            gameGiftTabTips.setVisibility(isAllowGift == 1 ? View.VISIBLE : View.GONE);
                            // 交易数量
                            int tradingCount = data.getTradingTotal();
                            // Same rule as the gift count: a positive total is shown in
                            // parentheses, anything else clears the text.
                            gameTradeTabCount.setText( tradingCount > 0 ? String.format("(%s)", tradingCount) : "" );
                        }
                    }

                    @Override
                    public void onError(Throwable cause, boolean isOnCallback) {
                        // Failures are only logged, and every tab marker keeps its previous state.
                        LogUtil.e(cause.getMessage());
                    }
                });

    }

    /******************************************************************************
     * 游戏礼包详情、活动详情、申请返利
     */
    private void showGameGiftDetail(GameGiftList data) {
        // The container is cleared and made visible before the detail fragment is placed into it.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        GameGiftDetailFragment fragment = new GameGiftDetailFragment();
        fragment.setArguments(GameGiftDetailFragment.toBundle(data));
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
        // A claim in the detail updates the gift list's row and then asks the host to refresh its
        // badge.
        fragment.setOnReceiveGiftCallback(result -> {
            gameGiftListFragment.modifyGameGiftReceiveStatus(result);
            if ( onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
        });
        // replace swaps out any fragment already in the container. No back-stack entry is added,
        // so closing happens through the back callback rather than the fragment manager's stack.
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
    }

    private void showGameActivityDetail(GameActivityList data) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        GameActivityDetailFragment fragment = new GameActivityDetailFragment();
        fragment.setArguments(GameActivityDetailFragment.toBundle(data));
        // Passes true so the rebate form opens on top of this detail, which stays in the container
        // beneath it.
        fragment.setOnRebateApplyCallback((result) -> showRebateApply(result, true));
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        });
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
    }

    /**
     * isFromDetail true means the request comes from the activity detail page. The rebate form is then
     * added on top of that page, and back removes only the form. With false it comes from the
     * list, so the container is cleared first, and on back the form is removed and the container
     * hidden again.
     */
    public void showRebateApply(GameActivityList data, boolean isFromDetail) {
        if (!isFromDetail) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
        }

        RebateApplyFragment fragment = new RebateApplyFragment();
        fragment.setArguments(RebateApplyFragment.toBundle(data));
        fragment.setOnBackCallback(() -> {
            if (!isFromDetail) {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
            // The lambda captures this form instance, so back removes exactly this form even if
            // another one was added later.
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();

        });
        // add leaves any fragment already in the container attached. replace would remove the
        // detail page that the form is meant to cover.
        getChildFragmentManager()
                .beginTransaction()
                .add(containerView.getId(), fragment)
                .commit();
    }

}
