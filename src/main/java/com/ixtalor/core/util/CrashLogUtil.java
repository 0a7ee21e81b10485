/*
 * Uploads a crash log file to OSS object storage using short-lived credentials fetched from the
 * server. uploadExceptionToServer skips files with no size and posts to the upload-config
 * endpoint. It copies the credential and bucket fields from the reply into static fields, then on
 * a new thread builds the OSSClient and an object key. It then hands off to asyncUpLoad, which
 * deletes the local file once the put succeeds. The singleton, its Context and these static fields
 * are shared by all callers, and each config reply replaces them.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogUtil {
    private static CrashLogUtil crashLogUtil;
    /**
     * Replaced on every getInstance call; the OSSClient constructor and the cache-dir branch of
     * the success callback both read the latest value.
     */
    private static Context mContext;
    public static String accessKeySecret;
    public static String accessKeyId;
    public static String expiration;
    public static String securityToken;
    public static String bucketName;
    public static String endpoint;
    public static String savePath;
    /**
     * Assigned on the upload thread just before asyncUpLoad reads it; asyncUpLoad returns without
     * uploading while it is null.
     */
    OSSClient ossClient;

    /**
     * Lazy singleton with no synchronization; the context argument is stored even when the
     * instance already exists.
     */
    public static CrashLogUtil getInstance(Context context) {
        mContext = context;
        if (crashLogUtil == null) {
            crashLogUtil = new CrashLogUtil();
        }
        return crashLogUtil;
    }

    /**
     * Returns true only when external storage is mounted for reading and writing;
     * MEDIA_MOUNTED_READ_ONLY counts as unavailable.
     */
    public static boolean isSDAvailable() {
        String sdState = Environment.getExternalStorageState();
        return sdState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 开启线程上传崩溃日志到OSS
     */
    public void uploadExceptionToServer(String file_path, String file_name) {
        LogUtil.e("进来uploadExceptionToServer");

        // A reported size of zero or less ends the call before any network request is made.
        if (FileHelper.getFileOrDirSize(new File(file_path)) <= 0) {
            return;
        }
        ClientRequest.with().post(HostConstants.getOssUploadConfig, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only code 1 counts as success; any other code logs the server's msg and
                    // uploads nothing.
                    if (object.optInt("code") == 1) {
                        JSONObject data = object.optJSONObject("data");
                        LogUtil.e("上传配置信息：bucketName=" + data.optString("bucketName")
                                + ", endpoint=" + data.optString("endpoint"));
                        // Keys are case-sensitive: the credential fields are read capitalised,
                        // while bucketName, endpoint and savePath are camelCase; optString yields
                        // an empty string for an absent key.
                        accessKeySecret = data.optString("AccessKeySecret");
                        accessKeyId = data.optString("AccessKeyId");
                        expiration = data.optString("Expiration");
                        securityToken = data.optString("SecurityToken");
                        bucketName = data.optString("bucketName");
                        endpoint = data.optString("endpoint");
                        savePath = data.optString("savePath");

                        //使用服务端下发的临时密钥以STS方式创建客户端
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            /*使用自己的获取STSToken的类*/
                                OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken) {
                                    @Override
                                    public OSSFederationToken getFederationToken() {

                                        // Only delegates, so the token is always the fixed STS
                                        // triple passed to the constructor.
                                        return super.getFederationToken();
                                    }
                                };

                                ClientConfiguration conf = new ClientConfiguration();
                                conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
                                conf.setSocketTimeout(15 * 1000); // socket超时15秒
                                conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
                                conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
                                OSSLog.enableLog(); //开启OSS日志
                                // Each upload builds a fresh client and overwrites the shared
                                // ossClient field before asyncUpLoad reads it.
                                ossClient = new OSSClient(mContext, endpoint, credentialProvider, conf);
                                // 获取时间
                                final long upload_start = System.currentTimeMillis();
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                String time = df.format(new Date(upload_start));
                                long currentTimeMillis = System.currentTimeMillis();
                                String objectKey = "crash_log/"
                                        + DateHelper.formatDate(currentTimeMillis, "yyyy")
                                        + DateHelper.formatDate(currentTimeMillis, "MM")
                                        + DateHelper.formatDate(currentTimeMillis, "dd") + "/" + XTApiManager.getOptions().getGameName()
                                        + "/" + Build.MANUFACTURER + Build.MODEL + time + file_name;
                                asyncUpLoad(endpoint,
                                        bucketName,
                                        objectKey,
                                        file_path);

                            }
                        }).start();
                    } else {
                        LogUtil.e("获取OSS上传配置失败:" + object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // A failed config request is only logged, so no upload happens and the file is
                // kept.
                LogUtil.i(throwable.getMessage());
            }
        });

    }

    /**
     * 异步上传
     */
    private void asyncUpLoad(String endpoint,String bucketName, String uploadKey, String uploadFilePath) {
        // Returns silently when the key or path is empty or no client exists. In that case no
        // callback fires and the file stays on disk.
        if ((TextHelper.isEmpty(uploadKey) || TextHelper.isEmpty(uploadFilePath)) || ossClient == null) {
            return;
        }
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, uploadKey, uploadFilePath);

        // 异步上传时可以设置进度回调
        put.setProgressCallback((request, currentSize, totalSize) -> LogUtil.d("PutObjectcurrentSize: " + currentSize + " totalSize: " + totalSize));

        // asyncPutObject returns at once and reports the outcome later through the callback below.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                String crashLogPath = endpoint.substring(7);
                LogUtil.e("crashLogPath:" + crashLogPath);
                //获取的外部存储路径
                String logPath = "";
                if (CrashLogUtil.isSDAvailable()) {
                    LogUtil.e("有外部存储");
                    logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Crash/xtsdkcrash/crash_log.txt";
                } else {
                    LogUtil.e("没有外部存储");
                    logPath = mContext.getCacheDir().getAbsolutePath() + "/Crash/xtsdkcrash/crash_log.txt";
                }
                //每次上传完删除log日志
                File crashlogFile = new File(uploadFilePath);
                crashlogFile.delete();
                LogUtil.e("崩溃上传成功！");
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                // Client and service errors are checked independently because either argument may
                // be null; nothing is retried here beyond the client's configured retries.
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

}
