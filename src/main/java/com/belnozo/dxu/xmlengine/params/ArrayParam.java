package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A list setting whose items are described by ref, optionally with fields that must be unique.
 */
@XStreamAlias("arrayparam")
public class ArrayParam extends Param {

    /** Item reference property */
    @XStreamAsAttribute
    protected String ref;

    /** Unique fields property */
    protected Unique unique;


    public ArrayParam(String label, String name, String ref) {
        super(label, name);
        this.ref = ref;
    }


    public void setUniqueParamList(Unique unique) {
        this.unique = unique;
    }

}
