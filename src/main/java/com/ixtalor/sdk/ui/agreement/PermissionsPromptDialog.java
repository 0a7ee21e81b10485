/*
 * Shows a non-cancelable prompt that lists which phone-state and storage permissions are still
 * missing, asks the user to accept a privacy policy, then requests the permissions and hands
 * control to a caller-supplied listener once all are granted. View setup binds the widgets and
 * checkbox state; the data step fills a list of notes and attaches a footer holding a second list
 * of missing-permission rows; each resume rebuilds those rows and resizes the window. The confirm
 * click, the permission result callbacks and the privacy policy dialog share the checkbox flag,
 * the confirm view and the listener field.
 */
package com.ixtalor.sdk.ui.agreement;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.permissions.PermissionCallbacks;
import com.ixtalor.core.permissions.PermissionGranted;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.permissions.RationaleDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.Option;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.model.PermissionsDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请对话框
 */
public class PermissionsPromptDialog extends BaseDialogFragment implements PermissionCallbacks {
    /**
     * The same three permissions are both requested on confirm and counted in
     * onPermissionsGranted, so adding or removing one here changes what counts as a full grant.
     */
    public final static String[] PERMISSION = new String[]{ // 权限组
            Manifest.permission.READ_PHONE_STATE, // 手机
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 存储
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Passed with the request and matched by the annotation on requestPermissions, linking the
     * system result back to this dialog.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x7D0; // 请求权限代码
    private ImageView applicationIcon;
    private TextView applicationName;
    private ListView contentListView;
    /**
     * Created with the dialog rather than with the footer, so refreshPermissionsApplyList can feed
     * it even before the footer list exists.
     */
    private final PermissionsDescriptionListAdapter descriptionListAdapter = new PermissionsDescriptionListAdapter();
    private TextView confirm; // 确定
    /**
     * Runs after the dialog has been dismissed, once every permission is held; with no listener
     * set the dialog never closes by itself.
     */
    private View.OnClickListener listener;
    private ImageView privacyPolicyCheckIcon;
    private ListView permissionsListView;
    private XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks;
    /**
     * Starts checked, so the confirm button is enabled until the user unticks the box.
     */
    private boolean isCheckPrivacyPolicy = true;

    public void setOnExitGameCallbacks(XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_permissions_prompt";
    }

    @Override
    protected void initView(View view) {
        // Back presses and outside touches do nothing; the cancel button does not dismiss either,
        // it only invokes the exit callback.
        setCancelable(false);
        applicationIcon = findViewById(view, "xt_permissions_prompt_logo");
        applicationName = findViewById(view, "xt_permissions_prompt_title");
        contentListView = findViewById(view, "xt_permissions_description_list");
        TextView privacyPolicy = findViewById(view, "xt_privacy_policy");
        // setFlags replaces every paint flag with the underline flag alone, which is why
        // anti-aliasing and dithering are switched back on in the next two lines.
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        privacyPolicy.getPaint().setDither(true);
        privacyPolicy.setOnClickListener(v -> showPrivacyPolicy());

        LinearLayout privacyPolicyCheck = findViewById(view, "xt_privacy_policy_check");
        privacyPolicyCheckIcon = findViewById(view, "xt_privacy_policy_check_icon");
        privacyPolicyCheckIcon.setSelected(isCheckPrivacyPolicy);
        // Toggling keeps three things in step: the check icon, the confirm button's selected look,
        // and whether confirm reacts to clicks at all.
        privacyPolicyCheck.setOnClickListener(v -> {
            isCheckPrivacyPolicy = !isCheckPrivacyPolicy;
            privacyPolicyCheckIcon.setSelected(isCheckPrivacyPolicy);
            confirm.setSelected(isCheckPrivacyPolicy);
            confirm.setClickable(isCheckPrivacyPolicy);
        });

        // Only notifies the exit callback; if none was set, pressing cancel has no effect.
        findViewById(view, "xt_permissions_prompt_cancel").setOnClickListener(v -> {
            if (onExitGameCallbacks != null) {
                onExitGameCallbacks.onCallback();
            }
        });
        confirm = findViewById(view, "xt_permissions_prompt_confirm");
        // Matches the confirm button's initial look to the checkbox; it stays clickable because
        // setting a click listener makes the view clickable.
        confirm.setSelected(isCheckPrivacyPolicy);
        confirm.setOnClickListener(this::requestPermissions);
    }

    @Override
    protected void initData() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        applicationIcon.setImageResource(applicationInfo.icon);
        applicationName.setText(getApplicationName());
        // Holds the fixed notes read from a string array resource, unlike the footer list, which
        // changes with permission state.
        DescriptionListAdapter adapter = new DescriptionListAdapter(getActivity());
        // The footer is added before setAdapter, the order that older ListView versions require
        // for footers.
        contentListView.addFooterView(createFooterView(getActivity()));
        contentListView.setAdapter(adapter);
    }

