/*
 * Reads the channel descriptor packed at META-INF/sdk_package.properties in the signing directory,
 * once, on the first call to with(), and keeps it as one Channel for the process. The content must
 * be a single JSON object; a missing, malformed or non-object file, or one without version, yields
 * a default Channel. Channel itself fills empty promote and game fields from the XTApiManager
 * options, so callers such as the update request still receive ids from the SDK configuration.
 */
package com.ixtalor.sdk.data.channel;

import android.text.TextUtils;

import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.Option;
import com.ixtalor.sdk.XTApiManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道文件读取类
 */
public class ChannelHelper {

    /**
     * 渠道文件在签名目录中的路径，内容为JSON格式
     */
    public static final String CHANNEL_FILE_NAME = "META-INF/sdk_package.properties";

    /**
     * Set once in the constructor and never null, since every path of getChannelContent returns a
     * Channel.
     */
    private final Channel channel;

    private ChannelHelper() {
        channel = getChannelContent();
    }

    /**
     * The holder class delays reading the file until with() first runs, and JVM class
     * initialisation makes that construction happen once even under concurrent calls.
     */
    private static class SingletonHolder {
        private final static ChannelHelper singleton = new ChannelHelper();
    }

    public static ChannelHelper with() {
        return SingletonHolder.singleton;
    }

    /**
     * 获取渠道文件内容
     */
    private Channel getChannelContent() {
        String data = FileHelper.getSignDirFileContent(CHANNEL_FILE_NAME);

        if (TextHelper.isEmpty(data)) {
            return new Channel();
        }

        //noinspection SimplifiableIfStatement
        if (data.startsWith("{") && data.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(data);
                // optString gives an empty string for absent keys, and Channel then replaces those
                // with option values where it has one.
                String promoteId = json.optString("promote_id");
                String promoteAccount = json.optString("promote_account");
                String gameId = json.optString("game_id");
                String gameName = json.optString("game_name");
                String gameAppId = json.optString("game_appid");
                // Unlike the optString calls, getString throws when version is absent, so such a
                // file discards every parsed field and returns the default Channel.
                String version = json.getString("version");

                Channel channel = new Channel(promoteId, promoteAccount, gameId, gameName, gameAppId, version);
                System.out.println(channel);
                return channel;
            } catch (JSONException ignore) {
                return new Channel();
            }
        } else {
            System.out.println("获取渠道文件信息\t推广渠道文件内容与约定格式不匹配~");//渠道包异常
            return new Channel();
        }
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * True only if all four ids are non-empty after the option fallbacks; gameAppId and version
     * are not checked.
     */
    public boolean hasChannelContent() {
        return !TextUtils.isEmpty(channel.getGameId()) &&
                !TextUtils.isEmpty(channel.getGameName()) &&
                !TextUtils.isEmpty(channel.getChannelId()) &&
                !TextUtils.isEmpty(channel.getChannelName());
    }

    /**
     * 渠道信息封装
     */
    public static class Channel {
        private final String channelId;
        private final String channelName;
        private final String gameId;
        private final String gameName;
        private final String gameAppId;
        private final String version;

        public Channel() {
            this("", "", "", "", "", "");
        }

        /**
         * channelId, channelName, gameId and gameName fall back to the Option values when
         * TextHelper finds them empty; gameAppId and version are kept as given, so the no-argument
         * form leaves them empty.
         */
        public Channel(String channelId, String channelName, String gameId, String gameName, String gameAppId, String version) {
            Option options = XTApiManager.getOptions();
            this.channelId = !TextHelper.isEmpty(channelId) ? channelId : options.getPromoteId();
            this.channelName = !TextHelper.isEmpty(channelName) ? channelName : options.getPromoteAccount();
            this.gameId = !TextHelper.isEmpty(gameId) ? gameId : options.getGameId();
            this.gameName = !TextHelper.isEmpty(gameName) ? gameName : options.getGameName();
            this.gameAppId = gameAppId;
            this.version = version;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getGameId() {
            return gameId;
        }

        public String getGameName() {
            return gameName;
        }

        public String getGameAppId() {
            return gameAppId;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "Channel:{" +
                    "channelId='" + channelId + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", gameId='" + gameId + '\'' +
                    ", gameName='" + gameName + '\'' +
                    ", gameAppId='" + gameAppId + '\'' +
                    ", version='" + version + '\'' +
                    '}';
        }
    }
}
