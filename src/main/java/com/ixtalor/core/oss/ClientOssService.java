/*
 * Uploads local files to an OSS bucket in batches and reports start, progress and the combined
 * outcome to one OnUploadCallback on the main thread. A caller sets an OSSConfig and a callback on
 * the shared instance, then calls asyncTask. asyncTask checks the config and connectivity, posts a
 * start message with the file count, and queues a background task that issues one asynchronous put
 * per file under a date-based key. Every SDK callback becomes a Message to UploadResultHandler,
 * which collects successes and failures and reports once their sum reaches the count. The config,
 * the handler and the last key time sit in atomics shared across threads.
 */
package com.ixtalor.core.oss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("ALL")
public class ClientOssService {
    /**
     * These are the what codes of messages to UploadResultHandler; each one selects one branch of
     * its switch.
     */
    private final static int REQUEST_START_CODE = 198;
    private final static int REQUEST_PROGRESS_CODE = 199;
    private final static int REQUEST_SUCCESS_CODE = 200;
    private final static int REQUEST_FAILURE_CODE = 201;
    private final static int REQUEST_ERROR_CODE = 202;

    /**
     * With the holder idiom, the singleton is created when getService first touches this class,
     * through class initialization.
     */
    private static class SingletonHolder {
        private final static ClientOssService singleton = new ClientOssService();
    }

    private final ClientConfiguration configuration = new ClientConfiguration();
    private final AtomicReference<OSSConfig> ossConfigReference = new AtomicReference<>();
    private final AtomicReference<UploadResultHandler> handlerReference = new AtomicReference<>();
    /**
     * Holds the millisecond value of the last generated file name, so that each new key can be
     * made strictly later.
     */
    private final AtomicLong lastKeyMillis = new AtomicLong();

    private ClientOssService() {
        // 配置OSS请求相关信息
        configuration.setConnectionTimeout(15 * 1000);
        configuration.setSocketTimeout(15 * 1000);
        // Limits the client to five concurrent requests, and a failed request is retried at most
        // two more times.
        configuration.setMaxConcurrentRequest(5);
        configuration.setMaxErrorRetry(2);
        // The handler is created eagerly, so it is bound to the main looper before any upload
        // posts to it.
        handlerReference.set(new UploadResultHandler());
    }

    public static ClientOssService getService() {
        return SingletonHolder.singleton;
    }

    private ClientConfiguration getConfiguration() {
        return configuration;
    }

    private OSSConfig getConfig() {
        return ossConfigReference.get();
    }

    public void setConfig(OSSConfig config) {
        this.ossConfigReference.set(config);
    }

    public void setOnUploadCallback(OnUploadCallback onUploadCallback) {
        getHandler().setCallback(onUploadCallback);
    }

    /**
     * Keeps only the second element of each pair, which for a success is the endpoint plus the key
     * and for a failure is the error text. Null or empty input yields a new empty list, not null.
     */
    public List<String> getFileUris(List<Pair<File, String>> result) {
        if (result != null && !result.isEmpty()) {
            List<String> data = new ArrayList<>();
            for (Pair<File, String> uri : result) {
                data.add(uri.second);
            }
            return data;
        } else {
            return new ArrayList<>();
        }
    }

    public void asyncTask(File... files) {
        // Delegates through the singleton rather than this; the varargs array is wrapped as a
        // fixed-size list.
        getService().asyncTask(Arrays.asList(files));
    }