    /**
     * Tries the manifest label resource first, then the game name from the SDK options, and falls
     * back to an empty string; labelRes is 0 when the label is not a resource, so that case skips
     * straight to the options.
     */
    private String getApplicationName() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        if (applicationInfo != null && applicationInfo.labelRes != 0) {
            return getString(applicationInfo.labelRes);
        }
        Option options = XTApiManager.getOptions();
        if (options != null && TextHelper.isNotEmpty(options.getGameName())) {
            return options.getGameName();
        }
        return "";
    }

    private View createFooterView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResHelper.getLayout(context, "xt_dialog_permissions_prompt_footer"), null);
        // Filling this field is what lets later refreshes post a height recalculation for the
        // footer list.
        permissionsListView = findViewById(view, "permissions_description_list");
        permissionsListView.setAdapter(descriptionListAdapter);
        refreshPermissionsApplyList();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation keeps the dialog alive here, so the window must be resized for the new
        // orientation.
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the rows on every resume drops any permission the user granted meanwhile, for
        // example in the app settings screen.
        refreshPermissionsApplyList();
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * In portrait both sides are three quarters of the screen; in landscape the width is still
     * three quarters but the height is derived from the window metrics, leaving a fixed 200 below
     * the usable height.
     */
    private void refreshWindowSize(Configuration configuration) {
        // Returns early when the host activity has no window, so neither branch touches a missing
        // window.
        if (getActivity().getWindow() == null) {
            return;
        }
        // For example, a 1080-wide screen gives 1080 × 0.75 = 810.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.75).intValue();
        int height = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenHeight(), 0.75).intValue();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDialogWidthAndHeight(width, height);
        } else {
            Window window = getDialog().getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android R on, the current window bounds and insets are used instead of the
                // display size.
                WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = metrics.getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                int insetsHeight = insets.top + insets.bottom;
                Rect rect = metrics.getBounds();
                // For example, bounds height 1080 with insets top 0 and bottom 48 gives 1080 − 48
                // − 200 = 832.
                params.height = rect.height() - insetsHeight - 200;
            } else {
                // Before R the raw display height is used with no inset subtraction.
                params.height = display.getHeight() - 200;
            }
            window.setAttributes(params);
        }
    }

    private void refreshPermissionsApplyList() {
        descriptionListAdapter.setDataChanged(getPermissionsApplyList());
        if (permissionsListView != null) {
            // Posted to the view's queue so the height is recalculated after the adapter change;
            // before the footer is built this list is null and only the adapter is updated.
            permissionsListView.post(() -> ViewHelper.autoCalculateListViewHeight(permissionsListView));
        }
    }

    /**
     * Builds one row per missing group, so the list is empty when everything is already held;
     * storage is a single row covering both storage permissions.
     */
    private List<PermissionsDescription> getPermissionsApplyList() {
        boolean checkReadPhoneStatePermission = PermissionHelper.hasPermissions(getActivity(), Manifest.permission.READ_PHONE_STATE);
        List<PermissionsDescription> descriptionList = new ArrayList<>();
        if (!checkReadPhoneStatePermission) {
            int checkRes = getDrawableId("xt_small_default_select");
            String title = getString("xt_permissions_device_info");
            String description = getString("xt_permissions_device_description");
            descriptionList.add(PermissionsDescription.create(checkRes, title, description));
        }

        boolean checkExternalStoragePermission = PermissionHelper.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!checkExternalStoragePermission) {
            int checkRes = getDrawableId("xt_small_default_select");
            String title = getString("xt_permissions_storage_info");
            String description = getString("xt_permissions_storage_description");
            descriptionList.add(PermissionsDescription.create(checkRes, title, description));
        }
        return descriptionList;
    }

    /**
     * Confirming in the policy dialog always sets the box to checked and re-enables confirm,
     * whatever its previous state.
     */
    public void showPrivacyPolicy() {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        dialog.showDialog(getChildFragmentManager(), "privacy_policy");
        dialog.setOnConfirmListener(v -> {
            isCheckPrivacyPolicy = true;
            privacyPolicyCheckIcon.setSelected(isCheckPrivacyPolicy);
            confirm.setSelected(isCheckPrivacyPolicy);
            confirm.setClickable(isCheckPrivacyPolicy);
        });
    }

    /**
     * The confirm click; after a full grant, onPermissionsGranted goes on to the listener instead.
     * Below API 23, permissions are granted at install, so it goes straight to the listener.
     */
    @PermissionGranted(REQUEST_PERMISSION_CODE)
    private void requestPermissions(View v) {
        // Checks all three permissions in PERMISSION together.
        boolean hasPermission = PermissionHelper.hasPermissions(getActivity(), PERMISSION);
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission) && listener != null) {
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // gone.
            dismissAllowingStateLoss();
            listener.onClick(v);
        } else {
            // Taken when any permission is missing on API 23 or later, and also whenever no
            // listener has been set.
            PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_CODE, PERMISSION);
        }
    }

    /**
     * Hands the raw result to the helper, which calls onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Proceeds only when the granted list is as long as PERMISSION; for example, granting
        // storage but not phone state gives 2 against 3 and the dialog stays open.
        if (listener != null && list.size() == PERMISSION.length) {
            dismissAllowingStateLoss();
            // No view triggered this path, so the listener receives null and must allow it.
            listener.onClick(null);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        boolean permanentlyDenied = PermissionHelper.somePermissionPermanentlyDenied(this, list);
        // An ordinary denial does nothing, leaving the dialog open so the user can press confirm
        // and be asked again.
        if (permanentlyDenied) {
            RationaleDialogFragment dialog = new RationaleDialogFragment();
            String tag = RationaleDialogFragment.class.getSimpleName();
            String content = getString("xt_permissions_setting_tips");
            String confirm = getString("xt_permissions_to_setting");
            Bundle bundle = RationaleDialogFragment.toBundle(content, confirm);
            dialog.setArguments(bundle);
            dialog.show(getChildFragmentManager(), tag);
            // Confirming the rationale opens this application's system settings page, where the
            // permission can be turned on by hand.
            dialog.setOnConfirmClickListener(v -> DeviceHelper.startCurrentApplicationSettingActivity(getActivity()));
        }
    }

    /**
     * Must be set before the user confirms, or a full grant never closes the dialog.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Read-only adapter over a string array fetched once at construction; a missing array gives
     * zero rows.
     */
    private static class DescriptionListAdapter extends BaseAdapter {
        private final String[] currentList;

        public DescriptionListAdapter(Context context) {
            this.currentList = ResHelper.getStringArray(context, "xt_permissions_description_note");
        }

        @Override
        public int getCount() {
            return currentList != null ? currentList.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return currentList != null ? currentList[position] : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder holder;
            // Standard holder reuse: inflate and tag on first use, otherwise reuse the tagged
            // holder instead of looking the view up again.
            if (convertView == null) {
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "xt_item_permissions_description_note"), null);
                holder = new ViewHolder();
                holder.noteText = ResHelper.findViewById(convertView, "permissions_description_note");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.noteText.setText(currentList != null ? currentList[position] : "");
            return convertView;
        }

        private static class ViewHolder {
            private TextView noteText;
        }
    }

    private static class PermissionsDescriptionListAdapter extends BaseAdapter {
        private final List<PermissionsDescription> currentList = new ArrayList<>();

        /**
         * Replaces the whole contents with a copy of the given rows and notifies the list, so
         * passing an empty list clears it.
         */
        public void setDataChanged(List<PermissionsDescription> data) {
            currentList.clear();
            currentList.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public Object getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "xt_item_permissions_description"), null);
                holder = new ViewHolder();
                holder.check = ResHelper.findViewById(convertView, "xt_permissions_description_check");
                holder.title = ResHelper.findViewById(convertView, "xt_permissions_description_title");
                holder.description = ResHelper.findViewById(convertView, "xt_permissions_description_content");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row shows its check icon, title and description from the stored entry; the icon
            // id comes from getPermissionsApplyList.
            PermissionsDescription description = currentList.get(position);
            holder.check.setImageResource(description.getCheck());
            holder.title.setText(description.getTitle());
            holder.description.setText(description.getDescription());
            return convertView;
        }

        public static class ViewHolder {
            private ImageView check;
            private TextView title;
            private TextView description;
        }
    }
}
