/*
 * Value of a boolean setting, written as a bool element whose ref and value are attributes.
 */
package com.belnozo.dxu.xmlengine.values;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
@XStreamAlias("bool")
public final class BooleanValue extends Value {

    /** Boolean value property */
    @XStreamAlias("value")
    @XStreamAsAttribute
    protected boolean value;


    /**
     * Value stores name as the ref, which HashParser.setValue uses to find the editor of this
     * setting.
     */
    public BooleanValue(String name, boolean value) {
        super(name);
        this.value = value;
    }


    public boolean isValue() {
        return value;
    }

}
