package com.belnozo.dxu.xmlengine;

/**
 * Thrown when the arguments given to build a configuration item don't fit together.
 */
public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
        super();
    }

}