    public void asyncTask(List<File> files) {
        final OSSConfig config = getConfig();
        // A null or invalid config ends the call with a single error message; no start message is
        // sent, so the handler's counts are left untouched.
        if (config == null || !config.isValid()) {
            getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ERROR_CODE, "上传失败"));
            return;
        }
        // A lost connection also sends one error and returns. Past this check, the start message
        // carrying files.size() is queued before any upload, so the handler knows the count first.
        // An empty list gives a count of 0, and the handler then reports an empty onSuccess at
        // once.
        if (!ApplicationProvider.isConnected()) {
            getHandler().sendMessage(getHandler().obtainMessage(REQUEST_ERROR_CODE, "网络异常"));
            return;
        }

        // 通知开始上传及任务数量
        getHandler().sendMessage(getHandler().obtainMessage(REQUEST_START_CODE, files.size()));
        // 逐一上传图片
        executeTask(getClient(config), files, config.getBucketName(), config.getEndpoint());
    }

    /**
     * Builds a client from a token credential provider (key id, secret, security token) with the
     * CDN URL as its endpoint, through ApplicationProvider's default pool executor, whose execute
     * returns the client. Each batch gets a new client.
     */
    private OSS getClient(OSSConfig config) {
        return ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            // 构造鉴权对象
            OSSCredentialProvider provider = new OSSStsTokenCredentialProvider(
                    config.getAccessKeyId(), config.getAccessKeySecret(), config.getSecurityToken());
            return new OSSClient(ApplicationProvider.context(), config.getCdnUrl(), provider, getConfiguration());
        });
    }

    private void executeTask(final OSS ossClient, final List<File> files,
                             final String bucketName, final String endpoint) {
        // The loop runs on a pool thread, and each put is asynchronous, so the results of one
        // batch can arrive in any order and on other threads; only the handler puts them in
        // sequence.
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            for (File file : files) {
                // The key is made before the request, so the success callback can report it for
                // this file.
                final String objectKey = getImageUriKey();
                // 创建上传请求，配置上传参数：bucketName 为您在 OSS 上的 Bucket，ObjectKey 为您在 OSS 上存储的文件名称，uploadFilePath 为文件本地路径
                PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, file.getPath());
                // 设置上传进度回调
                request.setProgressCallback((requestObj, currentSize, totalSize) -> {
                    // The local path travels with each progress report, so the callback can tell
                    // the files of a batch apart.
                    final UploadProgress progress = new UploadProgress(requestObj.getUploadFilePath(), currentSize, totalSize);
                    getHandler().sendMessage(getHandler().obtainMessage(REQUEST_PROGRESS_CODE, progress));
                });
                // 异步上传图片
                ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // The reported address is the endpoint followed directly by the key, with
                        // no separator added between them.
                        Message message = getHandler().obtainMessage(REQUEST_SUCCESS_CODE, Pair.create(file, endpoint + objectKey));
                        getHandler().sendMessage(message);
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        String errorMessage = "";
                        // A service-side error on its own leaves the text empty; only a client
                        // exception supplies a message.
                        if (clientException != null) {
                            // 客户端异常，例如网络异常等
                            errorMessage = clientException.getMessage();
                        }
                        // Failures count toward the batch total just as successes do.
                        Message message = getHandler().obtainMessage(REQUEST_FAILURE_CODE, Pair.create(file, errorMessage));
                        getHandler().sendMessage(message);
                    }
                });
            }
        });
    }

    /**
     * objectKey的格式,如自定义文件夹路径：xxx/user/test.jpg
     *
     * @return imageUriKey
     */
    private String getImageUriKey() {
        // The folder is today's date in the default locale, so a key has the form image,
        // separator, yyyyMMdd, separator, name.
        String folder = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        return "image" + File.separator + folder + File.separator + getFileName();
    }

    private String getFileName() {
        // Each key takes a later millisecond than the one before, so files of one batch never
        // share a key.
        long currentTimeMillis = lastKeyMillis.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
        // With a non-empty username, the name is the username followed by the millisecond value.
        // Otherwise it is a random double in [0,1) added to that value and printed as a double,
        // for example in E notation.
        String account = AccountHelper.getDefault().getUsername();
        if (!TextHelper.isEmpty(account)) {
            return account + currentTimeMillis;
        } else {
            return (Math.random() + currentTimeMillis) + "";
        }
    }

    /**
     * Returns the shared handler, creating a new one if the reference holds none.
     */
    final UploadResultHandler getHandler() {
        if (handlerReference.get() == null) {
            handlerReference.set(new UploadResultHandler());
        }
        return handlerReference.get();
    }

    /**
     * Bound to the main looper, so the result lists, taskCount and every OnUploadCallback call are
     * handled on the main thread only.
     */
    static class UploadResultHandler extends Handler {
        private OnUploadCallback onUploadCallback;
        /**
         * Pairs arrive in completion order, not in the order the files were given.
         */
        private final List<Pair<File, String>> completed = new ArrayList<>();
        private final List<Pair<File, String>> failure = new ArrayList<>();
        /**
         * The number of results expected for the current batch, set by the start message.
         */
        private int taskCount = 0;

        public UploadResultHandler() {
            super(Looper.getMainLooper());
        }

        public void setCallback(OnUploadCallback onUploadCallback) {
            this.onUploadCallback = onUploadCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_START_CODE:
                    taskCount = (int) msg.obj;
                    if (onUploadCallback != null) {
                        onUploadCallback.onStart();
                    }
                    break;
                case REQUEST_PROGRESS_CODE:
                    if (onUploadCallback != null) {
                        UploadProgress progress = (UploadProgress) msg.obj;
                        onUploadCallback.onProgress(progress.getUploadPath(), progress.getCurrentSize(), progress.getTotalSize());
                    }
                    break;
                case REQUEST_SUCCESS_CODE:
                    // Success and failure messages only fill the lists; falling out of the switch
                    // leads to the completion check below.
                    completed.add((Pair<File, String>) msg.obj);
                    break;
                case REQUEST_FAILURE_CODE:
                    failure.add((Pair<File, String>) msg.obj);
                    break;
                case REQUEST_ERROR_CODE:
                    if (onUploadCallback != null) {
                        onUploadCallback.onFailure((String) msg.obj);
                    }
                    // No upload started, so no batch ends here.
                    return;
            }
            // For example, three files with two successes and one failure reach 2 + 1 == 3 and
            // report once. Copies of the lists are passed, and the lists are cleared and the count
            // reset only when a callback is set.
            if (completed.size() + failure.size() == taskCount) {
                if (onUploadCallback != null) {
                    onUploadCallback.onSuccess(new ArrayList<>(completed), new ArrayList<>(failure));
                    completed.clear();
                    failure.clear();
                    taskCount = 0;
                }
            }
        }
    }
}
