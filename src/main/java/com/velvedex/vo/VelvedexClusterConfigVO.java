/*
 * Cluster configuration item response, with exactly the VelvedexClusterConfig fields.
 */
package com.velvedex.vo;

import com.velvedex.entity.VelvedexClusterConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class VelvedexClusterConfigVO extends VelvedexClusterConfig {
    private static final long serialVersionUID = 1L;
}
