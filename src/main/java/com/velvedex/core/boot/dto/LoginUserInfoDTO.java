/*
 * Holds the user id and name read back from a verified login token.
 */
package com.velvedex.core.boot.dto;

import lombok.Data;

/**
 * 当前登录用户
 */
@Data
public class LoginUserInfoDTO {
    private String id;
    private String userName;
}
