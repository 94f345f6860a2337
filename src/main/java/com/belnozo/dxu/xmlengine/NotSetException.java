package com.belnozo.dxu.xmlengine;

/**
 * Thrown when no parser is set in {@link XMLParser}.
 */
public class NotSetException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotSetException() {
        super("No parser set");
    }

}
