/*
 * Plain holder for a game character's server, identity and progress details. Every value,
 * including levels and counts, is kept as a String and passed through unparsed. Each getter
 * returns "" in place of a value that TextHelper.isNotEmpty rejects, such as null, so callers
 * never see null. toString, however, prints the raw fields.
 */
package com.ixtalor.sdk;

import com.ixtalor.core.util.TextHelper;

public class UpdateRoleInfo {
    /**
     * Fields start as null and are set only through the setters; the getters supply the ""
     * default.
     */
    private String serverId;  // 区服ID
    private String serverName; // 区服名称
    private String roleId; // 角色ID
    private String roleName; // 角色名称
    /**
     * Numeric attributes such as level, VIP level, gold, diamonds and combat power are stored as
     * text, with no format or range check.
     */
    private String roleLevel; // 角色等级
    private String roleVipLevel; // 角色vip等级
    private String roleGold; // 角色拥有游戏币数
    private String roleDiamond; // 角色拥有钻石数
    private String roleProfession; // 角色职业
    private String reincarnationLevel; // 角色转生
    private String combat; // 角色战力
    /**
     * Free-form extra data with the same "" fallback as the other fields.
     */
    private String extend; // 角色扩展

    /**
     * Each getter follows one pattern: a value that passes TextHelper.isNotEmpty comes back
     * unchanged, and anything else comes back as "".
     */
    public String getServerId() {
        return TextHelper.isNotEmpty(serverId) ? serverId : "";
    }

    /**
     * Setters store the argument as given, null included, with no trimming.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return TextHelper.isNotEmpty(serverName) ? serverName : "";
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return TextHelper.isNotEmpty(roleId) ? roleId : "";
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return TextHelper.isNotEmpty(roleName) ? roleName : "";
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return TextHelper.isNotEmpty(roleLevel) ? roleLevel : "";
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleVipLevel() {
        return TextHelper.isNotEmpty(roleVipLevel) ? roleVipLevel : "";
    }

    public void setRoleVipLevel(String roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public String getRoleGold() {
        return TextHelper.isNotEmpty(roleGold) ? roleGold : "";
    }

    public void setRoleGold(String roleGold) {
        this.roleGold = roleGold;
    }

    public String getRoleDiamond() {
        return TextHelper.isNotEmpty(roleDiamond) ? roleDiamond : "";
    }

    public void setRoleDiamond(String roleDiamond) {
        this.roleDiamond = roleDiamond;
    }

    public String getRoleProfession() {
        return TextHelper.isNotEmpty(roleProfession) ? roleProfession : "";
    }

    public void setRoleProfession(String roleProfession) {
        this.roleProfession = roleProfession;
    }

    public String getReincarnationLevel() {
        return TextHelper.isNotEmpty(reincarnationLevel) ? reincarnationLevel : "";
    }

    public void setReincarnationLevel(String reincarnationLevel) {
        this.reincarnationLevel = reincarnationLevel;
    }

    public String getCombat() {
        return TextHelper.isNotEmpty(combat) ? combat : "";
    }

    public void setCombat(String combat) {
        this.combat = combat;
    }

    /**
     * The last getter follows the same rule: an unset extend comes back as "".
     */
    public String getExtend() {
        return TextHelper.isNotEmpty(extend) ? extend : "";
    }

    public void setExtend(String extend){
        this.extend = extend;
    }

    @Override
    public String toString() {
        // Keys are printed in lowercase, and unset fields appear as 'null' because the raw fields
        // are used rather than the getters.
        return "UpdateRoleInfo{" +
                "serverid='" + serverId + '\'' +
                ", servername='" + serverName + '\'' +
                ", roleid='" + roleId + '\'' +
                ", rolename='" + roleName + '\'' +
                ", rolelevel='" + roleLevel + '\'' +
                ", roleviplevel='" + roleVipLevel + '\'' +
                ", rolegold='" + roleGold + '\'' +
                ", rolediamond='" + roleDiamond + '\'' +
                ", roleprofession='" + roleProfession + '\'' +
                ", reincarnationlevel='" + reincarnationLevel + '\'' +
                ", combat='" + combat + '\'' +
                ", extend='" + extend + '\'' +
                '}';
    }
}
