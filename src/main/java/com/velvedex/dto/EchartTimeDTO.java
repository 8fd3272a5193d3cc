/*
 * One chart point: a time label and value, with a cache time, a series type and the node it
 * belongs to.
 */
package com.velvedex.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 折线图上的一个点
 */
@Data
public class EchartTimeDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String time;
    private BigDecimal value;
    private Date cacheTime;
    private String type;
    private Integer nodeId;
}
