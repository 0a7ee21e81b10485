/*
 * Shows the user's usable gifts as a paged list inside a pull-to-refresh SpringView. Pulling down
 * calls initData, which asks for page 1 under the tag "getMyGiftList". Pulling up calls loadMore,
 * which asks for the next page under "moreMyGiftList". The network callbacks route on that tag:
 * first-page results go to the adapter's setData or bring up the empty panel, and load-more
 * results go to addData. The page field is shared by both paths and is kept in step by lowering it
 * again in the load-more failure and cancel paths.
 */
package com.ixtalor.sdk.ui.gift;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.HttpCom;
import com.ixtalor.sdk.data.api.NetWorkCallback;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GiftBean;
import com.ixtalor.sdk.ui.gift.adapter.MyGiftBeUsedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftBeUsedFragment extends BaseFragment implements NetWorkCallback {
    private SpringView springView;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private MyGiftBeUsedAdapter giftBeUsedAdapter;
    /**
     * Page numbers start at 1; initData resets to 1 and each loadMore adds one before sending,
     * taken back when that request fails, is cancelled or cannot be parsed.
     */
    private int page = 1;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_list";
    }

    @Override
    protected void initView(View view) {
        springView = findViewById(view, "xt_my_gift_spring");
        ListView lvMyGift = findViewById(view, "xt_my_gift_list");
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(onFreshListener);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // The adapter is kept in a field because onSuccess fills it later, so initView has to run
        // before any response arrives.
        lvMyGift.setAdapter(giftBeUsedAdapter = new MyGiftBeUsedAdapter(getActivity()));
    }

    /**
     * Built with the fragment, so it already exists when initView registers it with the spring
     * view.
     */
    SpringView.OnFreshListener onFreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            initData();
        }

        @Override
        public void onLoadmore() {
            loadMore();
        }
    };

    @Override
    protected void initData() {
        // Resetting to 1 before the request makes a refresh after several load-mores start again
        // from the first page.
        page = 1;
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            // Both requests send the same token, type and page keys; only the page value and the
            // callback tag differ.
            map.put("type", "2");
            map.put("page", page + "");
            HttpCom.POST(HostConstants.getMyGiftList, this, map, "getMyGiftList");
        } else {
            // Without a token the spring is finished here, since no callback will come to close
            // the pull indicator.
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }
    }

    private void loadMore() {
        // The page is raised before the request and lowered only if it fails; after an empty page
        // the next load-more asks for the page after it.
        ++page;
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("type", "2");
            map.put("page", page + "");
            HttpCom.POST(HostConstants.getMyGiftList, this, map, "moreMyGiftList");
        } else {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }
    }

    @Override
    public void onSuccess(String result, String what) {
        // Finishing the spring first ends the pull animation for either tag, whatever the response
        // holds.
        springView.onFinishFreshAndLoad();
        if (what.equals("getMyGiftList")) {
            LogUtil.i("可用礼包数据:" + result);
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                // Any code other than 1 shows the server's msg and leaves the list and page as
                // they are.
                if (code == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray jsonArray = data.optJSONArray("list");
                    // A missing or empty list shows the empty panel with the no-usable-gifts text
                    // and hides the spring view holding the list.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<GiftBean> giftBeans = new ArrayList<>();
                        // Each element is mapped field by field with opt getters, so a missing key
                        // falls back to the opt default instead of throwing.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = jsonArray.optJSONObject(i);
                            giftBean.setId(giftObject.optInt("id"));
                            giftBean.setName(giftObject.optString("name"));
                            giftBean.setGame_icon(giftObject.optString("icon"));
                            giftBean.setGame_name(giftObject.optString("gamename"));
                            giftBean.setKey(giftObject.optString("key"));
                            giftBean.setStarttime(giftObject.optString("starttime"));
                            giftBean.setEndtime(giftObject.optString("endtime"));
                            giftBean.setGame_id(giftObject.optInt("game_id"));
                            giftBean.setInstructions(giftObject.optString("Instructions"));
                            giftBean.setContent(giftObject.optString("content"));
                            giftBeans.add(giftBean);
                        }
                        // The first page goes to setData and load-more pages go to addData, which
                        // is what keeps refresh and paging apart in the adapter.
                        giftBeUsedAdapter.setData(giftBeans);
                        layoutNoDataRoot.setVisibility(View.GONE);
                        springView.setVisibility(View.VISIBLE);
                    } else {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("暂无可用礼包");
                        springView.setVisibility(View.GONE);
                    }
                } else {
                    ToastHelper.show(json.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(what + ":数据解析异常");
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("暂无可用礼包");
                springView.setVisibility(View.GONE);
            }
        }
        // A plain if is enough because the two tags differ, so at most one branch runs for a
        // response.
        if (what.equals("moreMyGiftList")) {
            LogUtil.i("更多可用礼包数据:" + result);
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                if (code == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray jsonArray = data.optJSONArray("list");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<GiftBean> giftBeans = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = jsonArray.optJSONObject(i);
                            giftBean.setId(giftObject.optInt("id"));
                            giftBean.setName(giftObject.optString("name"));
                            giftBean.setGame_icon(giftObject.optString("icon"));
                            giftBean.setGame_name(giftObject.optString("gamename"));
                            giftBean.setKey(giftObject.optString("key"));
                            giftBean.setStarttime(giftObject.optString("starttime"));
                            giftBean.setEndtime(giftObject.optString("endtime"));
                            giftBean.setGame_id(giftObject.optInt("game_id"));
                            giftBean.setInstructions(giftObject.optString("Instructions"));
                            giftBean.setContent(giftObject.optString("content"));
                            giftBeans.add(giftBean);
                        }
                        giftBeUsedAdapter.addData(giftBeans);
                    } else {
                        ToastHelper.show("没有更多了~");
                    }
                } else {
                    ToastHelper.show(json.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(what + ":数据解析异常");
                // Lowering the page after a parse error makes the next load-more ask for the same
                // page again, e.g. page 3 fails, page goes back to 2 and the next pull asks for 3.
                --page;
            }
        }
    }

    @Override
    public void onFailure(String errorMsg, String what) {
        springView.onFinishFreshAndLoad();
        LogUtil.e(what + "--->:" + errorMsg);
        // A failed load-more keeps the list shown and gives its page back; a failed first load or
        // refresh replaces the list with the network error message.
        if (what.equals("moreMyGiftList")) {
            --page;
        } else {
            layoutNoDataRoot.setVisibility(View.VISIBLE);
            tvNoData.setText("网络异常");
            springView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException e, String what) {
        springView.onFinishFreshAndLoad();
        // The message carries no tag, so a cancelled first load and a cancelled load-more log the
        // same line.
        LogUtil.e(":取消网络请求");
        // Unlike onFailure, a cancelled first load or refresh leaves the current list and panel on
        // screen.
        if (what.equals("moreMyGiftList")) --page;
    }

}
