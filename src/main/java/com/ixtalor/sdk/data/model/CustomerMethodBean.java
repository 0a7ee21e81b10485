package com.ixtalor.sdk.data.model;

/**
 * One contact entry of the customer service config (basicConfig: sdkqq, sdkqq_icon, wechat,
 * wechat_icon); for the *_icon entries value is an image URL.
 */
public class CustomerMethodBean {

    /**
     * Filled through setters; each field stays null until set.
     */
    private String name;
    private String title;
    private String type;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
