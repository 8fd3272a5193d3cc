/*
 * Sync state of a configuration item, stored as "1" for synchronized and "0" for not synchronized.
 */
package com.velvedex.enums;

/**
 * 配置同步状态
 */
public enum ConfigSynStateEnum {
    SYN("1"),
    UN_SYN("0");

    ConfigSynStateEnum(String type) {
        this.type = type;
    }

    String type;

    public String getType() {
        return type;
    }
}
