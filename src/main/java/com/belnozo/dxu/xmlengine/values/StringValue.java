/*
 * Value of a text setting, written as a str element whose ref and value are attributes.
 */
package com.belnozo.dxu.xmlengine.values;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
@XStreamAlias("str")
public final class StringValue extends Value {

    /** String value property */
    @XStreamAlias("value")
    @XStreamAsAttribute
    protected String value;


    /**
     * Value stores name as the ref; when value is null, the value attribute is left out of the
     * XML.
     */
    public StringValue(String name, String value) {
        super(name);
        this.value = value;
    }


    public String getValue() {
        return value;
    }

}
