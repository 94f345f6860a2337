/*
 * Template entry for a password setting, written as a pwdparam element with label, name and
 * default attributes.
 */
package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A password setting.
 */
@XStreamAlias("pwdparam")
public class PasswordParam extends Param {

    /** Default value property */
    @XStreamAlias("default")
    @XStreamAsAttribute
    protected String defaultValue;


    /**
     * When defaultValue is null, XStream leaves the default attribute out of the element.
     */
    public PasswordParam(String label, String name, String defaultValue) {
        super(label, name);
        this.defaultValue = defaultValue;
    }

}
