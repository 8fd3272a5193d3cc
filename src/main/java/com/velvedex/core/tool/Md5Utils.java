/*
 * Encrypts and decrypts host passwords with AES under a fixed key built into the class; encryption
 * yields hex text, which decryption accepts back.
 */
package com.velvedex.core.tool;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

/**
 * 主机密码的加密与解密
 */
public class Md5Utils {
    /**
     * The key is the 32-character MD5 hex digest of a fixed string, taken as UTF-8 bytes, which
     * gives a 32-byte AES key.
     */
    private static final AES AES = SecureUtil.aes(SecureUtil.md5("velvedex-ecs-password").getBytes(StandardCharsets.UTF_8));

    public static String toAes(String password) {
        return AES.encryptHex(password);
    }

    /**
     * 解密; 不是本类密文的值原样返回
     */
    public static String decrypt(String password) {
        try {
            return AES.decryptStr(password);
        } catch (Exception e) {
            // Callers can pass either stored ciphertext or a plain password, because anything that
            // fails to decrypt comes back unchanged.
            return password;
        }
    }
}
