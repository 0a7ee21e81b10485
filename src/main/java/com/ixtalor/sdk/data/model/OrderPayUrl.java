package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.factory.PaymentFactory;

/**
 * A third-party payment to complete: the pay code (alipay / wxpay) and its result, which is the
 * pay page's HTML or the content of the QR code. Passed to the pay screens as a Parcelable.
 */
public class OrderPayUrl implements Parcelable {

    private final String name;
    private final String result;

    private OrderPayUrl(String name, String result) {
        this.name = name;
        this.result = result;
    }

    /**
     * Reads name and then result, the order in which writeToParcel writes them.
     */
    protected OrderPayUrl(Parcel in) {
        name = in.readString();
        result = in.readString();
    }

    public static final Creator<OrderPayUrl> CREATOR = new Creator<OrderPayUrl>() {
        @Override
        public OrderPayUrl createFromParcel(Parcel in) {
            return new OrderPayUrl(in);
        }

        @Override
        public OrderPayUrl[] newArray(int size) {
            return new OrderPayUrl[size];
        }
    };

    public static OrderPayUrl create(String name, String result) {
        return new OrderPayUrl(name, result);
    }

    public String getResult() {
        return result;
    }

    /**
     * The constant is the receiver, so a null name returns false instead of throwing.
     */
    public boolean hasAliPay() {
        return PaymentFactory.PAYMENT_METHOD_ALIPAY.equals(name);
    }

    public boolean hasWeChatPay() {
        return PaymentFactory.PAYMENT_METHOD_WECHAT.equals(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(result);
    }
}
