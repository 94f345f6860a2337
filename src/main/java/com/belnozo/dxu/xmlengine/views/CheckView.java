/*
 * A check box, written as a checkview element whose ref attribute names its param.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A check box.
 */
@XStreamAlias("checkview")
public class CheckView extends ViewElement {

    public CheckView(String refId) {
        super(refId);
    }

}
