/*
 * Unchecked, so it passes through lambdas and callers undeclared.
 */
package com.drararix.commons.ex;

/**
 * A business error, reported to the caller by its message.
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
