package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A binary setting written as Base64, with the directory of its file ("" for none).
 */
@XStreamAlias("base64param")
public class Base64Param extends Param {

    /** Default value property */
    @XStreamAlias("default")
    protected String defaultValue;

    /** Directory property */
    @XStreamAsAttribute
    protected String directory;


    public Base64Param(String label, String name, String defaultValue, String directory) {
        super(label, name);
        this.defaultValue = defaultValue;
        this.directory = directory;
    }

}
