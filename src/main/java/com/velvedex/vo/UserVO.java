/*
 * Returned by login: the user id, the name and the signed token.
 */
package com.velvedex.vo;

import lombok.Data;

/**
 * 登录结果, 带登录令牌
 */
@Data
public class UserVO {
    private Integer id;
    private String userName;
    private String token;
}
