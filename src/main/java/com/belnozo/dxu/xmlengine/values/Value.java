package com.belnozo.dxu.xmlengine.values;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
public abstract class Value {

    /** Reference property: the name of the setting */
    @XStreamAsAttribute
    protected String ref;


    public Value() {
    }

    public Value(String ref) {
        this.ref = ref;
    }


    public String getRef() {
        return ref;
    }

}
