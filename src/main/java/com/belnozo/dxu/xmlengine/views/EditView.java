/*
 * A text field, written as an editview element whose ref attribute names its param.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A text field.
 */
@XStreamAlias("editview")
public class EditView extends ViewElement {

    public EditView(String refId) {
        super(refId);
    }

}
