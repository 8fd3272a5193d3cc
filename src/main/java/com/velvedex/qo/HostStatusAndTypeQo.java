/*
 * Summarises host liveness and node types with a total plus survival rate, worker and coordinator
 * values.
 */
package com.velvedex.qo;

import java.io.Serializable;

import lombok.Data;

/**
 * 主机存活状态及类型QO
 *
 */
@Data
public class HostStatusAndTypeQo implements Serializable {
    /**
     * Unlike the Long fields below, which start at 0, total has no default and stays null until
     * set.
     */
    private Integer total;
    private Long survivalRate = 0L;
    private Long worker = 0L;
    private Long coordinator = 0L;

}
