/*
 * Base for dialog fragments built from resources named by string, with the same resource helpers
 * as the activity and fragment bases. onCreate registers the fragment for host-activity lifecycle
 * events and sets an untitled style looked up by name; onCreateView inflates the subclass layout.
 * onViewCreated applies the configured orientation and runs initView, then initData. onDestroyView
 * restores the orientation saved in onViewCreated, and onActivityDestroyed dismisses the dialog
 * when the host goes away. showDialog adds this fragment under a tag, first removing any visible
 * fragment with that tag.
 */
package com.ixtalor.core.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.XTApiManager;

public abstract class BaseDialogFragment extends DialogFragment implements ActivityLifecycleCallback {
    /**
     * The host activity's requested orientation, captured in onViewCreated and written back in
     * onDestroyView.
     */
    private int defaultOrientation;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册激活检测
        ActivityLifecycleCompat.register(getActivity(), this);
        // The style is resolved from the name that dialogStyle returns, so a subclass changes the
        // style by overriding that method; STYLE_NO_TITLE drops the dialog's title area.
        int dialogStyle = ResHelper.getStyle(getActivity(), dialogStyle());
        setStyle(DialogFragment.STYLE_NO_TITLE, dialogStyle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read before the configured orientation is set, so the restore in onDestroyView returns
        // the activity to its own setting.
        defaultOrientation = getActivity().getRequestedOrientation();
        ActivityOrientation orientation = XTApiManager.getOptions().getScreenOrientation();
        if (orientation != null) {
            getActivity().setRequestedOrientation(orientation.orientation);
        }
        initView(view);
        initData();
    }


    protected void initView(View view) {}

    protected void initData() {}

    protected abstract String getLayoutResName();

    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.AlertDialog";
    }

    protected <T extends View> T findViewById(View view, String id) {
        return view.findViewById(ResHelper.getId(getActivity(), id));
    }

    protected String getString(String id) {
        return ResHelper.getString(getActivity(), id);
    }


    protected Drawable getDrawable(String idStr) {
        return ContextCompat.getDrawable(getActivity(), getDrawableId(idStr));
    }


    protected int getDrawableId(String id) {
        return ResHelper.getDrawable(getActivity(), id);
    }

    protected int getAnim(String id) {
        return ResHelper.getAnim(getActivity(), id);
    }

    protected int getStyle(String keyStr) {
        return ResHelper.getStyle(getActivity(), keyStr);
    }

    protected int getColor(String name) {
        return ResHelper.getColor(getActivity(), name);
    }

    protected int getDimen(String name) {
        return ResHelper.getDimen(getActivity(), name);
    }
    
    protected void setDialogWidth(Number width) {
        setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void setDialogHeight(Number height) {
        setDialogWidthAndHeight(WindowManager.LayoutParams.WRAP_CONTENT, height);
    }

    /**
     * Call only once the dialog exists, since getDialog() is used without a null check. A null
     * window or size leaves the layout unchanged. Number accepts WRAP_CONTENT or a measured size,
     * and intValue truncates, so 320.8f becomes 320 pixels.
     */
    protected void setDialogWidthAndHeight(Number width, Number height) {
        Window window = getDialog().getWindow();
        if (window == null || width == null || height == null) return;
        window.setLayout(width.intValue(), height.intValue());
    }

    protected void setGravity(int gravity) {
        Window window = getDialog().getWindow();
        if (window == null) return;
        window.setGravity(gravity);
    }
    
    protected void setDimAmount(float dimAmount) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
    }

    @Override
    public void onDestroyView() {
        getActivity().setRequestedOrientation(defaultOrientation);
        super.onDestroyView();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            // Nothing is dismissed when the fragment is detached or the host has no fragment
            // manager. The transaction only serves as a non-null check and is never committed.
            if (getActivity() == null || getActivity().getFragmentManager() == null) return;
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            if (transaction != null) {
                // Allowing state loss lets the dismissal go through even after the host has saved
                // its instance state. Any exception is logged with the class name instead of being
                // thrown.
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtil.e(getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * The tag defaults to the class's simple name, so two instances of one class share a tag, and
     * the second removes the first if it is visible.
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager) {
        return showDialog(manager, getClass().getSimpleName(), null);
    }
    
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager, String tag) {
        return showDialog(manager, tag, null);
    }

    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager, String tag, 
                                                                 Bundle args) {
        try {
            // A visible fragment already under this tag is removed first, so a tag holds only one
            // visible dialog at a time.
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null && fragment.isVisible()) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            if (args != null) setArguments(args);
            // Calling show twice throws once the fragment is added, so an already added dialog is
            // returned without being shown again. It is added allowing state loss, so an answer
            // that comes while the game is in the background still shows it on return.
            if (!isAdded()) {
                manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            }
            // The cast is unchecked: the caller picks the type, and a wrong one fails with
            // ClassCastException at the assignment. An exception during either transaction makes
            // the method return null.
            return (Dialog)this;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
