/*
 * Listener that PayResultDispatcher calls with each payment result code.
 */
package com.ixtalor.sdk.ui.payment;

public interface OnPayResultCallback {

    void onPayResult(int code);
}
