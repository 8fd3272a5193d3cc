/*
 * Row of sys_user; passWord holds the BCrypt hash that register writes and login checks.
 */
package com.velvedex.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.velvedex.core.mp.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("sys_user")
public class User extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String userName;
    private String passWord;
}
