/*
 * Mutable holder for one claimed gift, populated through its setters; only name, game icon, key
 * and end time have getters, so the other fields are written but not read through this class.
 */
package com.ixtalor.sdk.data.model;

/**
 * 我的礼包: one gift the player has claimed (getMyGiftList), filled field by field by the gift
 * screens.
 */
public class GiftBean {

    /**
     * No JSON parsing happens here, so every field keeps its Java default (0 or null) until the
     * matching setter is called.
     */
    private int id;
    private String name;
    private String game_icon;
    private String game_name;
    /**
     * getKey returns exactly what setKey stored; nothing is trimmed or checked.
     */
    private String key;//礼包码
    private String starttime;
    private String endtime;
    private String instructions;//使用说明
    private String content;
    private int game_id;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public void setGame_icon(String game_icon) {
        this.game_icon = game_icon;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }
}
