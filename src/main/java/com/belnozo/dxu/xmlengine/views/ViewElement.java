package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * @exclude 
 */
public abstract class ViewElement {

    /** Reference property: the name of the param shown */
    @XStreamAlias("ref")
    @XStreamAsAttribute
    protected String refId;


    public ViewElement() {
    }

    public ViewElement(String refId) {
        this.refId = refId;
    }

}
