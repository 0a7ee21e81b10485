/*
 * Bundles what a purchase request needs: product details from the caller, the player's server and
 * role, and game and channel identifiers. The identifiers are copied from ChannelHelper when the
 * object is created. Both build overloads end in the public constructor. The object can cross
 * component boundaries as a Parcelable; its twelve fields are written and read in one fixed order,
 * so writeToParcel and the Parcel constructor must be edited together.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.data.channel.ChannelHelper;

public class GameOrderParams implements Parcelable {

    //订单参数
    private String productName;
    private String productDesc;
    /**
     * Kept as a double exactly as given, with no rounding; a price of 6.0 is parcelled and read
     * back as 6.0.
     */
    private double productPrice;
    private String cpNumber;

    //渠道参数
    private String gameId;
    private String gameName;
    private String channelId;
    private String channelName;

    // 角色参数
    private String gameServerId;
    private String gameServerName;
    private String gameUserId;
    private String gameUserName;

    /**
     * Reads the current channel once, at construction. gameId, gameName, channelId and channelName
     * therefore hold whatever ChannelHelper returns at that moment, and later channel changes do
     * not reach an existing object.
     */
    public GameOrderParams(String productName, String productDesc, double productPrice, String cpNumber, String gameServerId, String gameServerName, String gameUserId, String gameUserName) {
        ChannelHelper.Channel channel = ChannelHelper.with().getChannel();
        this.productName = productName;
        this.productDesc = productDesc;
        this.productPrice = productPrice;
        this.cpNumber = cpNumber;
        gameId = channel.getGameId();
        gameName = channel.getGameName();
        channelId = channel.getChannelId();
        channelName = channel.getChannelName();
        this.gameServerId = gameServerId;
        this.gameServerName = gameServerName;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;

    }

    /**
     * Copies the eight order fields out of an OrderInfo and delegates to the other overload,
     * leaving the channel fields to the constructor.
     */
    public static GameOrderParams build(OrderInfo info) {
        return build(
                info.getProductName(),
                info.getProductDesc(),
                info.getProductPrice(),
                info.getCpNumber(),
                info.getGameServerId(),
                info.getGameServerName(),
                info.getGameUserId(),
                info.getGameUserName());
    }


    public static GameOrderParams build(String productName, String productDesc, double productPrice, String cpNumber,
                                        String gameServerId, String gameServerName, String gameUserId, String gameUserName) {
        return new GameOrderParams(productName, productDesc, productPrice, cpNumber, gameServerId, gameServerName, gameUserId, gameUserName);
    }


    /**
     * Restores all twelve fields, channel values included, straight from the Parcel without asking
     * ChannelHelper. An unparcelled copy therefore keeps the channel captured when the original
     * was built.
     */
    protected GameOrderParams(Parcel in) {
        productName = in.readString();
        productDesc = in.readString();
        productPrice = in.readDouble();
        cpNumber = in.readString();
        gameId = in.readString();
        gameName = in.readString();
        channelId = in.readString();
        channelName = in.readString();
        gameServerId = in.readString();
        gameServerName = in.readString();
        gameUserId = in.readString();
        gameUserName = in.readString();
    }


    public String getProductName() {
        return productName;
    }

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

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getCpNumber() {
        return cpNumber;
    }

    public void setCpNumber(String cpNumber) {
        this.cpNumber = cpNumber;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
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

    /**
     * Returns 0 because no field is a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor. Values are read back by position, so swapping two writes
     * would hand values to the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(productName);
        parcel.writeString(productDesc);
        parcel.writeDouble(productPrice);
        parcel.writeString(cpNumber);
        parcel.writeString(gameId);
        parcel.writeString(gameName);
        parcel.writeString(channelId);
        parcel.writeString(channelName);
        parcel.writeString(gameServerId);
        parcel.writeString(gameServerName);
        parcel.writeString(gameUserId);
        parcel.writeString(gameUserName);
    }

    public static final Creator<GameOrderParams> CREATOR = new Creator<GameOrderParams>() {
        @Override
        public GameOrderParams createFromParcel(Parcel in) {
            return new GameOrderParams(in);
        }

        @Override
        public GameOrderParams[] newArray(int size) {
            return new GameOrderParams[size];
        }
    };

}
