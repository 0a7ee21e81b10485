/*
 * Bound service that polls the online-time API while a token exists. onBind reads the account
 * identity, creates the heartbeat handler and schedules the first poll. Each tick, onTask posts
 * the token, and the response flows through prepare into onSuccess, onError or onCancelled. A
 * nonzero state with a callback set reports onAntiAddiction and stops rescheduling; every other
 * outcome reschedules after 2–3 minutes. An empty token stops both polling and the service.
 */
package com.ixtalor.sdk.addiction;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * 防沉迷服务类
 **/
public class AntiAddictionWorker extends Service implements AntiAddictionHandler.OnTaskCallback, Callback.PrepareCallback<String, ResultBody<Integer>> {

    /**
     * 账户类型
     */
    public static final String EXTRA_ACCOUNT_IDENTITY = "account_identity";

    /**
     * 防沉迷类型回调
     */
    private OnAntiAddictionCallback callback;

    /**
     * 账户类型
     */
    private boolean identity;

    /**
     * 防沉迷心跳Handler
     */
    private WeakReference<AntiAddictionHandler> handlerReference;

    /**
     * 随机数
     */
    private final ThreadLocalRandom random = ThreadLocalRandom.current();

    /**
     * 默认启动粘性服务
     *
     * @param intent  {@link Intent}
     * @param flags   启动标志
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system may recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * 创建并且启动轮询任务
     *
     * @param intent 用于传递账户类型
     * @return AntiAddictionBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The identity extra defaults to false and is echoed back through onAntiAddiction.
        identity = intent.getBooleanExtra(EXTRA_ACCOUNT_IDENTITY, false);
        AntiAddictionHandler handler = new AntiAddictionHandler();
        handler.setCallback(this);
        // The handler is held only weakly; getHandler recreates one only while no reference object
        // exists.
        handlerReference = new WeakReference<>(handler);
        LogUtil.e("防沉迷服务\t服务启动完成");
        // The first poll is delayed rather than immediate.
        sendPollingTask(true);
        return new AntiAddictionBinder();
    }

    /**
     * 设置防沉迷类型回调
     *
     * @param listener 回调
     */
    public void setOnAntiAddictionCallback(OnAntiAddictionCallback listener) {
        this.callback = listener;
    }

    @Override
    public void onDestroy() {
        LogUtil.e("防沉迷服务\t服务关闭");
        try {
            // Removes the pending poll so no request fires after the service is gone.
            if (getHandler() != null)
                getHandler().removeTask();
        } catch (Exception e) {
            LogUtil.e("防沉迷服务\t关闭时异常，异常信息：" + e.getMessage());
        }
        super.onDestroy();
    }


    /**
     * 定时心跳Handler
     *
     * @return AntiAddictionHandler
     */
    private AntiAddictionHandler getHandler() {
        // Lazily creates a handler only when no reference was ever set; otherwise returns the
        // referent as is.
        if (handlerReference == null) {
            AntiAddictionHandler handler = new AntiAddictionHandler();
            handler.setCallback(this);
            handlerReference = new WeakReference<>(handler);
        }
        return handlerReference.get();
    }

    @Override
    public void onTask() {
        LogUtil.e("防沉迷服务\t请求在线时长API");
        String token = AccountHelper.getDefault().getToken();

        // No token means no request: polling stops and the service stops itself.
        if (TextHelper.isEmpty(token)) {
            getHandler().removeTask();
            stopSelf();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("token", token);

        // This service is the callback, so the response is parsed in prepare and then handled in
        // onSuccess, onError or onCancelled.
        ClientRequest.with().post(HostConstants.getUserIndulgeNew, parameters, this);

    }

    @Override
    public ResultBody<Integer> prepare(String result) throws Throwable {
        // Example: {"code":1,"msg":"ok","data":{"code":2}} gives onSuccess code 1 and state 2; any
        // other outer code yields a body carrying only code and message.
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        String msg = json.optString("msg");
        JSONObject data = json.optJSONObject("data");

        if (code == 1) {
            int state = data.optInt("code");
            return ResultBody.create(state, code, msg);
        }

        return ResultBody.create(code, msg);
    }

    @Override
    public void onSuccess(ResultBody<Integer> result) {
        // The state is reported every time; for example, state 0 schedules the next poll, while
        // state 2 with a callback stops polling.
        if (result.getCode() == 1) {
            int state = result.getData();

            if (this.callback != null) {
                this.callback.onlineTimeState(state);
            }
            if (state != 0 && this.callback != null) {
                this.callback.onAntiAddiction(identity);
            } else {
                // 激活Handler继续轮询任务
                sendPollingTask(true);
            }

        } else {
            LogUtil.e("防沉迷轮询任务" + result.getMsg());
            // 激活Handler继续轮询任务
            sendPollingTask(true);
        }
    }

    /**
     * Failures keep polling alive by rescheduling with the normal delay.
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // 激活Handler继续轮询任务
        sendPollingTask(true);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        // 激活Handler继续轮询任务
        sendPollingTask(true);
    }

    /**
     * 重新启动防沉迷轮询任务
     *
     * @param identity 账户类型
     */
    public void restart(boolean identity) {
        // Stores the new identity and polls immediately instead of waiting.
        this.identity = identity;
        LogUtil.e("防沉迷服务\t重启防沉迷任务");
        sendPollingTask(false);
    }

    /**
     * 激活任务
     *
     * @param delayed false 立即执行, true 延迟执行
     */
    private void sendPollingTask(boolean delayed) {

        // 延迟2或3分钟
        int delayMillis = random.nextInt(2, 4) * 1000 * 60;
        // With nextInt(2, 4) the delay is 120000 or 180000 ms, and pending polls are removed first
        // so only one stays queued.
        try {
            getHandler().removeTask();
            if (!delayed) {
                getHandler().startTask();
            } else {
                getHandler().sendMsgDelayed(delayMillis);
            }
        } catch (Exception e) {
            // If handler calls throw, a fresh handler replaces the reference and is always
            // scheduled with the delay, whatever the delayed flag.
            LogUtil.e("轮询Handler" + getHandler());
            AntiAddictionHandler antiAddictionHandler = new AntiAddictionHandler();
            antiAddictionHandler.sendMsgDelayed(delayMillis);
            antiAddictionHandler.setCallback(this);
            handlerReference = new WeakReference<>(antiAddictionHandler);
        }
    }

    /**
     * Returns the service object itself, so clients in the same process call its methods directly.
     */
    public class AntiAddictionBinder extends Binder {

        /**
         * 获取服务
         *
         * @return AntiAddictionWorker 当前服务
         */
        public AntiAddictionWorker getService() {
            return AntiAddictionWorker.this;
        }
    }
}
