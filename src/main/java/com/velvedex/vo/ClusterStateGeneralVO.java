/*
 * Serializable holder of four Long byte counts for a node memory pool, with Lombok chained
 * setters, all starting null.
 */
package com.velvedex.vo;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 节点内存池 VO类
 */
@Data
@Accessors(chain = true)
public class ClusterStateGeneralVO implements Serializable {
    private Long maxBytes;

    private Long reservedBytes;

    private Long reservedRevocableBytes;

    private Long freeBytes;
}
