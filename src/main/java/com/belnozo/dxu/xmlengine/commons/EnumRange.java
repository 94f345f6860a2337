package com.belnozo.dxu.xmlengine.commons;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * Enums numbered in the order they are added, the first one getting start.
 */
@XStreamAlias("enumrange")
public class EnumRange {

    /** First value property */
    @XStreamAsAttribute
    protected int start;

    /** Enums property */
    @XStreamImplicit
    protected ArrayList<Enum> enums = new ArrayList<Enum>();


    public EnumRange(int start) {
        this.start = start;
    }


    public void addEnum(Enum item) {
        if (enums == null)
            enums = new ArrayList<Enum>();
        item.value = start + enums.size();
        enums.add(item);
    }

}
