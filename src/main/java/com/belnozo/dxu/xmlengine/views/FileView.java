/*
 * A file chooser, written as a fileview element whose ref attribute names its param.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A file chooser.
 */
@XStreamAlias("fileview")
public class FileView extends ViewElement {

    public FileView(String refId) {
        super(refId);
    }

}
