/*
 * Serializable per-node state record with Lombok chained setters; it nests a memory-pool holder
 * and overrides the state getter.
 */
package com.velvedex.vo;

import cn.hutool.core.util.StrUtil;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class ClusterStateVO implements Serializable {

    private Integer availableProcessors;

    private Double processCpuLoad;

    private Double systemCpuLoad;

    private String totalNodeMemory;

    private String state;

    /**
     * 状态统一以大写返回
     */
    public String getState(){
        // Null or empty state is returned unchanged; "active" comes back as "ACTIVE".
        if(StrUtil.isNotEmpty(state)){
            return state.toUpperCase();
        }
        return state;
    }

    private String id;

    private String role;

    private ClusterStateGeneralVO pools;
}
