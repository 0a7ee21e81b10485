/*
 * Base for plain fragments whose layout and resources are looked up by name through ResHelper.
 * onCreateView inflates the layout named by getLayoutResName without attaching it to the
 * container. onViewCreated makes the root clickable, then calls initView and initData in that
 * order, so views are found before data is bound to them.
 */
package com.ixtalor.core.base;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.util.ResHelper;

public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        handleRootViewFocus(view);
        initView(view);
        initData();
    }


    protected void initView(View view) {}
    protected void initData() {}
    protected abstract String getLayoutResName();


    /**
     * Makes the root view consume clicks and lets children take focus before it.
     */
    private void handleRootViewFocus(View view) {
        // A clickable root takes touches itself, so taps on empty areas do not reach views of a
        // fragment or activity underneath.
        view.setClickable(true);
        // Only a ViewGroup has descendant focusability; a plain View root is just made clickable.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }



    /**
     * Returns the resolved style id, unlike the dialog base, whose dialogStyle returns the style
     * name.
     */
    protected int dialogStyle() {
        return ResHelper.getStyle(getActivity(), "AppTheme.ThemeOverlay.AlertDialog");
    }

    protected <T extends View> T findViewById(View view, String id) {
        return view.findViewById(ResHelper.getId(getActivity(), id));
    }

    protected String getString(String id) {
        return ResHelper.getString(getActivity(), id);
    }


    /**
     * The drawable is found by name and then loaded through ContextCompat using the host activity,
     * so this needs the fragment to be attached.
     */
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
}
