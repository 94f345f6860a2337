package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An enum setting whose choices are the shared enum list named by ref.
 */
@XStreamAlias("enumparam")
public class EnumParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected int defaultValue;

    /** Shared enum reference property */
    @XStreamAsAttribute
    protected String ref;


    public EnumParam(String label, String name, int defaultValue, String ref) {
        super(label, name);
        this.defaultValue = defaultValue;
        this.ref = ref;
    }

}
