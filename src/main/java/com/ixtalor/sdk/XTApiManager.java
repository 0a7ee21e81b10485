/*
 * Entry singleton of the SDK, built around one Activity: the constructor creates the auth, menu,
 * payment and picture-selector modules through XTApiFactory and listens for sensor events. Every
 * register overload funnels into register(Option, Runnable), which stores the checked option
 * statically, sets the completion flag, configures host URLs and the updater, then runs the
 * completion callback. The menu(), auth(), pay() and pictureSelector() accessors throw until that
 * flag is set. Floating-window visibility needs both a stored preference and an auth token, and is
 * checked on resume, on sensor events and in setFloating.
 */
package com.ixtalor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.floating.FloatingWindowImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.SensorHelper;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.UpdateHelper;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.factory.AuthFactory;
import com.ixtalor.sdk.factory.MenuFactory;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.factory.PictureSelectorFactory;
import com.ixtalor.sdk.factory.XTApiFactory;
import com.ixtalor.sdk.report.ReportTaskService;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.util.List;

/**
 * 鲜兔API管理器入口类
 */
public class XTApiManager extends IXTApiManager implements SensorHelper.OnSensorEventListener {

    /**
     * 悬浮状态键
     */
    private static final String KEY_FLOATING_WINDOW_STATUS = "xian_tu_floating_window";

    /**
     * 单列鞥构造校验防止重复
     */
    private volatile static XTApiManager manager = null;
    /**
     * SDK初始化参数选项
     */
    private static Option option;
    /**
     * Payment module, created in the constructor but handed out by pay() only after register has
     * completed.
     */
    private final PaymentFactory paymentFactory;
    /**
     * Picture selector module, which also receives every onActivityResult forwarded from the host
     * Activity.
     */
    private final PictureSelectorFactory pictureSelectorFactory;
    /**
     * 模块工厂
     */
    private final MenuFactory menuFactory;
    /**
     * 验证身份工厂
     */
    private final AuthFactory authFactory;
    /**
     * 确保初始化(register)完毕后调用才可以使用SDK
     */
    private boolean isRegisterCompleted;

    /**
     * 构造单列管理器
     *
     * @param activity 构造所需的Activity
     * @return 管理器单例
     */
    public static IXTApiManager with(Activity activity) {

        // Double-checked locking on the volatile field builds one instance; once it exists, the
        // activity passed to later calls is ignored.
        if (manager == null) {
            synchronized (XTApiManager.class) {
                if (manager == null) {
                    manager = new XTApiManager(activity);
                }
            }
        }
        return manager;
    }

    /**
     * 初始化SDK
     *
     * @param activity 初始化所需的Activity
     */
    public XTApiManager(Activity activity) {
        super(activity);
        // Each module is built from the same activity before register runs, so the final fields
        // are never null; readiness is enforced by isRegisterCompleted instead.
        authFactory = XTApiFactory.create(activity, AuthFactory.class);
        menuFactory = XTApiFactory.create(activity, MenuFactory.class);
        paymentFactory = XTApiFactory.create(activity, PaymentFactory.class);
        pictureSelectorFactory = XTApiFactory.create(activity, PictureSelectorFactory.class);
        // The manager becomes the sensor listener, so each sensor event reaches onSensorEvent and
        // may toggle the floating window.
        new SensorHelper(activity).setOnSensorEventListener(this);
    }

    /**
     * 使用Asset中的配置文件获取注册参数信息
     *
     * @see XTApiManager#register(String, Runnable)
     */
    @Override
    public void register(String fileName) {
        // Delegates with a null listener, so the caller gets no completion notice.
        register(fileName, null);
    }

    /**
     * 初始化SDK
     *
     * @param fileName                     Asset 获取配置信息所需的标识符
     * @param onInitializationCompletedListener 当SDK初始化完成时候回调
     */

    @Override
    public void register(String fileName, Runnable onInitializationCompletedListener) {
        // Whatever Option.getOption builds from the asset name is passed on, so a null result
        // reaches the NullPointerException check below.
        register(Option.getOption(fileName), onInitializationCompletedListener);
    }

    /**
     * 初始化SDK
     *
     * @param option {@link Option}
     * @see XTApiManager#register(Option, Runnable)
     */


