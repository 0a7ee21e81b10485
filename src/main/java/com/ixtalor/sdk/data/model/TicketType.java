package com.ixtalor.sdk.data.model;

/**
 * The three lists of the player's coupons and vouchers; mode is sent as the "type" parameter of
 * getMyCoupon and getMyVoucher.
 */
public enum TicketType {
    UNUSED(1),//未使用
    USED(2),//已使用
    EXPIRED(3);//已过期

    /**
     * Send mode, not ordinal(): UNUSED has ordinal 0 but mode 1.
     */
    public final int mode;

    TicketType(int mode) {
        this.mode = mode;
    }
}
