/*
 * Carries a game role's details: the server and role identifiers from TheeRoleMeta plus the
 * roleCE, stage, recharge-amount and guild strings. It offers an empty constructor, two positional
 * constructors, and plain getters and setters. Fields declared here default to empty strings
 * rather than null.
 */
package com.mivaria.operate.api;

/**
 * The type Operate Role info.
 */
public class TheeRoleInfo extends TheeRoleMeta {

    /**
     * Declared again here, so inside this class roleLevel means this field, which hides the
     * same-named field inherited from TheeRoleMeta; the getter and setter here use this one.
     */
    public String roleLevel = "";
    public String roleCE = "";
    public String roleStage = "";
    public String roleRechargeAmount = "";
    public String roleGuild = "";

    /**
     * Leaves every field declared here as an empty string; the inherited fields keep whatever
     * TheeRoleMeta's no-argument constructor sets.
     */
    public TheeRoleInfo() {
        super();
    }

    /**
     * Instantiates a new Operate User role.
     *
     * @param serverId   the server id
     * @param serverName the server name
     * @param roleId     the role id
     * @param roleName   the role name
     * @param roleLevel  the role level
     */
    public TheeRoleInfo(String serverId, String serverName,
                        String roleId, String roleName,
                        String roleLevel) {
        // roleLevel is passed up and also assigned to this class's own field, so both copies hold
        // the same value after construction.
        super(serverId, serverName, roleId, roleName, roleLevel);
        this.roleLevel = roleLevel;
    }

    /**
     * Takes nine strings in a fixed order; rechargeAmount and guild go to roleRechargeAmount and
     * roleGuild. Nulls are stored as given, replacing the empty-string defaults.
     */
    public TheeRoleInfo(String serverId, String serverName,
                        String roleId, String roleName,
                        String roleLevel, String roleCE,
                        String roleStage,
                        String rechargeAmount,
                        String guild) {
        super(serverId, serverName, roleId, roleName, roleLevel);
        this.roleLevel = roleLevel;
        this.roleCE = roleCE;
        this.roleStage = roleStage;
        this.roleRechargeAmount = rechargeAmount;
        this.roleGuild = guild;
    }

    public String getRoleCE() {
        return roleCE;
    }

    public String getRoleGuild() {
        return roleGuild;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleRechargeAmount() {
        return roleRechargeAmount;
    }

    public String getRoleStage() {
        return roleStage;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setRoleCE(String roleCE) {
        this.roleCE = roleCE;
    }

    public void setRoleGuild(String roleGuild) {
        this.roleGuild = roleGuild;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * Updates only this class's roleLevel, so after this call the inherited copy set by a
     * constructor can hold a different value.
     */
    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleRechargeAmount(String roleRechargeAmount) {
        this.roleRechargeAmount = roleRechargeAmount;
    }

    public void setRoleStage(String roleStage) {
        this.roleStage = roleStage;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String toString() {
        return "TheeRoleInfo{" + "serverId='" + serverId
                + '\'' + ", serverName='" + serverName + '\'' + ", roleId='" + roleId
                + '\'' + ", roleName='" + roleName + '\'' + ", roleLevel='" + roleLevel + '\''
                + ", roleCE='" + roleCE + '\'' + ", roleStage='" + roleStage + '\'' + ", roleRechargeAmount='"
                + roleRechargeAmount + '\'' + ", roleGuild='" + roleGuild + '\''
                + '}';
    }
}
