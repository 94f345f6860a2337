package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A setting of a template: its name (the ref of its value and view) and label.
 */
public abstract class Param {

    /** Label property */
    @XStreamAsAttribute
    protected String label;

    /** Name property */
    @XStreamAsAttribute
    protected String name;


    protected Param(String label, String name) {
        this.label = label;
        this.name = name;
    }

}
