/*
 * Describes a payment order: an amount, mark and commodity name, plus role and server fields
 * inherited from TheeRoleMeta. Chained setters fill the optional fields and return the same order.
 * They ignore null arguments, so earlier values or defaults survive.
 */
package com.mivaria.operate.api;

/**
 * The type Operate Payment order
 */
public class TheeOrder extends TheeRoleMeta {

    /**
     * Shared by every order; because it is static and not final, assigning it changes the value
     * seen by all orders.
     */
    public static int MARK_MAX_LENGTH = 32;

    public final double money;
    public final String mark;
    public String commodity;

    /**
     * Defaults to the text of an empty JSON object, which passthrough(null) leaves in place.
     */
    public String passthrough = "{}";

    /**
     * The float amount widens to double, so 0.1f is stored as about 0.10000000149 rather than 0.1;
     * the double constructor avoids this.
     */
    @Deprecated
    public TheeOrder(float amount, String mark, String commodityName) {
        this.money = amount;
        this.mark = mark;
        this.commodity = commodityName;
    }

    public TheeOrder(double amount, String mark, String commodityName) {
        this.money = amount;
        this.mark = mark;
        this.commodity = commodityName;
    }

    public String commodity() {
        return commodity;
    }

    public String mark() {
        return mark;
    }

    public double money() {
        return money;
    }

    public TheeOrder passthrough(String passthrough) {
        // Null is ignored rather than stored, so this setter can never make the value null.
        if (passthrough != null) this.passthrough = passthrough;
        return this;
    }

    /**
     * Like the other role setters, this returns this for chaining and skips null so the inherited
     * value stays.
     */
    public TheeOrder roleId(String roleId) {
        if (roleId != null) this.roleId = roleId;
        return this;
    }

    public TheeOrder roleLevel(String level) {
        if (level != null) this.roleLevel = level;
        return this;
    }

    public TheeOrder roleName(String roleName) {
        if (roleName != null) this.roleName = roleName;
        return this;
    }

    public TheeOrder serverId(String serverId) {
        if (serverId != null) this.serverId = serverId;
        return this;
    }

    public TheeOrder serverName(String serverName) {
        if (serverName != null) this.serverName = serverName;
        return this;
    }

    @Override
    public String toString() {
        return "TheeOrder{" + "mMoney=" + money
                + ", mMark='" + mark + '\'' + ", mCommodity='" + commodity
                + '\'' + ", mPassthrough='" + passthrough + '\''
                + ", serverId='" + serverId + '\'' + ", serverName='" + serverName
                + '\'' + ", roleId='" + roleId + '\'' + ", roleLevel='" + roleLevel
                + '\'' + ", roleName='" + roleName + '\'' + '}';
    }

    public String passthrough() {
        return passthrough;
    }

    public String roleId() {
        return roleId;
    }

    public String roleLevel() {
        return roleLevel;
    }

    public String roleName() {
        return roleName;
    }

    public String serverId() {
        return serverId;
    }

    public String serverName() {
        return serverName;
    }
}
