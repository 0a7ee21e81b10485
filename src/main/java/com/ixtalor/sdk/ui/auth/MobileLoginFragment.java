/*
 * Drives a phone-number login screen. initView binds the phone and code fields and three
 * single-click handlers, and initData prepares a countdown timer. sendSmsCode and doLogin each
 * validate the phone field before posting a form through ClientRequest. A successful code request
 * starts the countdown, which locks the send-code button. A successful login saves the account
 * under AuthType.MOBILE and reports to the OnAuthResultCallback set by the host. A popup of saved
 * MOBILE login records can refill the phone field, and the loading dialog is shown before each
 * request and dismissed in every success and error branch.
 */
package com.ixtalor.sdk.ui.auth;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.channel.ChannelHelper;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.adapter.LoginListAdapter;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Created through getDefault; when no OnAuthResultCallback is set, the outcome of saving the
 * account is not reported at all, while server rejections and network errors still show a toast.
 */
public class MobileLoginFragment extends BaseFragment {

    private EditText mobileEdit;
    private ImageView mobileLoginRecord;
    private EditText smsCodeEdit;
    private TextView sendSmsCode;
    private TextView loginButton;
    /**
     * The popup currently or last shown; kept so the next tap on the record icon, and a row click,
     * can dismiss it.
     */
    private PopupWindow popWnd;
    /**
     * Held in an AtomicReference so sendSmsCode can create a timer if initData has not run yet.
     * It runs on while the screen is paused; onDestroyView cancels whatever timer is present.
     */
    private final AtomicReference<CustomCountDownTimer> countDownTimer = new AtomicReference<>();
    /**
     * Created in initView, so sendSmsCode and doLogin depend on initView having run first.
     */
    private LoadingDialogWrapper loadingDialog;
    /**
     * Null until setOnAuthResultCallback is called; every use in doLogin checks for null.
     */
    private OnAuthResultCallback onAuthResultCallback;

