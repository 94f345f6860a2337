package com.belnozo.dxu.xmlengine.commons;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One enum of a shared list: a name, its value and an optional label.
 */
@XStreamAlias("enum")
public class Enum {

    /** Name property */
    @XStreamAsAttribute
    protected String name;

    /** Value property, null until given (see {@link EnumRange}) */
    @XStreamAsAttribute
    protected Integer value;

    /** Label property */
    @XStreamAsAttribute
    protected String label;


    public Enum(String name) {
        this.name = name;
    }

    public Enum(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public Enum(String name, String label) {
        this.name = name;
        this.label = label;
    }

}
