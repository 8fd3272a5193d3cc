/*
 * Holds one snapshot of cluster figures for charts: query counts by state, active node counts, CPU
 * loads and memory totals.
 */
package com.velvedex.dto;

import lombok.Data;

/**
 * Every field starts at zero, so a value never set reads as 0 rather than null.
 */
@Data
public class ClusterChartInfoDTO {
    /**
     * 当前运行的查询
     */
    Integer runningQuerie = 0;

    /**
     * 阻塞的查询
     */
    Integer blockedQueries = 0;

    /**
     * 排队中的查询
     */
    Integer queuedQueries = 0;

    /**
     * 运行中的Coordinator节点
     */
    Integer activeCoordinators = 0;

    /**
     * 运行中的Worker节点
     */
    Integer activeWorkers = 0;

    /**
     * 进程使用CPU
     */
    Double processCpuLoad = 0.0d;

    /**
     * 系统使用CPU
     */
    Double systemCpuLoad = 0.0d;

    /**
     * 总内存
     */
    Long totalMemory = 0L;

    /**
     * 已用内存
     */
    Long reservedMemory = 0L;
}
