package com.belnozo.dxu.xmlengine.commons;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * A shared enum list that enum params name by its ref: enums with their own values,
 * or a range of enums numbered from a start.
 */
@XStreamAlias("shared")
public class Shared {

    /** Identification property */
    @XStreamAsAttribute
    protected String ref;

    /** Label property */
    @XStreamAsAttribute
    protected String label;

    /** Enums property */
    @XStreamImplicit
    protected ArrayList<Enum> enums = new ArrayList<Enum>();

    /** Enum range property */
    @XStreamAlias("range")
    protected EnumRange enumRange;


    public Shared(String ref) {
        this.ref = ref;
    }

    public Shared(String ref, String label) {
        this.ref = ref;
        this.label = label;
    }


    public void addEnum(Enum item) {
        if (enums == null)
            enums = new ArrayList<Enum>();
        enums.add(item);
    }

    public void setEnumRange(EnumRange range) {
        enumRange = range;
    }

}
