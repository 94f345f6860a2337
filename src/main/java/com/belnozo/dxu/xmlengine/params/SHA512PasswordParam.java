package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A password setting kept as a SHA-512 hash.
 */
@XStreamAlias("sha512param")
public class SHA512PasswordParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected String defaultValue;


    public SHA512PasswordParam(String label, String name, String defaultValue) {
        super(label, name);
        this.defaultValue = defaultValue;
    }

}
