/*
 * Runs the SDK's startup maintenance: init first uploads a crash log left in the app cache, then
 * posts the channel's version and promote fields to the update endpoint. The callback's prepare
 * step turns the raw response into a ResultBody whose data is the download href. onSuccess then
 * opens UpdateDialog on the given Activity only when the code is 1 and the href is non-empty. The
 * helper keeps no state besides its shared instance.
 */
package com.ixtalor.sdk.data.api;

import android.app.Activity;
import android.os.Bundle;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.CrashLogUtil;
import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.channel.ChannelHelper;
import com.ixtalor.sdk.ui.common.UpdateDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 更新组件
 */
public class UpdateHelper {

    private static volatile UpdateHelper helper;

    public static UpdateHelper getInstance() {
        if (helper == null) {
            synchronized (UpdateHelper.class) {
                helper = new UpdateHelper();
            }
        }
        return helper;
    }

    private UpdateHelper() {
    }

    /**
     * Needs a live Activity: it is handed to the crash uploader and later hosts the update dialog
     * through its FragmentManager.
     */
    public void init(Activity activity) {
        uploadCrash(activity);
        getUpdateResult(activity);
    }

    //上传奔溃日志
    private void uploadCrash(Activity activity) {
        // The path is cacheDir/Crash/xtsdkcrash/crash_log.txt, built by nesting
        // FileHelper.createFile calls; the upload is started only when that file exists on disk.
        File crashFile = FileHelper.createFile(
                FileHelper.createFile(
                        FileHelper.createFile(ApplicationProvider.context().getCacheDir(), "Crash")
                        , "xtsdkcrash")
                , "crash_log.txt");
        if (crashFile != null && crashFile.exists()) {
            LogUtil.e("file exists");
            CrashLogUtil crashLogUtil = CrashLogUtil.getInstance(activity);
            crashLogUtil.uploadExceptionToServer(crashFile.getPath(), crashFile.getName());
        } else {
            LogUtil.e("file not exists");
        }
    }

    /**
     * 获取更新内容
     */
    public void getUpdateResult(Activity activity) {
        // These values come from the packaged channel file with ChannelHelper's fallbacks, so
        // version is empty when that file supplied none.
        ChannelHelper.Channel channel = ChannelHelper.with().getChannel();

        HashMap<String, String> params = new HashMap<>();
        params.put("version", channel.getVersion());
        params.put("promote_id", channel.getChannelId());
        params.put("promote_account", channel.getChannelName());

        ClientRequest.with().post(HostConstants.getUpdateInfo, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            // For a response such as {"code":1,"msg":"ok","data":{"href":"h"}} this yields data h
            // with code 1; without a data object the body carries only code and msg. A string that
            // is not JSON makes new JSONObject throw out of prepare.
            @Override
            public ResultBody<String> prepare(String s) throws Throwable {
                LogUtil.e("游戏版本更新：" + s);
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    String href;
                    if (dataJson != null) {
                        href = dataJson.optString("href");
                    } else {
                        href = "";
                    }
                    return ResultBody.create(href, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<String> resultBody) {
                // Any code other than 1 ends here without logging or showing anything.
                if (resultBody.getCode() == 1) {
                    String href = resultBody.getData();
                    if (TextHelper.isNotEmpty(href)) {
                        showUpdateDialog(activity, href);
                    } else {
                        LogUtil.e("当前游戏暂无更新！");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failures are only logged; there is no retry, so the update check waits for the
                // next init.
                LogUtil.e(ex.getMessage());
            }
        });
    }

    /**
     * The href travels to the dialog inside its bundle, and the fragment is tagged with the dialog
     * class's simple name.
     */
    private void showUpdateDialog(Activity activity, String href) {
        Bundle bundle = UpdateDialog.toBundle(href);
        UpdateDialog dialog = new UpdateDialog();
        dialog.showDialog(activity.getFragmentManager(), UpdateDialog.class.getSimpleName(), bundle);
    }
}
