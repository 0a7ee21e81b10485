/*
 * Top-level card screen with a toolbar and two tabs, coupons and vouchers, each backed by a page
 * in a ViewPager. Tab clicks and pager swipes both go through setTabSelected, so label styling and
 * the current page stay in step. The toolbar's back button only runs the Runnable given to
 * setOnBackCallback, and does nothing when none is set.
 */
package com.ixtalor.sdk.ui.ticket;

import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;

public class TicketListFragment extends BaseFragment {
    private TextView couponTab;
    private TextView voucherTab;
    private ViewPager viewPager;

    /**
     * May be null; it is checked at click time, so it can be set before or after the view is
     * built.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_ticket_list";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "ticket_list_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitle("我的卡券");
        toolBar.setTitleCentered(false);
        // Leaving the screen is up to the host; the fragment does nothing itself beyond calling
        // the callback.
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        couponTab = findViewById(rootView, "ticket_list_coupon");
        couponTab.setOnClickListener(v -> {
            setTabSelected(0, true);
        });

        voucherTab = findViewById(rootView, "ticket_list_voucher");
        voucherTab.setOnClickListener(v -> {
            setTabSelected(1, true);
        });

        viewPager = findViewById(rootView, "ticket_list_view_pager");
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position, false);
            }
        });
    }

    @Override
    protected void initData() {
        ViewPagerAdapter<BaseFragment> adapter = new ViewPagerAdapter<>(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // This order fixes the indices setTabSelected uses: 0 for coupons and 1 for vouchers.
        adapter.setDataChanged(Pair.create("优惠券", new CouponListFragment()),
                Pair.create("代金券", new VoucherListFragment()));
        // Asks the pager to keep both pages alive, so each nested list keeps its loaded state
        // while the other is shown.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Sets the starting tab style; false because no page change is requested here.
        setTabSelected(0, false);
    }

    /**
     * The selected tab is 16sp and the other 12sp. An index other than 0 or 1 changes no styling
     * but still moves the pager when isSwitchPage is true.
     */
    private void setTabSelected(int index, boolean isSwitchPage) {
        switch (index) {
            case 0:
                couponTab.setSelected(true);
                couponTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                voucherTab.setSelected(false);
                voucherTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                break;
            case 1:
                couponTab.setSelected(false);
                couponTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                voucherTab.setSelected(true);
                voucherTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
        }
        if (isSwitchPage) {
            viewPager.setCurrentItem(index, false);
        }
    }
}
