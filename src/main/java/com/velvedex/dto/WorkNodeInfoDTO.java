package com.velvedex.dto;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class WorkNodeInfoDTO {

    /**
     * node name
     */
    String nodeName;

    /**
     * availableProcessors
     */
    Integer availableProcessors;

    /**
     * cpu process load
     */
    Double processCpuLoad;

    /**
     * cpu system load
     */
    Double systemCpuLoad;

    /**
     * total node memory
     */
    String totalNodeMemory;

    /**
     * node状态
     */
    String state;

    /**
     * 角色
     */
    String role;

    /**
     * Upper-cases state in place on read, so the stored field changes too; null or blank values
     * are returned unchanged.
     */
    public String getState() {
        if (StringUtils.isNotBlank(state)) {
            state = state.toUpperCase();
        }
        return state;
    }
}