    @Override
    public void register(Option option) {
        register(option, null);
    }

    /**
     * 初始化SDK
     *
     * @param option                        {@link Option}
     * @param onInitializationCompletedListener 当SDK初始化完成时候回调
     */

    @Override
    public void register(Option option, Runnable onInitializationCompletedListener) {
        // A null option throws before any state changes, leaving isRegisterCompleted false and
        // every module accessor still throwing.
        if (option == null)
            throw new NullPointerException("请检查SDK初始化参数!");
        // The checked option is held statically, so getOptions and the setters see it without an
        // instance reference.
        XTApiManager.option = Option.checkOptionParams(option);
        // From here on, menu(), auth(), pay() and pictureSelector() return their modules instead
        // of throwing.
        isRegisterCompleted = true;
        // Host URLs are derived from the option's IP address, so requests made by the modules use
        // this address.
        HostConstants.initUrl(option.getIpAddress());
        UpdateHelper.getInstance().init(getActivity());



        // The listener runs synchronously on the calling thread, after all initialization steps
        // above.
        if (onInitializationCompletedListener != null) {
            onInitializationCompletedListener.run();
        }
    }



    /**
     * 返回SDK初始化参数
     *
     * @return 未初始化时抛出异常 {@link NullPointerException}
     */
    public static Option getOptions() {
        if (XTApiManager.option == null)
            throw new NullPointerException("请检查SDK初始化参数!");
        return XTApiManager.option;
    }

    /**
     * 设置是否自动登录
     *
     * @param isAuto 开关
     */


    @Override
    public void setSwitchAccountAutoLogin(boolean isAuto) {
        // Writes into the statically stored option, so register must have run before this is
        // called.
        XTApiManager.option.setSwitchAccountAutoLogin(isAuto);
    }

    @Override
    public void setScreenOrientation(ActivityOrientation orientation) {
        XTApiManager.option.setScreenOrientation(orientation);
    }


    /**
     * 处理当Activity恢复时逻辑
     *
     * @param activity 当前Activity
     */

    @Override
    public void onActivityResumed(Activity activity) {
        // On resume the window is shown only when the stored preference (default true) and an auth
        // token are both present; for example, preference false with a token present dismisses it.
        boolean isAuthTokenPresent = AccountHelper.getDefault().isAuthToken();
        boolean isShowFloatingWindow =
                PreferencesHelper.getDefault().getBoolean(KEY_FLOATING_WINDOW_STATUS, true);
        if (isShowFloatingWindow && isAuthTokenPresent) {
            FloatingWindowImpl.with().show();
        } else {
            FloatingWindowImpl.with().dismiss();
        }


    }


