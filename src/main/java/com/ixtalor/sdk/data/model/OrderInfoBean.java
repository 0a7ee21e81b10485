/*
 * Mutable holder for an order's details, filled through setters, with nested lists of the goods
 * bought and the payment records. Some fields (game name, nickname, goods details, pay number, pay
 * log time) have setters only, so this class takes them in but never returns them.
 */
package com.ixtalor.sdk.data.model;

import java.util.List;

/**
 * 订单详情（getSpendOrderDetail data.orderInfo）, filled field by field by the order detail
 * screen: the order, its goods and its payment records.
 */
public class OrderInfoBean {

    private String ordernumber;
    private String game_name;
    private String orderamount;
    /**
     * status holds whatever int the caller sets; no check limits it to the listed codes.
     */
    private int status;//0 待支付 1 交易成功 2 交易失败 4 交易关闭
    private String createtime;
    private String payamount;
    private String nickname;
    /**
     * Both lists stay null until set; the getters hand back the stored list object itself.
     */
    private List<OrderGoodsBean> order_goods;
    private List<OrderPayLogsBean> order_pay_logs;

    public String getOrdernumber() {
        return ordernumber;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getOrderamount() {
        return orderamount;
    }

    public void setOrderamount(String orderamount) {
        this.orderamount = orderamount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getPayamount() {
        return payamount;
    }

    public void setPayamount(String payamount) {
        this.payamount = payamount;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns the stored reference, or null if setOrder_goods was never called.
     */
    public List<OrderGoodsBean> getOrder_goods() {
        return order_goods;
    }

    /**
     * Stores the given list as is, without copying, so later changes the caller makes to it show
     * up here.
     */
    public void setOrder_goods(List<OrderGoodsBean> order_goods) {
        this.order_goods = order_goods;
    }

    public List<OrderPayLogsBean> getOrder_pay_logs() {
        return order_pay_logs;
    }

    public void setOrder_pay_logs(List<OrderPayLogsBean> order_pay_logs) {
        this.order_pay_logs = order_pay_logs;
    }

    /**
     * One item bought with the order.
     */
    public static class OrderGoodsBean {
        /**
         * name is readable; details can be set but has no getter.
         */
        private String name;
        private String details;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDetails(String details) {
            this.details = details;
        }
    }

    /**
     * One payment made for the order; status 1 is a completed payment.
     */
    public static class OrderPayLogsBean {
        private String paycodename;
        /**
         * amount is stored as text, exactly as set.
         */
        private String amount;
        private String paynumber;
        /**
         * Payment status is a plain int; the class doc treats 1 as completed, but nothing here
         * enforces or interprets it.
         */
        private int status;
        private String createtime;

        public String getPaycodename() {
            return paycodename;
        }

        public void setPaycodename(String paycodename) {
            this.paycodename = paycodename;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setPaynumber(String paynumber) {
            this.paynumber = paynumber;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }
    }
}
