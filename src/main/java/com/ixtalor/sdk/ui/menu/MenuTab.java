/*
 * Holds one menu entry: its title, its icon, the fragment shown when it is picked, and two mutable
 * flags, selection and badge visibility, which the menu adapter changes and reads when it draws
 * the rows.
 */
package com.ixtalor.sdk.ui.menu;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ResHelper;

public class MenuTab {
    private Drawable icon;
    private String title;
    private Fragment fragment;
    private boolean isSelected;
    /**
     * 默认是否显示角标
     */
    private boolean isShowBadgeView;

    public MenuTab(String title, Drawable icon, Fragment fragment, boolean isSelected) {
        this.title = title;
        this.icon = icon;
        this.fragment = fragment;
        this.isSelected = isSelected;
    }

    /**
     * Shorthand that always creates the tab unselected.
     */
    public static MenuTab create(String title, String iconRes, Fragment fragment) {
        return create(title, iconRes, fragment, false);
    }

    public static MenuTab create(String title, String iconRes, Fragment fragment, boolean isSelected) {
        // Looks up the icon by resource name through the application context, so no activity is
        // needed; the name is resolved to a drawable id at runtime rather than through a compiled
        // resource reference.
        Context context = ApplicationProvider.context();
        int drawableId = ResHelper.getDrawable(context, iconRes);
        Drawable drawableIcon = ContextCompat.getDrawable(context, drawableId);
        return new MenuTab(title, drawableIcon, fragment, isSelected);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isShowBadgeView() {
        return isShowBadgeView;
    }

    /**
     * The constructor does not set this flag, so every tab starts with its badge hidden until the
     * adapter turns it on.
     */
    public void setShowBadgeView(boolean showBadgeView) {
        isShowBadgeView = showBadgeView;
    }
}
