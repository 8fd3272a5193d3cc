/*
 * Host list query: paging from BaseQuery and createUserId as an equality condition; runState has
 * no QueryCondition mark, so it stays out of the SQL and is applied after loading.
 */
package com.velvedex.qo;

import com.velvedex.core.mp.annotation.QueryCondition;
import com.velvedex.core.mp.base.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 主机查询条件
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class EcsQO extends BaseQuery {
    private static final long serialVersionUID = 1L;

    @QueryCondition
    private Integer createUserId;

    /**
     * 运行状态, 查询后过滤
     */
    private String runState;
}
