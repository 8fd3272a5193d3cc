/*
 * Carries one cluster list entry through Lombok getters and chained setters; numeric resource
 * fields start at zero, the rest at null.
 */
package com.velvedex.vo;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;

/**
 * 集群列表 VO类
 */
@Data
@Accessors(chain = true)
public class ClusterItemVO {

    private String clusterName;
    private String clusterVer;
    private Double useRam = 0d;
    private Double totalRam = 0d;
    private Double processCpuLoad = 0d;
    private Double systemCpuLoad = 0d;
    private Double totalCpu = 0d;
    private Double useCpu = 0d;
    private Long nodeRunNum = 0L;
    private Long nodecloseNum = 0L;
    private List<String> address;
    /**
     * Nested map from string keys to string-keyed Long counts; null until set.
     */
    private Map<String, Map<String, Long>> nodeItem;
    private String uptime;
}
