package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 * A slider, optionally with an expression mapping the bar on the param's values.
 */
@XStreamAlias("sliderview")
public class SliderView extends ViewElement {

    /** Mapping expression property */
    @XStreamAsAttribute
    protected String expr;


    public SliderView(String refId) {
        super(refId);
    }

    public SliderView(String refId, String expr) {
        super(refId);
        this.expr = expr;
    }

}
