/*
 * Keeps a process-wide application Context and default thread pool, and offers helpers built on
 * that context: resources, network state, default image options and database configs for the HTTP
 * cache and cookies. The context is either stored by register or looked up lazily through
 * reflection on the framework's ActivityThread; every helper needing a context goes through
 * context(). getActivitiesByApplication walks private framework fields to list live activities,
 * and findActivityByClass searches that list.
 */
package com.ixtalor.core.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.ixtalor.core.db.DbManager;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.image.ImageOptions;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 应用上下文
 *
 */
public class ApplicationProvider {

    public static final String TAG = "XTSDK-v2.1.1";

    /**
     * Atomic holders, so a value set on one thread is seen by others; both start empty until
     * register or the first lazy lookup.
     */
    private static final AtomicReference<Context> CONTEXT_PROVIDER = new AtomicReference<>();
    private static final AtomicReference<DefaultPoolExecutor> DEFAULT_POOL_EXECUTOR = new AtomicReference<>();

    /**
     * 注册
     *
     * @param context Context
     */
    public static void register(Context context) {
        // A null context is ignored and leaves both holders unchanged, so a later context() falls
        // back to reflection.
        if (context == null) return;
        // Stored as passed, not converted to its application context as the reflective path does.
        CONTEXT_PROVIDER.set(context);
        DEFAULT_POOL_EXECUTOR.set(DefaultPoolExecutor.getDefault());
    }

    /**
     * 获取上下文
     *
     * @return Context
     */
    public static Context context() {
        // Once set, the stored context wins; otherwise the Application is found by reflection and
        // its application context is cached, and a failed lookup throws NullPointerException.
        if (CONTEXT_PROVIDER.get() != null) return CONTEXT_PROVIDER.get();

        Application application = getApplicationByReflect();
        if (application == null) {
            throw new NullPointerException(TAG + "获取到的Context为空!");
        }
        CONTEXT_PROVIDER.set(application.getApplicationContext());
        return CONTEXT_PROVIDER.get();
    }

    /**
     * 获取 Resources
     *
     * @return Resources
     */
    public static Resources getResources() {
        return context().getResources();
    }

    /**
     * 默认线程池
     *
     * @return ThreadPoolExecutor
     */
    public static DefaultPoolExecutor getDefaultPoolExecutor() {
        if (DEFAULT_POOL_EXECUTOR.get() != null) return DEFAULT_POOL_EXECUTOR.get();
        DEFAULT_POOL_EXECUTOR.set(DefaultPoolExecutor.getDefault());
        return DEFAULT_POOL_EXECUTOR.get();
    }

    /**
     * 获取 Application 上下文
     *
     * @return Application
     */
    public static Application getApplicationByReflect() {
        try {
            // Calls ActivityThread.currentActivityThread() and then getApplication() on the result
            // by name; any reflection failure is logged and yields null.
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClazz.getMethod("currentActivityThread").invoke(null);
            return (Application) activityThreadClazz.getMethod("getApplication").invoke(activityThread);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            LogUtil.e(e.getMessage());
        }
        return null;
    }

    /**
     * 缓存数据库
     *
     * @return DbManager.DaoConfig
     */
    public static DbManager.DaoConfig getHttpCacheDbConfig() {

        // Write-ahead logging is enabled on each open, and at version 2 the upgrade listener drops
        // the whole database rather than migrating its tables, so cached entries are discarded.
        return new DbManager.DaoConfig()
                .setDbName("http_cache.db")
                .setDbVersion(2)
                .setDbOpenListener(db -> db.getDatabase().enableWriteAheadLogging())
                .setDbUpgradeListener((db, oldVersion, newVersion) -> {

                    try {
                        db.dropDb();
                    } catch (DbException e) {
                        LogUtil.e(e.getMessage(), e);
                    }

                });

    }

    /**
     * Cookie数据库
     *
     * @return DbManager.DaoConfig
     */
    public static DbManager.DaoConfig getHttpCookieDbConfig() {

        // Same setup as the cache database but at version 1; its upgrade listener would likewise
        // drop the stored cookies.
        return new DbManager.DaoConfig()
                .setDbName("http_cookie.db")
                .setDbVersion(1)
                .setDbOpenListener(db -> db.getDatabase().enableWriteAheadLogging())
                .setDbUpgradeListener((db, oldVersion, newVersion) -> {

                    try {
                        db.dropDb();
                    } catch (DbException e) {
                        LogUtil.e(e.getMessage(), e);
                    }

                });
    }

    /**
     * 图片加载默认参数
     *
     * @return ImageOptions
     */
    public static ImageOptions getImageDefaultOption() {
        // Resolves a drawable id by resource name for the failure image; the options scale to fill
        // the view and do not ignore GIFs.
        int failureImage = ResHelper.getDrawable(context(), "xt_icon_sdk_logo");
        return new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(failureImage)
                .setIgnoreGif(false)
                .build();
    }

    /**
     * 网络连接
     *
     * @return boolean
     */
    public static boolean isConnected() {
        Context context = context();
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields false; otherwise the result is that network's connected state.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return ((netInfo != null) && netInfo.isConnected());
    }

    /**
     * 查找activity
     *
     * @param tClass 字节码
     * @return activity
     */
    public static Activity findActivityByClass(Class<?> tClass) {
        for (Activity activity : getActivitiesByApplication()) {
            // Compares exact classes, so a subclass of tClass does not match; the first match in
            // map order is returned, or null when none matches.
            if (activity.getClass() == tClass) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 当前进程中activity
     *
     * @return 所有activity集合
     */
    public static List<Activity> getActivitiesByApplication() {
        List<Activity> activities = new ArrayList<>();
        Application app = getApplicationByReflect();
        // Without an Application the list stays empty rather than throwing.
        if (app == null) {
            return activities;
        }
        try {
            // Follows Application.mLoadedApk to its mActivityThread and then that object's
            // mActivities map; each field is private, hence setAccessible.
            Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(app);
            Field mActivityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            // 获取mActivities变量
            Field mActivitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            // A non-Map value, including null, ends with an empty list.
            if (!(mActivities instanceof Map)) {
                return activities;
            }
            Map arrayMap = (Map) mActivities;

            for (Object entry : arrayMap.entrySet()) {
                Object value = ((Map.Entry) entry).getValue();
                // 获取到Activity的变量activity
                Class activityClientRecordClass = value.getClass();

                // Each value is the framework's per-activity record; its "activity" field holds
                // the instance, which is still null before the activity is created and is skipped.
                Field activityField = activityClientRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Object activity = activityField.get(value);
                if (activity != null) {
                    activities.add((Activity) activity);
                }
            }
        } catch (Exception e) {
            // Any failure along the chain is printed, and whatever activities were collected
            // before it are returned.
            System.out.println("获取当前进程中Activity栈异常" + e.getMessage());
        }
        return activities;
    }

}
