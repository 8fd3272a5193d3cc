/*
 * Cluster configuration item request body, with exactly the VelvedexClusterConfig fields.
 */
package com.velvedex.dto;

import com.velvedex.entity.VelvedexClusterConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集群配置项参数
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class VelvedexClusterConfigDTO extends VelvedexClusterConfig {
    private static final long serialVersionUID = 1L;
}