    /**
     * 处理当Activity销毁时逻辑
     *
     * @param activity 当前Activity
     */

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying the activity stops the report service and logs out through auth(), which
        // throws if register never completed.
        ReportTaskService.getService().stop();
        auth().logout();

    }

    @Override
    public void onSensorEvent() {
        // A sensor event only toggles the window when the preference is on and a token exists;
        // otherwise it is ignored.
        boolean isAuthToken = AccountHelper.getDefault().isAuthToken();
        boolean isShowFloatingWindow =
                PreferencesHelper.getDefault().getBoolean(KEY_FLOATING_WINDOW_STATUS);
        if (!isShowFloatingWindow || !isAuthToken) {
            return;
        }
        // Flips the current state: a showing window is dismissed, a hidden one is shown.
        if (FloatingWindowImpl.with().isShowing()) {
            FloatingWindowImpl.with().dismiss();
        } else {
            FloatingWindowImpl.with().show();
        }
    }

    /**
     * 返回当前SDK版本
     *
     * @return v 2.X
     */

    @Override
    public String getVersion() {
        return "2.1.1";
    }

    /**
     * 返回菜单模块
     *
     * @return {@link MenuFactory}
     */

    @Override
    public MenuFactory menu() {
        // Same readiness guard as the other module accessors.
        if(!isRegisterCompleted){
            throw new RuntimeException("SDK初始化未完成!");
        }
        return menuFactory;
    }

    /**
     * 设置是否显示悬浮窗
     *
     * @param visible 开关
     */

    @Override
    public void setFloating(boolean visible) {


        // Without a token the auth dialog is shown and the stored preference is left unchanged.
        boolean isAuthToken = AccountHelper.getDefault().isAuthToken();
        if (!isAuthToken) {
            auth().showAuthDialog();
            return;
        }
        // The game's choice is kept: a resumed game and a shake read it back.
        PreferencesHelper.getDefault().put(KEY_FLOATING_WINDOW_STATUS, visible);

        // When visible, a window already showing is dismissed and shown again rather than left as
        // it is.
        if (visible) {
            if (FloatingWindowImpl.with().isShowing()) {
                FloatingWindowImpl.with().dismiss();
            }
            FloatingWindowImpl.with().show();
        } else {
            FloatingWindowImpl.with().dismiss();
        }

    }

    /**
     * 返回认证账户模块
     *
     * @return {@link AuthFactory}
     */

    @Override
    public AuthFactory auth() {
        if(!isRegisterCompleted){
            throw new RuntimeException("SDK初始化未完成!");
        }
        return authFactory;
    }

    /**
     * 设置注销回调
     *
     * @param onLogoutListener 当执行注销时回调
     */

    @Override
    public void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks onLogoutListener) {
        // Uses the field directly instead of auth(), so callbacks can be set before register
        // completes.
        authFactory.setOnLogoutCallbacks(onLogoutListener);
    }

    @Override
    public void showExitGameAlertDialog(final XTApiCallbacks.OnExitGameCallbacks onExitGameListener) {
        // With no activity, no dialog is shown and the exit callback never fires.
        if (getActivity() == null) {
            return;
        }
        // Only the confirm action calls onExitGameListener; a null listener makes confirm do
        // nothing beyond closing.
        new MsgAlertDialog.Builder()
                .setTitle("退出游戏")
                .setMessage("是否退出游戏")
                .setOnConfirmListener(v -> {
                    if (onExitGameListener != null)
                        onExitGameListener.onCallback();
                }).show(getFragmentManager());
    }

    /**
     * 设置退出游戏回调
     *
     * @param onExitGameListener 当退出游戏时回调
     */

    @Override
    public void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks onExitGameListener) {

        authFactory.setOnExitGameCallbacks(onExitGameListener);
    }

    @Override
    public void exitGameProgress() {
        // The launcher is brought to the front first, then every tracked activity is finished and
        // the process is killed.
        if (getActivity() != null) {
            Intent intentHome = new Intent(Intent.ACTION_MAIN);
            intentHome.addCategory(Intent.CATEGORY_HOME);
            intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intentHome);
        }
        List<Activity> activities = ApplicationProvider.getActivitiesByApplication();
        for (Activity activity : activities) {
            activity.finish();
        }
        // Kills this process by its own pid; System.exit follows as a second termination step.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * 设置当验证账户后回调
     *
     * @param onAuthenticationListener 当前回调
     */

    @Override
    public void setOnAuthenticationCallbacks(XTApiCallbacks.OnAuthenticationCallbacks onAuthenticationListener) {
        authFactory.setOnAuthenticationCallbacks(onAuthenticationListener);
    }

    /**
     * 设置当获取在线时长时回调
     *
     * @param onlineTimeListener 在线时长回调
     */

    @Override
    public void setOnlineTimeCallbacks(XTApiCallbacks.OnlineTimeCallbacks onlineTimeListener) {
        authFactory.setOnlineTimeCallbacks(onlineTimeListener);
    }

    /**
     * 返回支付模块
     *
     * @return {@link PaymentFactory}
     */

    @Override
    public PaymentFactory pay() {
        if(!isRegisterCompleted){
            throw new RuntimeException("SDK初始化未完成!");
        }
        return paymentFactory;
    }

    /**
     * 返回图片选择模块
     *
     * @return {@link PictureSelectorFactory}
     */

    @Override
    public PictureSelectorFactory pictureSelector() {
        if(!isRegisterCompleted){
            throw new RuntimeException("SDK初始化未完成!");
        }
        return pictureSelectorFactory;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarded with the current activity without checking register state, since the module
        // field is always set.
        pictureSelectorFactory.setOnActivityResult(getActivity(), requestCode, resultCode, data);
    }


}
