/*
 * Runs a background service that reports the current account's online or offline state to a report
 * endpoint on a repeating timer. setPlayerState records the account's pi and token and queues a
 * report about 100 ms later through ReportTaskHandler. When the tick fires, onTask posts the state
 * through ClientRequest, and the response handling either re-arms the handler with a delay of
 * several minutes or stops the service. Registration and the account fields are kept on a static
 * singleton, while the handler and onlineState belong to whichever instance is called. register
 * must have run for setPlayerState to start anything.
 */
package com.ixtalor.sdk.report;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

public class ReportTaskService extends Service implements ReportTaskHandler.OnTaskCallback, Callback.PrepareCallback<String, ResultBody<Integer>> {

    public static final int PLAYER_OFFLINE = 0;
    public static final int PLAYER_ONLINE = 1;

    /**
     * Lazily built with new, so it is a separate object from the instance the system creates when
     * the service starts.
     */
    private static volatile ReportTaskService service = null;

    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Set directly on the called instance, not through getService(), and sent as the bt parameter
     * on every tick.
     */
    private int onlineState = PLAYER_OFFLINE;//角色在线状态
    private boolean isRegister = false;
    private String currentAccountPi = "";
    private String currentAccountToken = "";

    /**
     * The handler is held only weakly; once it is collected getHandler builds a new one.
     */
    private WeakReference<ReportTaskHandler> handlerReference;

    public static ReportTaskService getService(){
        if (service == null){
            synchronized (ReportTaskService.class) {
                if (service == null){
                    service = new ReportTaskService();
                }
            }
        }
        return service;
    }

    public void register(){
        // An already registered service is stopped on this instance before the delayed start
        // below.
        if (getService().isRegister){
            stopSelf();
        }
        // The flag is set only when the delayed start runs, 100 ms later, so setPlayerState called
        // before then does nothing.
        TaskControllerImpl.with().postDelayed(() -> {
            getService().isRegister = true;
            ApplicationProvider.context().startService(getTaskServiceIntent());
        }, 100);
    }

    public void stop(){
        if (getService().isRegister){
            getService().isRegister = false;
            // The singleton is not the instance the system started, so the service is stopped
            // through its intent.
            ApplicationProvider.context().stopService(getTaskServiceIntent());
        }
    }

    private Intent getTaskServiceIntent(){
        Context context = ApplicationProvider.context();
        return new Intent(context, ReportTaskService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ReportTaskHandler taskHandler = new ReportTaskHandler();
        taskHandler.setCallback(this);
        this.handlerReference = new WeakReference<>(taskHandler);
        // START_STICKY makes the system recreate the service after it is killed and call this
        // again, which builds a fresh handler each time.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared state means no report is sent until register and setPlayerState run
        // again.
        getService().isRegister = false;
        getService().currentAccountPi = "";
        getService().currentAccountToken = "";
        LogUtil.e("Pi上报任务\t服务关闭");
    }

    /**
     * 设置角色状态
     * @param state 角色的在线与掉线
     */
    public void setPlayerState(int state) {
        ReportTaskHandler taskHandler = getHandler();
        if (taskHandler==null){
            return;
        }
        Account account = AccountHelper.getDefault().getAccount();
        // With no account both values become empty, and startReport then skips the request.
        getService().currentAccountPi = account != null ? account.getPi() : "";
        getService().currentAccountToken = account != null ? account.getToken() : "";
        if (AccountHelper.getDefault().isReport()) {
            if (getService().isRegister) {
                this.onlineState = state;
                // The pending tick is dropped and replaced by one 100 ms out, so a state change is
                // reported at once instead of at the next poll.
                taskHandler.removeTask();
                startPollingTask(false);
            }
        }
    }

    /**
     * 启动轮询任务
     */
    private void startPollingTask(boolean isDelay) {
        ReportTaskHandler taskHandler = getHandler();
        if (taskHandler==null){
            return;
        }
        // nextInt(9, 10) excludes its upper bound and so returns 9, giving 9 * 1000 * 60 = 540000
        // ms.
        int delayMillis = random.nextInt(9,10) * 1000 * 60;
        LogUtil.e("Pi上报任务消息延迟时间："+delayMillis+"毫秒");
        try {
            getHandler().removeTask();
            // isDelay false is used for the immediate report after a state change; true is used
            // for the next poll after a successful report.
            getHandler().sendMsgDelayed(isDelay?delayMillis:100);
        } catch (Exception e) {
            LogUtil.e("轮询Handler"+getHandler());
            // In this path the replacement always waits the full delay, whatever isDelay was.
            ReportTaskHandler newHandler = new ReportTaskHandler();
            newHandler.sendMsgDelayed(delayMillis);
            newHandler.setCallback(this);
            handlerReference = new WeakReference<>(newHandler);
        }
    }

    /**
     * A handler is created when no reference exists yet or when the one held was collected, so this
     * never returns null.
     */
    private ReportTaskHandler getHandler() {
        ReportTaskHandler taskHandler = handlerReference != null ? handlerReference.get() : null;
        if (taskHandler == null) {
            taskHandler = new ReportTaskHandler();
            taskHandler.setCallback(this);
            handlerReference = new WeakReference<>(taskHandler);
        }
        return taskHandler;
    }

    @Override
    public void onTask() {
        String currentTime = DateHelper.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
        LogUtil.e(currentTime + "执行Pi上报任务，任务类型："+onlineState);
        //任务，向服务器发送当前状态
        startReport(this.onlineState);
    }

    /**
     * 启动上报
     * @param state 角色的在线与掉线
     */
    private void startReport(int state) {
        // An empty token or a disabled report flag sends nothing, and because only a response
        // re-arms the handler, polling stops here.
        if (TextHelper.isNotEmpty(currentAccountToken) && AccountHelper.getDefault().isReport()) {
            HashMap<String, String> param = new HashMap<>();
            param.put("pi", currentAccountPi);
            param.put("di", DeviceHelper.getDeviceId());
            param.put("bt", String.valueOf(state));
            param.put("token", currentAccountToken);
            // String.replace changes every occurrence, so a host beginning with api. becomes wapi.
            String url = HostConstants.real_report.replace("api.","wapi.");
            ClientRequest.with().post(url, param, this);
        }
    }

    @Override
    public ResultBody<Integer> prepare(String body) throws Throwable {
        JSONObject jsonObject = new JSONObject(body);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        // On code 1 the payload is data.data_code, or 0 when data is absent. Other codes build a
        // result with only code and message.
        if (code == 1) {
            return ResultBody.create(data != null ? data.optInt("data_code") : 0, code, msg);
        } else {
            return ResultBody.create(code, msg);
        }
    }

    @Override
    public void onSuccess(ResultBody<Integer> result) {
        LogUtil.e("上报结果："+result.toString());
        // If stop cleared registration while the request was in flight, the next tick is dropped
        // and the service ends.
        if (!getService().isRegister){
            getHandler().removeTask();
            stopSelf();
            return;
        }
        if (result.getCode() == 1) {
            // A data_code of 1 keeps polling. Any other value only logs, leaving no tick queued
            // while the service stays running.
            if (result.getData() == 1) {
                startPollingTask(true);
            } else {
                LogUtil.e(result.getMsg());
            }
        } else {
            LogUtil.e("上报PI失败:" + result.getMsg());
            // A failed response code cancels the pending tick and stops the service.
            getHandler().removeTask();
            stopSelf();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        LogUtil.e("上报失败："+ex.getMessage());
        // Request or parse failures end polling and the service the same way as a failed code.
        getHandler().removeTask();
        stopSelf();
    }
}
