package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * @exclude 
 * A table of list items.
 */
@XStreamAlias("tableview")
public class TableView extends ViewElement {

    public TableView(String refId) {
        super(refId);
    }

}
