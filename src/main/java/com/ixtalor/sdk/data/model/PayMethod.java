/*
 * Immutable pay-method row built through Builder, except for the checked flag, which setChecked
 * can change after building so the selector can move the choice between rows.
 */
package com.ixtalor.sdk.data.model;

/**
 * One row of the pay method selector. Mode 3 is Alipay and mode 1 is WeChat; icon is a drawable
 * resource id.
 */
public class PayMethod {

    private final int mode;
    private final int icon;
    private final String title;
    private boolean checked;

    /**
     * Copies the builder's values, so changing the builder after build() does not affect this
     * object.
     */
    private PayMethod(Builder builder) {
        this.mode = builder.mode;
        this.icon = builder.icon;
        this.title = builder.title;
        this.checked = builder.checked;
    }

    public static Builder newBuilder(int mode) {
        return new Builder(mode);
    }

    public int getMode() {
        return mode;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class Builder {
        private final int mode;
        private int icon;
        private String title;
        /**
         * Defaults are icon 0, title null and checked false unless the setters are called before
         * build().
         */
        private boolean checked;

        private Builder(int mode) {
            this.mode = mode;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        /**
         * Each call makes a new PayMethod, so one builder can produce several rows.
         */
        public PayMethod build() {
            return new PayMethod(this);
        }
    }
}
