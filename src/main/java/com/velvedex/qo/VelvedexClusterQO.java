/*
 * Cluster node query: each marked field that is non-null becomes an equality condition on its
 * snake_case column. ip has no mark, so getQueryChainWrapper skips it and it is matched against
 * the node's host separately.
 */
package com.velvedex.qo;

import com.velvedex.core.mp.annotation.QueryCondition;
import com.velvedex.core.mp.base.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集群查询条件
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class VelvedexClusterQO extends BaseQuery {
    private static final long serialVersionUID = 1L;

    @QueryCondition
    private String clusterCode;

    @QueryCondition
    private String name;

    @QueryCondition
    private String nodeType;

    @QueryCondition
    private Integer ecsId;

    @QueryCondition
    private Integer port;

    @QueryCondition
    private String webUrl;

    @QueryCondition
    private Integer createUserId;

    /**
     * 主机IP, 按节点所在主机的IP过滤
     */
    private String ip;
}
