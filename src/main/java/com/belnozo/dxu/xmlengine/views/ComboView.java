package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A drop-down list of enums.
 */
@XStreamAlias("comboview")
public class ComboView extends ViewElement {

    public ComboView(String refId) {
        super(refId);
    }

}
