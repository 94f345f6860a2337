/*
 * Value of an enum setting, written as an enumval element whose ref and value are attributes.
 */
package com.belnozo.dxu.xmlengine.values;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
@XStreamAlias("enumval")
public final class EnumValue extends Value {

    /** Enum value property */
    @XStreamAlias("value")
    @XStreamAsAttribute
    protected int value;


    /**
     * Value stores name as the ref, which HashParser.setValue uses to find the editor of this
     * setting.
     */
    public EnumValue(String name, int value) {
        super(name);
        this.value = value;
    }


    public int getValue() {
        return value;
    }

}
