/*
 * Unchecked exception carrying a business error message, so service methods can throw it without
 * declaring it.
 */
package com.velvedex.exception;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BizException(String message) {
        super(message);
    }
}
