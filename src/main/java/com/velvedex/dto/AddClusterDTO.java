/*
 * Request for creating a cluster or adding nodes: cluster code and name, install path, package and
 * upgrade choice, web URL, node entries and a start flag.
 */
package com.velvedex.dto;

import java.util.List;

import lombok.Data;

/**
 * 新建集群或添加节点的参数; type 为 1 时新建集群, 否则按 code 加入已有集群
 */
@Data
public class AddClusterDTO {
    private Integer type;
    private String code;
    private String name;
    private String installationPath;
    private String upgradeWay;
    private String webUrl;
    private String fileId;
    /**
     * Node entries to create in the cluster.
     */
    private List<VelvedexClusterDTO> dtos;
    private Boolean isStart;
}
