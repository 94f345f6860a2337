package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 * A spin box moving by step.
 */
@XStreamAlias("spinview")
public class SpinView extends ViewElement {

    /** Step property */
    @XStreamAsAttribute
    protected int step;


    public SpinView(String refId, int step) {
        super(refId);
        this.step = step;
    }

}
