/*
 * Issues and checks HMAC-SHA256 login tokens. createJWT puts the user id and name in claims, the
 * Audience name as issuer, and an expiry offset from now. getCurrentLoginUser reads the Bearer
 * token from the current request's Authorization header and verifies it with the same secret and
 * issuer. Both go through algorithm(), so signing and verifying use the same decoded secret.
 */
package com.velvedex.core.boot.utils;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.velvedex.core.boot.dto.LoginUserInfoDTO;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.exception.BizException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 登录令牌的生成与解析
 */
public class JwtTokenUtil {
    public static final String AUTH_HEADER_KEY = "Authorization";
    public static final String TOKEN_PREFIX = "Bearer ";

    public static String createJWT(String userId, String userName, Audience audience) {
        return JWT.create()
                .withIssuer(audience.getName())
                .withClaim("userId", userId)
                .withClaim("userName", userName)
                .withExpiresAt(DateUtil.offsetSecond(DateUtil.date(), audience.getExpiresSecond()))
                .sign(algorithm(audience));
    }

    private static Algorithm algorithm(Audience audience) {
        // The configured secret is Base64 text; its decoded bytes are the HMAC key.
        return Algorithm.HMAC256(Base64.decode(audience.getBase64Secret()));
    }

    /**
     * 读取当前请求的登录令牌; 没有或无效时抛出异常
     */
    public static LoginUserInfoDTO getCurrentLoginUser(Audience audience) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // A thread outside a web request has no request attributes, so it is treated as not logged
        // in.
        if (attributes == null) {
            throw new BizException("用户未登录!");
        }
        HttpServletRequest request = attributes.getRequest();
        // removePrefix strips "Bearer " when present and otherwise returns the header unchanged; a
        // missing header stays null, which isBlank catches.
        String token = StrUtil.removePrefix(request.getHeader(AUTH_HEADER_KEY), TOKEN_PREFIX);
        if (StrUtil.isBlank(token)) {
            throw new BizException("用户未登录!");
        }
        try {
            // verify checks the signature, issuer and expiry; every failure, including an expired
            // token, becomes the same BizException.
            DecodedJWT jwt = JWT.require(algorithm(audience))
                    .withIssuer(audience.getName()).build().verify(token);
            LoginUserInfoDTO user = new LoginUserInfoDTO();
            user.setId(jwt.getClaim("userId").asString());
            user.setUserName(jwt.getClaim("userName").asString());
            return user;
        } catch (Exception e) {
            throw new BizException("登录令牌无效!");
        }
    }
}
