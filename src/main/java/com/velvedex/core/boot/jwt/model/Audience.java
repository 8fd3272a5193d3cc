/*
 * Binds the "audience" properties used to sign and verify login tokens: the issuer name, the
 * Base64-encoded HMAC secret and the token lifetime in seconds.
 */
package com.velvedex.core.boot.jwt.model;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * JWT 配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "audience")
public class Audience {
    private String name;
    private String base64Secret;
    private Integer expiresSecond;
}
