/*
 * Shows a non-cancelable bottom sheet during automatic login, with a spinning loading image, a
 * status line naming the app and a switch-account button. The start callback runs once from
 * initData, so it has to be set before the dialog is shown; the switch callback is read at click
 * time. Layout and animation are set up again on resume and stopped on pause and view teardown.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.Option;
import com.ixtalor.sdk.XTApiManager;

public class AutoLoginDialog extends BaseDialogFragment {

    private ImageView loadingView;
    private TextView gameNameView;
    private TextView switchAccountView;

    private Animation loadingAnimation;

    /**
     * Both callbacks may stay null; each call site checks before running them.
     */
    private Runnable onStartAutoLoginCallback;
    private Runnable onSwitcherAccountCallback;

    public void setOnStartAutoLoginCallback(Runnable onStartAutoLoginCallback) {
        this.onStartAutoLoginCallback = onStartAutoLoginCallback;
    }

    public void setOnSwitcherAccountCallback(Runnable onSwitcherAccountCallback) {
        this.onSwitcherAccountCallback = onSwitcherAccountCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_auto_login";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.BottomSheetDialog";
    }

    @Override
    protected void initView(View view) {
        // Back presses and outside taps do not close the sheet; it stays until the host dismisses
        // it.
        setCancelable(false);
        loadingView = findViewById(view, "xt_img_switch_account_loading");
        gameNameView = findViewById(view, "xt_tv_switch_account_loading");
        switchAccountView = findViewById(view, "xt_btn_switch_account");
    }

    @Override
    protected void initData() {
        if (onStartAutoLoginCallback != null) {
            onStartAutoLoginCallback.run();
        }
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), getAnim("xt_loading_progress_anim"));
        loadingView.startAnimation(loadingAnimation);
        loadingAnimation.start();
        // With an app name "Demo" the line reads "Demo，登录中..."; with an empty name only the bare
        // status text is shown.
        String gameName = getApplicationName();
        if (TextHelper.isEmpty(gameName)) {
            gameNameView.setText("登录中...");
        } else {
            gameNameView.setText(String.format("%s，登录中...", gameName));
        }

        switchAccountView.setOnClickListener(v -> {
            if (onSwitcherAccountCallback != null) {
                onSwitcherAccountCallback.run();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gravity and width are set again here and on configuration change, so after rotation the
        // sheet spans the new screen width.
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
        // The loading animation, cancelled on pause, runs again.
        loadingView.startAnimation(loadingAnimation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hasStarted guard skips cancel when the animation never ran.
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }
    }

    /**
     * Prefers the manifest label resource; when labelRes is 0, as for a literal-string or absent
     * label, it falls back to the game name in the SDK options, and returns an empty string if
     * neither is set.
     */
    private String getApplicationName() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        if (applicationInfo != null && applicationInfo.labelRes != 0) {
            return getString(applicationInfo.labelRes);
        }
        Option options = XTApiManager.getOptions();
        return options != null && TextHelper.isNotEmpty(options.getGameName()) ? options.getGameName() : "";
    }
}
