/*
 * Bottom-sheet dialog that lets the user pick one secondary account from a scrolling wheel.
 * Callers build its arguments with toBundle, which packs the accounts as a parcelable list.
 * initView styles the wheel and wires the cancel and confirm buttons. initData then reads the list
 * back and fills the wheel, starting at the first entry. Confirm passes the chosen account to the
 * callback given to setOnCallback and closes the dialog.
 */
package com.ixtalor.sdk.ui.common;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.widget.wheelview.OptionWheelView;
import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.ixtalor.sdk.data.model.SecondaryAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountSelectorDialog extends BaseDialogFragment {

    public static Bundle toBundle(List<SecondaryAccount> accountList) {
        // A null input becomes an empty list. The copy into a new ArrayList is needed because
        // putParcelableArrayList accepts only an ArrayList.
        List<SecondaryAccount> currentList = accountList != null ? accountList : new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_ACCOUNT_LIST, new ArrayList<>(currentList));
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_account_selector";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    private static final String EXTRA_ACCOUNT_LIST = "account_list";

    private OptionWheelView wheelView;

    private Callback.Callable<SecondaryAccount> onCallback;

    public void setOnCallback(Callback.Callable<SecondaryAccount> onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected void initView(View view) {
        wheelView = findViewById(view, "game_account_wheel");
        wheelView
            .setTextSize(16)
            .setLineSpacingMultiplier(2.0F)
            .setTextColor(Color.parseColor("#333333"))
            .setTextColorHint(Color.parseColor("#999999"))
            .setDividerColor(Color.parseColor("#FFD8D8D8"));

        findViewById(view, "game_account_wheel_cancel").setOnClickListener(v -> dismiss());
        findViewById(view, "game_account_wheel_confirm").setOnClickListener(v -> {
            OptionWheelView.Result result = wheelView.getSelectedResultIndex();
            ArrayWheelAdapter<?> wheelAdapter = wheelView.firstAdapter();

            // Confirm acts only when the wheel has an adapter and the selected index is inside its
            // items; with an empty list nothing happens and the dialog stays open.
            if (wheelAdapter != null && wheelAdapter.getItemsCount() > result.index1) {
                // The cast holds because initData fills the wheel from the SecondaryAccount list
                // stored in the arguments.
                SecondaryAccount secondaryAccount = (SecondaryAccount) wheelAdapter.getItem(result.index1);

                if (onCallback != null) {
                    onCallback.call(secondaryAccount);
                }

                // dismissAllowingStateLoss does not throw if the fragment state has already been
                // saved.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);

        // Missing arguments fall back to an empty bundle, which gives an empty wheel instead of a
        // crash.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        List<SecondaryAccount> list = arguments.getParcelableArrayList(EXTRA_ACCOUNT_LIST);

        wheelView.setAdapter(list != null ? list : Collections.emptyList());
        wheelView.getFirstWheelView().setCurrentItem(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The gravity is applied again after a configuration change, so the dialog stays anchored
        // to the bottom.
        setGravity(Gravity.BOTTOM);
    }

}
