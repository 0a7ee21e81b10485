/*
 * Base for activities whose layout, views and other resources are looked up by name through
 * ResHelper instead of generated ids. onCreate applies the orientation from the XTApiManager
 * options, sets the layout named by the subclass, then calls initView and initData. onDestroy puts
 * back the orientation the activity had requested before.
 */
package com.ixtalor.core.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.XTApiManager;

public abstract class BaseActivity extends Activity {

    private int defaultOrientation;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved before the configured orientation is applied, so onDestroy can restore it; when no
        // orientation is configured, the same value is simply written back.
        defaultOrientation = getRequestedOrientation();
        ActivityOrientation orientation = XTApiManager.getOptions().getScreenOrientation();
        if (orientation != null) {
            setRequestedOrientation(orientation.orientation);
        }
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, and initView runs before initData, so views exist by the time
        // data is bound to them.
        setContentView(ResHelper.getLayout(this, getLayoutResName()));
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        setRequestedOrientation(defaultOrientation);
        super.onDestroy();
    }

    protected void initView() {}
    protected void initData() {}
    protected abstract String getLayoutResName();

    /**
     * The id is resolved by name on each call; the caller picks T, and a mismatched type fails
     * with ClassCastException where the result is assigned.
     */
    protected <T extends View> T findViewById(String id) {
        return this.findViewById(ResHelper.getId(this, id));
    }

    protected String getString(String id) {
        return ResHelper.getString(this, id);
    }

    protected Drawable getDrawable(String idStr) {
        return getResources().getDrawable(getDrawableId(idStr), getTheme());
    }


    protected int getDrawableId(String id) {
        return ResHelper.getDrawable(this, id);
    }

    protected int getAnim(String id) {
        return ResHelper.getAnim(this, id);
    }

    protected int getStyle(String keyStr) {
        return ResHelper.getStyle(this, keyStr);
    }

    protected int getColor(String name) {
        return ResHelper.getColor(this, name);
    }
}