    /**
     * Returns a new instance on each call, with no arguments attached.
     */
    public static MobileLoginFragment getDefault() {
        return new MobileLoginFragment();
    }

    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_phone_login";
    }

    @Override
    protected void initView(View rootView) {
        // The dialog is built before any click handler is bound, so every handler can show it.
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        mobileEdit = findViewById(rootView, "xt_edit_phone");
        mobileLoginRecord = findViewById(rootView, "xt_rl_record_icon");
        ViewHelper.setSingleClick(mobileLoginRecord, v -> showLoginRecordWindow());
        smsCodeEdit = findViewById(rootView, "xt_edit_verification_code");
        sendSmsCode = findViewById(rootView, "xt_send_code");
        ViewHelper.setSingleClick(sendSmsCode, v -> sendSmsCode());
        loginButton = findViewById(rootView, "xt_tv_login");
        ViewHelper.setSingleClick(loginButton, v -> doLogin());
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the view is torn down, because its callback writes to
        // sendSmsCode.
        if (countDownTimer.get() != null) {
            countDownTimer.get().cancel();
        }
        super.onDestroyView();
    }

    @Override
    protected void initData() {
        // Total 60 * 1000 = 60000 and step 1000 are passed to the timer; the callback set next is
        // the only place that changes the send-code button's text and clickability.
        countDownTimer.set(new CustomCountDownTimer(60 * 1000, 1000));
        countDownTimer.get().setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is made unclickable on each tick so no second code request can be
                // sent mid-countdown; a value of 42 would be shown as "42s".
                sendSmsCode.setClickable(false);
                sendSmsCode.setText(String.format("%ss", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button becomes clickable again and switches to the
                // retry label.
                sendSmsCode.setClickable(true);
                sendSmsCode.setText("重新获取");
            }
        });
    }

    private void sendSmsCode() {
        // Runs of spaces are removed before validation, so "123 4567 8901" is checked and sent as
        // "12345678901".
        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        //  验证账号是否为空
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        // isMobile is given 11 as the expected length; both checks return before the loading
        // dialog is shown, so nothing needs dismissing.
        if (!TextHelper.isMobile(mobile, 11)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("type", "login_phone");
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String result) throws Throwable {
                        // The raw response text is parsed into a ResultBody here, before onSuccess
                        // sees it.
                        return ResultBody.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        loadingDialog.dismiss();
                        // Code 1 is the only value treated as success; any other code shows the
                        // server's message and leaves the button usable.
                        if (result.getCode() == 1) {
                            ToastHelper.show("发送验证码成功!");

                            if(countDownTimer.get() == null) {
                                countDownTimer.set(new CustomCountDownTimer(60 * 1000, 1000));
                            }
                            // Starting the timer is what locks the button through onTick until
                            // onFinish.
                            countDownTimer.get().start();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Errors show a generic failure toast and log the exception message before
                        // the dialog is dismissed.
                        ToastHelper.show("发送验证码失败!");
                        LogUtil.e(ex.getMessage());
                        loadingDialog.dismiss();
                    }

                });
    }


    private boolean isShowPopwind = false;

    /**
     * A new PopupWindow is built on every tap, filled with the stored MOBILE login records; one
     * still showing is closed first. Picking a row copies its account into the phone field and
     * closes the popup.
     */
    private void showLoginRecordWindow() {
        // The earlier popup is closed before popWnd is replaced below, so repeated taps do not
        // stack windows.
        if (popWnd != null) {
            popWnd.dismiss();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        int popwindLayoutResId = ResHelper.getLayout(getActivity(), "xt_popwind_login_record");
        // Inflated without a parent, so the root's layout attributes are ignored and the size
        // comes from the PopupWindow settings below.
        View contentView = layoutInflater.inflate(popwindLayoutResId, null);
        ListView listView = findViewById(contentView, "list");
        // The same list object backs the adapter and the row-click handler, so a clicked position
        // maps directly to its record.
        List<LoginRecord> loginRecordList = AccountHelper.getDefault().findLoginRecordByType(AuthType.MOBILE);
        LoginListAdapter adapter = new LoginListAdapter(getActivity(), loginRecordList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String mobile = loginRecordList.get(position).getAccount();
            mobileEdit.setText(mobile);
            // popWnd is read at click time, when it already refers to the popup built below.
            popWnd.dismiss();
        });
        //  设置下拉框的宽度和edittext一样长
        LinearLayout parent = (LinearLayout) mobileEdit.getParent();


        popWnd = new PopupWindow(getActivity());
        popWnd.setContentView(contentView);
        popWnd.setWidth(parent.getWidth());
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable is set, so the inflated content supplies all visible
        // styling.
        popWnd.setOutsideTouchable(false);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Anchored to the whole parent row and shown 10 pixels below it.
        popWnd.showAsDropDown(parent, 0, 10);
        // The listener is attached after showing and only clears isShowPopwind.
        popWnd.setOnDismissListener(() -> isShowPopwind = false);
    }


    /**
     * Applies the same phone checks as sendSmsCode plus a non-empty code, then posts the login
     * form; the result reaches onAuthResultCallback only after the account has been stored.
     */
    private void doLogin() {
        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        //  验证账号是否为空
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }

        if (!TextHelper.isMobile(mobile, 11)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        String smsCode = TextHelper.getEditText(smsCodeEdit).replaceAll(" +", "");
        // Only emptiness is checked for the code; its length and format are left to the server.
        if (smsCode.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }
        // Channel id, device info and MAC address are sent along with the phone number and code.
        String promoteId = ChannelHelper.with().getChannel().getChannelId();
        Map<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("sms_code", smsCode);
        map.put("promote_id", promoteId);
        map.put("mobileconfig", DeviceHelper.getDeviceInfo());
        map.put("mac", DeviceHelper.getMacAddress());
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.phoneLogin, map, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String result) throws Throwable {
                        return Account.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        // The auth mode is written before the code is checked, so even a rejected
                        // login records MOBILE as the last mode used.
                        PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.MOBILE.name());
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            Account account = result.getData();
                            // The account is saved with the typed phone number under MOBILE;
                            // success is reported only once the save callback says it completed,
                            // and a failed save reports code -2.
                            AccountHelper.getDefault().save(account, mobile, AuthType.MOBILE, isSaveCompleted -> {
                                if (onAuthResultCallback != null) {
                                    if (isSaveCompleted) {
                                        onAuthResultCallback.onAuthSuccess(account, AuthType.MOBILE);
                                    } else {
                                        ToastHelper.show("登录失败");
                                        onAuthResultCallback.onAuthFailure(-2, "登录失败");
                                    }
                                }
                            });
                        } else {
                            // Server rejections pass the server's own code and message to the
                            // callback unchanged.
                            LogUtil.e("登录失败:" + result.getMsg());
                            ToastHelper.show(result.getMsg());
                            if (onAuthResultCallback != null) {
                                onAuthResultCallback.onAuthFailure(result.getCode(), result.getMsg());
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        loadingDialog.dismiss();
                        LogUtil.e("登录失败:" + ex.getMessage());
                        // Network failures use code -1; the toast appears only when no callback is
                        // set, so otherwise showing the error is up to the host.
                        if (onAuthResultCallback != null) {
                            onAuthResultCallback.onAuthFailure(-1, "网络异常");
                        } else {
                            ToastHelper.show("网络异常");
                        }
                    }

                });
    }


}
