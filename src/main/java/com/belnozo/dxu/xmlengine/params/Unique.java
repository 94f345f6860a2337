package com.belnozo.dxu.xmlengine.params;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * Fields of a list setting whose values must be unique among its items.
 */
@XStreamAlias("unique")
public class Unique {

    /** Fields property */
    @XStreamImplicit
    protected ArrayList<Field> fields = new ArrayList<Field>();


    public void addFieldParam(Field field) {
        if (fields == null)
            fields = new ArrayList<Field>();
        fields.add(field);
    }

}
