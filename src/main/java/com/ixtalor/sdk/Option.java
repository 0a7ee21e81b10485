/*
 * Holds the SDK start-up configuration and loads it from a JSON file in the app's assets.
 * getOption checks the path, then fromJson parses the file through the Builder, then
 * checkOptionParams rejects any required value that is empty. Six string values are required and
 * final, and isDebug is final too. The auto-login flag and screen orientation stay mutable after
 * construction.
 */
package com.ixtalor.sdk;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Option {

    private final String promoteId;

    private final String promoteAccount;

    private final String gameId;

    private final String gameName;

    private final String accessKey;

    private final String ipAddress;

    private boolean isSwitchAccountAutoLogin;

    /**
     * fromJson never sets this, so it stays null until setScreenOrientation is called.
     */
    private ActivityOrientation screenOrientation;

    private final boolean isDebug;

    /**
     * Copies each builder field as it stands; no value is checked here.
     */
    public Option(Builder builder) {
        this.promoteId = builder.promoteId;
        this.promoteAccount = builder.promoteAccount;
        this.gameId = builder.gameId;
        this.gameName = builder.gameName;
        this.accessKey = builder.accessKey;
        this.ipAddress = builder.ipAddress;
        this.isSwitchAccountAutoLogin = builder.isSwitchAccountAutoLogin;
        this.screenOrientation = builder.screenOrientation;
        this.isDebug = builder.isDebug;
    }


    /**
     * Rejects the path before touching the file: "" throws NullPointerException, and "config.txt"
     * throws IllegalArgumentException because it does not end in ".json". A path that passes is
     * parsed and then validated, so a returned Option has all six required strings non-empty.
     */
    public static Option getOption(String path) {
        if (TextHelper.isEmpty(path)) {
            throw new NullPointerException("缺少配置文件");
        } else if (!path.endsWith(".json")) {
            throw new IllegalArgumentException("配置文件格式不正确");
        }
        //读取assets目录下的json配置文件
        Option option = Option.fromJson(path);
        //判断配置是否有空，有空则抛出异常
        option = Option.checkOptionParams(option);
        return option;

    }


    /**
     * The path is passed to FileHelper.getAssetsFileContent, and JSON syntax errors become
     * IllegalArgumentException. optString returns "" for an absent key, so no required field is
     * null. replaceAll(" +", "") removes every space character: " 12 34 " becomes "1234". Tabs and
     * other whitespace are kept. optBoolean yields false when isDebug is missing.
     */
    public static Option fromJson(String path) {
        String content = FileHelper.getAssetsFileContent(path);
        if (content == null || TextHelper.isEmpty(content)) {
            throw new NullPointerException("缺少配置参数，请完善配置文件。");
        }
        Option option = null;
        try {
            JSONObject jsonObject = new JSONObject(content);

            String promoteId = jsonObject.optString("promoteId").replaceAll(" +", "");
            String promoteAccount = jsonObject.optString("promoteAccount").replaceAll(" +", "");
            String gameId = jsonObject.optString("gameId").replaceAll(" +", "");
            String gameName = jsonObject.optString("gameName").replaceAll(" +", "");
            String accessKey = jsonObject.optString("accessKey").replaceAll(" +", "");
            String ipAddress = jsonObject.optString("ipAddress").replaceAll(" +", "");
            boolean isDebug = jsonObject.optBoolean("isDebug");
            // Only seven values are set, so auto-login keeps the Builder default of true and
            // orientation stays null.
            option = Option.newBuilder()
                    .setPromoteId(promoteId)
                    .setPromoteAccount(promoteAccount)
                    .setGameId(gameId)
                    .setGameName(gameName)
                    .setAccessKey(accessKey)
                    .setIpAddress(ipAddress)
                    .setDebug(isDebug)
                    .build();

        } catch (JSONException e) {
            // A file that is not JSON is reported with its parse error, not as missing parameters.
            throw new IllegalArgumentException("配置文件格式不正确", e);
        }
        return option;
    }

    /**
     * Checks the six required fields in declaration order and throws at the first empty one,
     * naming its key. The space-stripping test also catches an Option built directly with a value
     * such as "   ". A null field throws a NullPointerException with no message from isEmpty
     * itself.
     */
    public static Option checkOptionParams(Option option) {
        if (option == null) {
            throw new NullPointerException("请填写SDK初始化参数");
        }

        // Example: promoteId "  " is not empty, but it becomes "" after stripping, so its length
        // is 0 and the call throws.
        if (option.getPromoteId().isEmpty() || option.getPromoteId().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少promoteId值");
        }

        if (option.getPromoteAccount().isEmpty() || option.getPromoteAccount().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少promoteAccount值");
        }

        if (option.getGameId().isEmpty() || option.getGameId().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少gameId值");
        }

        if (option.getGameName().isEmpty() || option.getGameName().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少gameName值");
        }

        if (option.getAccessKey().isEmpty() || option.getAccessKey().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少accessKey值");
        }

        if (option.getIpAddress().isEmpty() || option.getIpAddress().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("配置文件缺少ipAddress值");
        }

        return option;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPromoteId() {
        return promoteId;
    }

    public String getPromoteAccount() {
        return promoteAccount;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isSwitchAccountAutoLogin() {
        return isSwitchAccountAutoLogin;
    }

    /**
     * The flag can change after build, so code that read it earlier may hold a stale value.
     */
    public void setSwitchAccountAutoLogin(boolean switchAccountAutoLogin) {
        isSwitchAccountAutoLogin = switchAccountAutoLogin;
    }

    public ActivityOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(ActivityOrientation screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public boolean isDebug() {
        return isDebug;
    }

    @Override
    public String toString() {
        return "{" +
                "promoteId='" + promoteId + '\'' +
                ", promoteAccount='" + promoteAccount + '\'' +
                ", gameId='" + gameId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", isSwitchAccountAutoLogin=" + isSwitchAccountAutoLogin +
                ", screenOrientation=" + screenOrientation +
                ", isDebug=" + isDebug +
                '}';
    }

    /**
     * Mutable holder that build() passes to the Option constructor; build() does no validation, so
     * a hand-built Option should still go through checkOptionParams.
     */
    public static class Builder {

        private String promoteId;

        private String promoteAccount;

        private String gameId;

        private String gameName;

        private String accessKey;

        private String ipAddress;

        /**
         * Defaults to true, so an Option built without calling this setter enables switch-account
         * auto-login.
         */
        private boolean isSwitchAccountAutoLogin = true;

        private ActivityOrientation screenOrientation;

        private boolean isDebug;

        public Builder setPromoteId(String promoteId) {
            this.promoteId = promoteId;
            return this;
        }

        public Builder setPromoteAccount(String promoteAccount) {
            this.promoteAccount = promoteAccount;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder setSwitchAccountAutoLogin(boolean isSwitchAccountAutoLogin) {
            this.isSwitchAccountAutoLogin = isSwitchAccountAutoLogin;
            return this;
        }

        public Builder setScreenOrientation(ActivityOrientation screenOrientation) {
            this.screenOrientation = screenOrientation;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.isDebug = debug;
            return this;
        }

        /**
         * Each call returns a new Option from the builder's current values, so one builder can
         * produce several Options.
         */
        public Option build() {
            return new Option(this);
        }

    }

}
