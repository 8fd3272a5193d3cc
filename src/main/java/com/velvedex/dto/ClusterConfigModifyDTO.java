/*
 * Carries a cluster id, a version and config entries.
 */
package com.velvedex.dto;

import java.util.List;

import lombok.Data;

@Data
public class ClusterConfigModifyDTO {
    Integer clusterId;
    String version;
    List<VelvedexClusterConfigDTO> configList;
}
