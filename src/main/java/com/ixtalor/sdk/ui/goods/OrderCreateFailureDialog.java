/*
 * Shows a dialog that cannot be dismissed with back or an outside tap and offers two buttons. One
 * button closes the dialog and finishes the hosting activity. The other forwards the click to the
 * listener given through setAuthListener. Each time the dialog starts or the configuration
 * changes, its width is reset to a share of the screen width.
 */
package com.ixtalor.sdk.ui.goods;

import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;

/**
 * 返回游戏
 */

public class OrderCreateFailureDialog extends BaseDialogFragment {

  private View.OnClickListener authListener;

  @Override
  protected String getLayoutResName() {
    return "xt_dialog_order_create_failure";
  }

  @Override
  protected void initView(View rootView) {
    // With cancel disabled, the user has to choose one of the two buttons.
    setCancelable(false);
    findViewById(rootView, "xt_tv_sure").setOnClickListener(v -> {
      dismissAllowingStateLoss();
      getActivity().finish();
    });
    // If no listener has been set, this button does nothing and the dialog stays open.
    findViewById(rootView, "xt_tv_continue_auth").setOnClickListener(v -> {
      if (authListener != null) {
        authListener.onClick(v);
      }
    });
  }

  public void setAuthListener(View.OnClickListener authListener) {
    this.authListener = authListener;
  }

  @Override
  public void onStart() {
    super.onStart();
    refreshWindowSize();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    refreshWindowSize();
  }

  /**
   * Portrait uses 0.75 of the screen width and landscape uses 0.5. For example, a 1080 px screen
   * gives 810 px in portrait and 540 px in landscape. The height always wraps the content.
   */
  private void refreshWindowSize() {
    if (getActivity().getWindow() == null) {
      return;
    }
    double scale;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      scale = 0.75;
    } else {
      scale = 0.5;
    }
    int screenWidth = DisplayHelper.getScreenWidth();
    int width = BigDecimalHelper.multiplyOperation(screenWidth, scale).intValue();
    setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
  }
}
