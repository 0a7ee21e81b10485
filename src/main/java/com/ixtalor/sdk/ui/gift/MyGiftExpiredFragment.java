/*
 * Loads the signed-in account's gift list (request type "1") one server page at a time into a
 * pull-to-refresh list backed by MyGiftExpiredAdapter. Pulling down calls initData, which resets
 * page to 1 and posts with tag "getMyGiftList". Pulling up calls loadMore, which posts the next
 * page with tag "moreMyGiftList". Both requests report back to this fragment as the
 * NetWorkCallback, and each callback routes on that tag. A first-page result replaces the
 * adapter's rows or swaps in the no-data layout, a next-page result is appended, and every
 * callback begins by ending the SpringView spinners.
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
import com.ixtalor.sdk.ui.gift.adapter.MyGiftExpiredAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftExpiredFragment extends BaseFragment implements NetWorkCallback {
    /**
     * Wraps the list, and its header and footer supply the two pull gestures; it is hidden
     * whenever layoutNoDataRoot is shown in its place.
     */
    private SpringView                  springView;
    private MyGiftExpiredAdapter        giftExpiredAdapter;
    /**
     * Shown instead of springView when the first page is empty, missing, unparsable or failed,
     * with tvNoData holding the matching text.
     */
    private RelativeLayout              layoutNoDataRoot;
    private TextView                    tvNoData;
    /**
     * One-based page of the last requested list; reset to 1 by initData, raised by loadMore before
     * its request is sent and lowered again when that request fails, is cancelled or cannot be
     * parsed.
     */
    private int                         page = 1;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_list";
    }

    @Override
    protected void initView(View view) {
        springView = findViewById(view, "xt_my_gift_spring");
        ListView            lvGiftList      = findViewById(view, "xt_my_gift_list");
        layoutNoDataRoot  = findViewById(view, "xt_layout_no_data_root");
        tvNoData          = findViewById(view, "xt_tv_no_data");
        // The header and footer enable both pull directions, and the listener maps them to
        // initData and loadMore.
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(onFreshListener);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // The adapter starts empty; rows arrive only through onSuccess.
        giftExpiredAdapter = new MyGiftExpiredAdapter();
        lvGiftList.setAdapter(giftExpiredAdapter);
    }

    /**
     * Field initializers run at construction, before initView, so this listener is already
     * non-null when initView passes it to springView.
     */
    SpringView.OnFreshListener onFreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            initData();//重新加载第一页数据
        }

        @Override
        public void onLoadmore() {
            loadMore();
        }
    };


    @Override
    protected void initData() {
        // Resetting here means a refresh after several load-mores asks for page 1 again, and the
        // next load-more continues from page 2.
        page = 1;
        String token =  AccountHelper.getDefault().getToken();
        // Without a token nothing is sent, so the spinners must be ended here or the refresh
        // header would stay open with no callback to close it.
        if (TextHelper.isNotEmpty(token)) {
            Map<String,String> map = new HashMap<>();
            map.put("token",token);
            map.put("type","1");
            map.put("page",page+"");
            // The tag is the only thing the three callbacks compare against, so it must match the
            // strings tested in onSuccess, onFailure and onCancelled.
            HttpCom.POST(HostConstants.getMyGiftList,this,map,"getMyGiftList");
        }else {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }
    }

    /**
     * The page is raised before sending and lowered only when the request fails, so an empty page
     * is skipped: after page 3 comes back empty the next pull asks for page 4.
     */
    private void loadMore(){
        ++page;
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String,String> map = new HashMap<>();
            map.put("token",token);
            map.put("type",1+"");
            map.put("page",page+"");
            // A different tag from initData so the callbacks append this page instead of replacing
            // the list.
            HttpCom.POST(HostConstants.getMyGiftList,this,map,"moreMyGiftList");
        }else {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }
    }

    @Override
    public void onSuccess(String result, String tag) {
        // Ended before any parsing, so the spinners stop even when the body cannot be read.
        springView.onFinishFreshAndLoad();
        if (tag.equals("getMyGiftList")) {
            LogUtil.i("过期礼包数据:" + result);
            //解析数据
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                // Only code 1 counts as success; any other code toasts the server's msg and leaves
                // the current rows and visibility as they are.
                if (code == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    // A missing list and an empty list both end in the same no-data state, which
                    // hides the list itself.
                    if (list!=null){
                        if (list.length()>0){
                            List<GiftBean>giftBeanList = new ArrayList<>();
                            // Missing fields fall back to optInt's 0 and optString's empty string,
                            // so a partly filled entry still becomes a row.
                            for (int i = 0; i < list.length(); i++) {
                                GiftBean gift = new GiftBean();
                                JSONObject giftObject = list.optJSONObject(i);
                                gift.setId(giftObject.optInt("id"));
                                gift.setName(giftObject.optString("name"));
                                gift.setGame_icon(giftObject.optString("icon"));//游戏图标
                                gift.setGame_name(giftObject.optString("gamename"));
                                gift.setKey(giftObject.optString("key"));
                                gift.setStarttime(giftObject.optString("starttime"));
                                gift.setEndtime(giftObject.optString("endtime"));
                                gift.setGame_id(giftObject.optInt("game_id"));
                                gift.setInstructions(giftObject.optString("Instructions"));
                                gift.setContent(giftObject.optString("content"));
                                giftBeanList.add(gift);
                            }
                            // setData replaces every row, so a refresh drops any pages that
                            // load-more had appended.
                            giftExpiredAdapter.setData(giftBeanList);
                            layoutNoDataRoot.setVisibility(View.GONE);
                            // Needed because an earlier empty or failed first page may have hidden
                            // the list.
                            springView.setVisibility(View.VISIBLE);
                        }else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无已使用礼包");
                            springView.setVisibility(View.GONE);
                        }
                    }else {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("暂无已使用礼包");
                        springView.setVisibility(View.GONE);
                    }
                } else {
                    ToastHelper.show(json.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(tag + ":数据解析异常");
                // A first page that cannot be parsed is shown like an empty one; page stays at 1.
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("暂无已使用礼包");
                springView.setVisibility(View.GONE);

            }
        }

        if (tag.equals("moreMyGiftList")) {
            LogUtil.i("更多过期礼包数据:" + result);
            //解析数据
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                if (code == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    // An empty or missing next page appends nothing and keeps the rows already
                    // shown.
                    if (list!=null&&list.length()>0){
                        List<GiftBean>giftBeanList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            GiftBean gift = new GiftBean();
                            JSONObject giftObject = list.optJSONObject(i);
                            gift.setId(giftObject.optInt("id"));
                            gift.setName(giftObject.optString("name"));
                            gift.setGame_icon(giftObject.optString("icon"));//游戏图标
                            gift.setGame_name(giftObject.optString("gamename"));
                            gift.setKey(giftObject.optString("key"));
                            gift.setStarttime(giftObject.optString("starttime"));
                            gift.setEndtime(giftObject.optString("endtime"));
                            gift.setGame_id(giftObject.optInt("game_id"));
                            gift.setInstructions(giftObject.optString("Instructions"));
                            gift.setContent(giftObject.optString("content"));
                            giftBeanList.add(gift);
                        }
                        // addData keeps the earlier pages and adds this page's rows after them.
                        giftExpiredAdapter.addData(giftBeanList);
                    }else {
                        ToastHelper.show("没有更多了~");
                    }
                } else {
                    ToastHelper.show(json.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(tag + ":数据解析异常");
                // Undoes loadMore's increment so the next pull asks for the same page again.
                --page;
            }
        }
    }

    @Override
    public void onFailure(String errorMsg, String tag) {
        springView.onFinishFreshAndLoad();
        LogUtil.e(tag+"--->:"+errorMsg);
        // A failed load-more keeps the list shown and gives its page back; a failed first load or
        // refresh replaces the list with the network error message and hides it.
        if (tag.equals("moreMyGiftList")) {
            --page;
        } else {
            layoutNoDataRoot.setVisibility(View.VISIBLE);
            tvNoData.setText("网络异常");
            springView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {
        // A cancelled request still ends the spinners and leaves the list as it was; a cancelled
        // load-more gives its page back.
        springView.onFinishFreshAndLoad();
        LogUtil.e(":取消网络请求");
        if (tag.equals("moreMyGiftList")) --page;
    }
}
