package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An integer setting, bounded or not.
 */
@XStreamAlias("intparam")
public class IntegerParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected int defaultValue;

    /** Minimum property, null when unbounded */
    @XStreamAsAttribute
    protected Integer min;

    /** Maximum property, null when unbounded */
    @XStreamAsAttribute
    protected Integer max;


    public IntegerParam(String label, String name, int defaultValue) {
        super(label, name);
        this.defaultValue = defaultValue;
    }

    public IntegerParam(String label, String name, int defaultValue, int min, int max) {
        super(label, name);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

}
