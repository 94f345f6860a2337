/*
 * Holds a named password for XStream XML as the "value" attribute of a pwd2 element; the field
 * keeps the Utils.encrypt result, so the XML carries that form while callers read plain text
 * through getValue.
 */
package com.belnozo.dxu.xmlengine.values;

import com.belnozo.dxu.Utils.Utils;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
@XStreamAlias("pwd2")
public final class Pwd2Value extends Value {

    /** Password value property, stored encrypted */
    @XStreamAlias("value")
    @XStreamAsAttribute
    protected String value;


    public Pwd2Value() {
        super();
    }

    public Pwd2Value(String name) {
        super(name);
    }

    public Pwd2Value(String name, String value) {
        super(name);
        // Goes through setValue, so a value given here is stored encrypted just like later sets.
        setValue(value);
    }


    public String getValue() {
        return value == null ? null : Utils.decrypt(value);
    }

    public void setValue(String value) {
        this.value = value == null ? null : Utils.encrypt(value);
    }

}
