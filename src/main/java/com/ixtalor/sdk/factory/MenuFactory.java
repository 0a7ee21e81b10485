/*
 * Shows and hides the floating menu dialog for the current activity, sending players without an
 * authorized token to the login dialog instead. It closes the menu when the activity pauses or is
 * destroyed. Both show and dismiss catch any exception and only log it.
 */
package com.ixtalor.sdk.factory;

import android.app.Activity;
import android.app.Fragment;

import com.ixtalor.core.util.LogUtil;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.ui.menu.MenuFragment;

/**
 * 悬浮菜单处理类
 */
public class MenuFactory extends XTApiAbstract {

    /**
     * One fixed tag lets show and dismiss find the same menu fragment.
     */
    private static final String MENU_TAG = MenuFragment.class.getSimpleName();

    public MenuFactory(Activity activity) {
        super(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dismiss();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dismiss();
    }

    /**
     * Players without an auth token get the login dialog; otherwise any visible menu is removed
     * before a new one is shown, so only one exists.
     */
    public void show() {
        if (!AccountHelper.getDefault().isAuthToken()){
            XTApiManager.with(getActivity()).auth().showAuthDialog();
            return;
        }
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag(MENU_TAG);
            if (fragment != null && fragment.isVisible()) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            MenuFragment menuFragment = new MenuFragment();
            menuFragment.showDialog(getFragmentManager(), MENU_TAG);
        } catch (Exception e) {
            LogUtil.e("show menu failure!");
        }
    }

    /**
     * Dismisses only when the fragment with the tag is visible and is a MenuFragment.
     */
    public void dismiss() {
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag(MENU_TAG);
            if (fragment.isVisible() && fragment instanceof MenuFragment) {
                ((MenuFragment) fragment).dismiss();
            }
        } catch (Exception e) {
            LogUtil.e("dismiss menu failure!");
        }
    }
}
