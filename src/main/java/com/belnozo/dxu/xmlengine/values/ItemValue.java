package com.belnozo.dxu.xmlengine.values;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * @exclude 
 * One item of a list setting: the values of its fields.
 */
@XStreamAlias("item")
public final class ItemValue extends Value {

    /** Field values property */
    @XStreamImplicit
    protected ArrayList<Value> values;

}
