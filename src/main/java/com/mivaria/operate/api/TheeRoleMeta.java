package com.mivaria.operate.api;

/**
 * The game role an order or a role report belongs to: server and role identity. Every field starts
 * as an empty string.
 */
public class TheeRoleMeta {

    public String serverId = "";
    public String serverName = "";
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";

    public TheeRoleMeta() {
    }

    public TheeRoleMeta(String serverId, String serverName,
                        String roleId, String roleName,
                        String roleLevel) {
        // Arguments are kept as given, so a null one stays null instead of the "" default.
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }
}
