/*
 * Row of sys_version holding one version string, plus the id and creation time inherited from
 * BaseEntity.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.mp.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 版本号
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("sys_version")
public class Version extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String version;
}
