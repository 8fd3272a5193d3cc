package com.velvedex.vo;

import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Equality and hash code also cover the fields inherited from VelvedexCluster, and setters
 * return this, so values can be set in one chained expression.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class VelvedexClusterVO extends VelvedexCluster {
    private static final long serialVersionUID = 1L;

    private String state;
    private String version;//Cluster Version
    private String newVersion;//The node has a new version
    private Integer processCpuLoad;
    private Integer systemCpuLoad;
    private String totalNodeMemory;//Node total memory
    private String systemMemory;//System memory usage
    private String role;
    private String address;
    private String typeNodeNum;//Coordinator Worker Nodes
    private String serverUserName;//Ecs server username
    private String serverPwd;//Ecs server password
    private Integer serverPort;//Ecs server port
    private String serverIp;//Ecs server ip
    private Ecs ecs;
    private String addressPort;
    private String environment;
}
