/*
 * Parses the getPayList response into a list of third-party pay methods, pairs it with a second
 * list for in-app methods, and carries both across screens as a Parcelable. format always leaves
 * the second list empty; it holds entries only when the public constructor is given some. Each
 * PayList row is itself Parcelable, and both lists are written and read in the same order.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay methods of an order: the third-party ones (payList) and the in-app ones
 * (payListExtend). Passed to the pay method selector as a Parcelable.
 */
public class PayMethodOptions implements Parcelable {

    private final List<PayList> payList;
    private final List<PayList> payListExtend;

    /**
     * The lists are stored as passed, not copied; getPayList returns that same reference, and
     * payListExtend has no getter here.
     */
    public PayMethodOptions(List<PayList> payList, List<PayList> payListExtend) {
        this.payList = payList;
        this.payListExtend = payListExtend;
    }

    protected PayMethodOptions(Parcel in) {
        // payList must be read before payListExtend because writeToParcel writes them in that
        // order.
        payList = in.createTypedArrayList(PayList.CREATOR);
        payListExtend = in.createTypedArrayList(PayList.CREATOR);
    }

    public static final Creator<PayMethodOptions> CREATOR = new Creator<PayMethodOptions>() {
        @Override
        public PayMethodOptions createFromParcel(Parcel in) {
            return new PayMethodOptions(in);
        }

        @Override
        public PayMethodOptions[] newArray(int size) {
            return new PayMethodOptions[size];
        }
    };

    /**
     * Reads data.payList[] of {pay_code, pay_code_name, pay_status, icon} (getPayList), the same
     * keys as the order's pay lists in GamePropOrder. pay_status must be a JSON boolean. Without
     * a "data" object only code, msg and time are returned.
     */
    public static ResultBody<PayMethodOptions> format(String json) throws JSONException {
        JSONObject content = new JSONObject(json);
        int code = content.optInt("code");
        String msg = content.optString("msg");
        long time = content.optLong("time");
        // has() alone is not enough: data may be present but hold a non-object value, which
        // optJSONObject turns into null.
        if (content.has("data") && content.optJSONObject("data") != null) {
            JSONObject data = content.optJSONObject("data");
            // A missing payList yields an empty list, not a failure.
            JSONArray array = data.optJSONArray("payList");
            List<PayList> payList = new ArrayList<>();
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject payJson = array.getJSONObject(i);
                PayList item = new PayList();
                item.setPayCode(payJson.optString("pay_code"));
                item.setPayCodeName(payJson.optString("pay_code_name"));
                // A missing pay_status reads as false, so that method is treated as not enabled.
                item.setPayStatus(payJson.optBoolean("pay_status"));
                item.setIcon(payJson.optString("icon"));
                payList.add(item);
            }
            // The in-app list is always empty in a result from format.
            return ResultBody.create(new PayMethodOptions(payList, new ArrayList<>()), code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public List<PayList> getPayList() {
        return payList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null list is passed to writeTypedList as is; on read, createTypedArrayList then yields
        // null for it.
        parcel.writeTypedList(payList);
        parcel.writeTypedList(payListExtend);
    }

    /**
     * One pay method as the server lists it: its code (alipay, wxpay, moneypay, discountpay,
     * couponpay, balancepay), name, whether it is enabled, and icon URL.
     */
    public static class PayList implements Parcelable {
        private String payCode;
        private String payCodeName;
        private boolean payStatus;
        private String icon;

        public PayList() {
        }

        protected PayList(Parcel in) {
            payCode = in.readString();
            payCodeName = in.readString();
            // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel
            // below; any nonzero value reads as true.
            payStatus = in.readInt() != 0;
            icon = in.readString();
        }

        /**
         * Used both by Android and by createTypedArrayList in PayMethodOptions to rebuild rows.
         */
        public static final Creator<PayList> CREATOR = new Creator<PayList>() {
            @Override
            public PayList createFromParcel(Parcel in) {
                return new PayList(in);
            }

            @Override
            public PayList[] newArray(int size) {
                return new PayList[size];
            }
        };

        public String getPayCode() {
            return payCode;
        }

        public void setPayCode(String payCode) {
            this.payCode = payCode;
        }

        public void setPayCodeName(String payCodeName) {
            this.payCodeName = payCodeName;
        }

        public boolean isPayStatus() {
            return payStatus;
        }

        public void setPayStatus(boolean payStatus) {
            this.payStatus = payStatus;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(payCode);
            parcel.writeString(payCodeName);
            // Field order must stay code, name, status, icon to match the parcel constructor.
            parcel.writeInt(payStatus ? 1 : 0);
            parcel.writeString(icon);
        }
    }
}
