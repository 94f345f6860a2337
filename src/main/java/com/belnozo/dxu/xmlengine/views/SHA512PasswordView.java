package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A password field for a SHA-512 password.
 */
@XStreamAlias("sha512view")
public class SHA512PasswordView extends ViewElement {

    public SHA512PasswordView(String refId) {
        super(refId);
    }

}
