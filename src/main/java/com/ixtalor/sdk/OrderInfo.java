/*
 * A plain mutable holder for one purchase, with no validation. Each String field stays null and
 * the price stays 0.0 until its setter runs, and each getter returns whatever was last set.
 */
package com.ixtalor.sdk;

/**
 * The item a game sells, handed to pay().goods(...): product name, description, price and the
 * game's own order number, with the server and role that buy it.
 */
public class OrderInfo {
    private String productName; // 商品名称
    private String productDesc; // 商品描述
    /**
     * Kept as a binary double, so a price such as 0.1 is held as its nearest binary value rather
     * than exactly.
     */
    private double productPrice; // 商品价格
    private String cpNumber; // 游戏方订单号
    private String gameServerId; // 区服ID
    private String gameServerName; // 区服名称
    private String gameUserId; // 角色ID
    private String gameUserName; // 角色名称

    public String getProductName() {
        return productName;
    }

    /**
     * Accepts null and empty text unchanged; nothing here checks that a name was given before the
     * order is used.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public double getProductPrice() {
        return productPrice;
    }

    /**
     * Negative and zero prices are stored as given.
     */
    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getCpNumber() {
        return cpNumber;
    }

    /**
     * Stored as given, with no check that the number is unique.
     */
    public void setCpNumber(String cpNumber) {
        this.cpNumber = cpNumber;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    public String getGameServerName() {
        return gameServerName;
    }

    public void setGameServerName(String gameServerName) {
        this.gameServerName = gameServerName;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public void setGameUserName(String gameUserName) {
        this.gameUserName = gameUserName;
    }
}
