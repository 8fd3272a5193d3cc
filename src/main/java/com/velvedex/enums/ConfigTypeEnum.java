/*
 * Lists the known configuration types, each pairing a type code with a group code and a
 * description: config, node, jvm and log fall under common, while fileSystem and state fall under
 * features.
 */
package com.velvedex.enums;

/**
 * @project velveDex
 */
public enum ConfigTypeEnum {
    /**
     * config
     */
    CONFIG("config", "common", "通用配置"),
    /**
     * node
     */
    NODE("node","common", "节点配置"),
    /**
     * jvm
     */
    JVM("jvm", "common","jvm 配置"),
    /**
     * log
     */
    LOG("log","common" ,"日志级别配置"),
    /**
     * 文件系统
     */
    FILESYSTEM("fileSystem","features" , "文件系统"),

    STATESTORE("state","features" ,"状态存储"),
    /**
     * UN_KNOWN has an empty group, so it matches neither common nor features.
     */
    UN_KNOWN("unknown","" , "未知类型");
    ConfigTypeEnum(String type,String typeGroup, String desc) {
        this.type = type;
        this.typeGroup = typeGroup;
        this.desc = desc;
    }

    String type;
    String typeGroup;
    String desc;

    public String getType() {
        return type;
    }

    public String getTypeGroup() {
        return typeGroup;
    }


}
