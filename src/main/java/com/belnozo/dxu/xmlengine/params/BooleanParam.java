/*
 * Template entry for a boolean setting, written as a boolparam element with label, name and
 * default attributes.
 */
package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A boolean setting.
 */
@XStreamAlias("boolparam")
public class BooleanParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected boolean defaultValue;


    /**
     * Because the default is a primitive, the default attribute is always written, as either true
     * or false.
     */
    public BooleanParam(String label, String name, boolean defaultValue) {
        super(label, name);
        this.defaultValue = defaultValue;
    }

}
