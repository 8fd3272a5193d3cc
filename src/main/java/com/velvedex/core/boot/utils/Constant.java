/*
 * Collects fixed code/message pairs shared across the program: the SSH port, node type codes and
 * labels, node states, node HTTP paths and config keys, cache names and key prefixes, a date
 * pattern and relative paths.
 */
package com.velvedex.core.boot.utils;

/**
 * 系统常量
 */
public enum Constant {
    PORT("port", "22"),
    /**
     * NODE_TYPE_0 to NODE_TYPE_2 map stored type codes to role names, matching NodeTypeEnum;
     * NODE_TYPE_3 and NODE_TYPE_4 map role names to display labels.
     */
    NODE_TYPE_0("0", "Coordinator&Worker"),
    NODE_TYPE_1("1", "Worker"),
    NODE_TYPE_2("2", "Coordinator"),
    NODE_TYPE_3("Coordinator&Worker", "协调与工作节点"),
    NODE_TYPE_4("Worker", "工作节点"),
    NODE_STATE_ACTIVE("ACTIVE", "run"),
    NODE_STATE_SHUTTING_DOWN("SHUTTING_DOWN", "stop"),
    NODE_STATE_DISCONNECTION("DISCONNECTION", "disconnection"),
    HTTP_PREFIX("http://", "http 前缀"),
    HTTP_SERVER_HTTP_PORT("http-server.http.port", "节点端口"),
    DISCOVERY_URI("discovery.uri", "协调节点地址"),
    URL_STATE_SUFFIX("/v1/node/state", "节点状态"),
    URL_VERSION_SUFFIX("/v1/info", "节点信息"),
    CLUSTER_CHART_INFO("/v1/cluster", "集群运行信息"),
    NODE_LOG_CACHE("nodeLogCache", "节点日志缓存"),
    NODE_LOG_CACHE_KEY("nodeLog_", "节点日志缓存key"),
    CHART_ECS_CACHE("chartEcsCache", "主机图表缓存"),
    CHART_ECS_CACHE_KEY("chartEcs_", "主机图表缓存key"),
    NET_RATE_CACHE_NAME("netRateCache", "网络速率缓存"),
    NET_RATE_CACHE_KEY("netRate_", "网络速率缓存key"),
    /**
     * Date pattern that keeps a time only down to the hour.
     */
    YMDH("yyyy-MM-dd HH", "按小时"),
    LOG_PATH("log/", "部署目录下的日志目录"),
    /**
     * Also the URL prefix under which FileConfig serves downloaded logs; it ends with a slash so
     * "**" can be appended directly.
     */
    DOWN_PATH("/down/", "日志下载路径"),
    STOP("stop", "停止");

    private final String code;
    private final String msg;

    Constant(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
