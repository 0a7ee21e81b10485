/*
 * Shows a side-drawer style dialog pinned to the start edge, with a list of five navigation tabs
 * and a container that hosts the fragment of the selected tab. initView wires up the list and the
 * container. initData builds the tabs, selects the first one and asks the server for badge counts.
 * Tab clicks go through setFragmentNavigation, which updates the adapter's selection and swaps the
 * child fragment. Badge counts arrive asynchronously and are written into the adapter by tab
 * index, so the indices in getMessageBadgeCount depend on the tab order built in initData.
 */
package com.ixtalor.sdk.ui.menu;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.customer.CustomerServiceFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.menu.adapter.MenuNavTabAdapter;
import com.ixtalor.sdk.ui.msg.MsgCenterFragment;
import com.ixtalor.sdk.ui.welfare.WelfareFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MenuFragment extends BaseDialogFragment {

    /**
     * The adapter owns the MenuTab list and therefore each tab's fragment instance, which is
     * reused every time that tab is selected again.
     */
    private final MenuNavTabAdapter adapter = new MenuNavTabAdapter();
    private FrameLayout menuContainerView;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_menu";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Menu";
    }

    @Override
    protected void initView(View view) {
        // Hides the status bar and gives the dialog window an opaque white background; this is
        // skipped when the dialog has no window.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        menuContainerView = findViewById(view, "menu_container");
        ListView menuListView = findViewById(view, "menu_list_view");
        menuListView.setAdapter(adapter);
        // A row's list position is used directly as the tab index, so the list rows and the
        // adapter items must stay in the same order.
        menuListView.setOnItemClickListener((parent, itemView, position, id) -> setFragmentNavigation(position));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs here and again on configuration changes, so a rotation recomputes the width
        // for the new screen.
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    private void refreshWindowSize() {
        setGravity(Gravity.START);
        // Converts 350 dp to pixels for the current display, and the height fills the screen,
        // giving a fixed-width panel along the start edge.
        final int dialogWidth = DisplayHelper.dp2px(getActivity(), 350);
        setDialogWidthAndHeight(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void initData() {
        // The tab order fixes the indices used elsewhere: 0 account, 1 game, 2 welfare, 3 message
        // and 4 customer service. Only the account tab uses the four-argument create, and its
        // selection is still false; the real selection is set by setFragmentNavigation(0) below.
        List<MenuTab> menuNavTabList = new ArrayList<>();
        menuNavTabList.add(MenuTab.create("账户", "xt_draw_menu_account_selector", new AccountFragment(), false));
        GameDiscountFragment gameDiscountFragment = new GameDiscountFragment();
        // The game and message tabs get the badge fetch as their refresh callback, so they can
        // trigger a new count request from inside the menu.
        gameDiscountFragment.setOnMenuRefreshCallback(this::getMessageBadgeCount);
        menuNavTabList.add(MenuTab.create("游戏", "xt_draw_menu_game_selector", gameDiscountFragment));
        menuNavTabList.add(MenuTab.create("福利", "xt_draw_menu_welfare_selector", new WelfareFragment()));
        MsgCenterFragment msgCenterFragment = new MsgCenterFragment();
        msgCenterFragment.setOnMenuRefreshCallback(this::getMessageBadgeCount);
        menuNavTabList.add(MenuTab.create("消息", "xt_draw_menu_message_selector", msgCenterFragment));
        menuNavTabList.add(MenuTab.create("客服", "xt_draw_menu_service_selector", new CustomerServiceFragment()));
        adapter.setDataChanged(menuNavTabList);
        // Requires initView to have run first, because navigation writes into menuContainerView.
        setFragmentNavigation(0);
        getMessageBadgeCount();
    }

    private void setFragmentNavigation(int position) {
        // Sets the selection flag first so the list redraws with the new highlighted row, then
        // empties the container and replaces the tab's fragment into it through the child fragment
        // manager. The commit is asynchronous, so the new fragment appears after the transaction
        // runs. The position must be a valid tab index, because getItem does no range check.
        adapter.setNavTabSelected(position);
        menuContainerView.removeAllViews();
        Fragment fragment = adapter.getItem(position).getFragment();
        getChildFragmentManager().beginTransaction().replace(menuContainerView.getId(), fragment).commit();
    }

    /**
     * 获取消息角标数量
     */
    private void getMessageBadgeCount() {
        // Without a token the user is told to log in and no request is sent, so the existing
        // badges stay unchanged.
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        ClientRequest.with().post(HostConstants.getRedBall, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer,Integer>>>() {
            @Override
            public ResultBody<Pair<Integer,Integer>> prepare(String response) throws Throwable {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // Reads the counts only when data is a JSON object, and a key missing from it
                // counts as 0. For example, {"code":1,"data":{"tidings":2,"gamedraw":0}} yields
                // the pair (2, 0). In any other case the result carries only code and msg.
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    int messageCount = dataJson != null ? dataJson.optInt("tidings") : 0;
                    int gameMsgCount = dataJson != null ? dataJson.optInt("gamedraw") : 0;
                    return ResultBody.create(Pair.create(messageCount, gameMsgCount), code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer,Integer>> result) {
                // Code 1 marks success. With the pair (2, 0), the message tab at index 3 shows its
                // badge and the game tab at index 1 hides its badge; any positive count shows a
                // badge and zero hides it.
                if (result.getCode() == 1) {
                    int messageCount = result.getData().first;
                    int gameMsgCount = result.getData().second;
                    adapter.setBadgeView(1, gameMsgCount > 0);
                    adapter.setBadgeView(3, messageCount > 0);
                } else {
                    LogUtil.e(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or parse failures are only logged, and the badges keep their previous
                // state.
                LogUtil.e(ex.getMessage());
            }
        });
    }
}
