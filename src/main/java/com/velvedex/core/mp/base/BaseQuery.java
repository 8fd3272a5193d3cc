/*
 * Base for paged queries; pages are 1-based and default to page 1 with 10 rows when the caller
 * sends neither value.
 */
package com.velvedex.core.mp.base;

import java.io.Serializable;

import lombok.Data;

/**
 * 分页查询条件基类
 */
@Data
public class BaseQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer pageNo = 1;

    private Integer pageSize = 10;
}
