package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A field of a list item, named by its id.
 */
@XStreamAlias("field")
public class Field {

    /** Field id property */
    @XStreamAsAttribute
    protected String id;


    public Field(String id) {
        this.id = id;
    }

}
