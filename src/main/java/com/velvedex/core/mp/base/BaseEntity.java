/*
 * Base for table entities: an integer id assigned by database auto-increment and filled in after
 * insert, plus a creation time stored as text.
 */
package com.velvedex.core.mp.base;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;

import lombok.Data;

/**
 * 实体基类: 自增主键与创建时间
 */
@Data
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;

    private String createTime;
}
