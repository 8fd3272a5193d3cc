/*
 * Node roles with their stored type code and role name: "2" is coordinator, "1" is worker and "0"
 * is both.
 */
package com.velvedex.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 节点类型
 */
public enum NodeTypeEnum {
    COORDINATOR("2", "Coordinator"),
    WORKER_NODES("1", "Worker"),
    ALL("0", "Coordinator&Worker");

    NodeTypeEnum(String type, String roleName) {
        this.type = type;
        this.roleName = roleName;
    }

    String type;
    String roleName;

    public String getType() {
        return type;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * 运行协调节点的类型
     */
    public List<String> listMasterType() {
        // Types whose nodes run a coordinator, "2" and "0"; as an instance method it gives the
        // same list from any constant.
        return Arrays.asList(COORDINATOR.type, ALL.type);
    }

    public NodeTypeEnum getNodeTypeEnumByType(String type) {
        // Case-insensitive lookup by code; an unknown or null code gives null.
        return Arrays.stream(values()).filter(a -> a.type.equalsIgnoreCase(type)).findFirst().orElse(null);
    }
}
