/*
 * A password field, written as a pwdview element whose ref attribute names its param.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A password field.
 */
@XStreamAlias("pwdview")
public class PasswordView extends ViewElement {

    public PasswordView(String refId) {
        super(refId);
    }

}
