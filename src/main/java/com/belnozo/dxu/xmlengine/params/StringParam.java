package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A text setting with a maximum length.
 */
@XStreamAlias("strparam")
public class StringParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected String defaultValue;

    /** Maximum length property */
    @XStreamAsAttribute
    protected int maxLen;


    public StringParam(String label, String name, String defaultValue, int maxLen) {
        super(label, name);
        this.defaultValue = defaultValue;
        this.maxLen = maxLen;
    }

}
