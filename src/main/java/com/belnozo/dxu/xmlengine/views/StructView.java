/*
 * Describes a view container that XStream writes as a structview element, with its child view
 * elements placed directly inside it and no wrapper element for the list.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collection;

/**
 * @exclude 
 */
@XStreamAlias("structview")
public class StructView extends ViewElement {

    /** Sub elements property */
    @XStreamImplicit
    protected ArrayList<ViewElement> elements;


    public StructView() {
        elements = new ArrayList<ViewElement>();
    }

    public StructView(String refId) {
        super(refId);
        elements = new ArrayList<ViewElement>();
    }


    /**
     * Returns the live list, so changes made through it change this view.
     */
    public ArrayList<ViewElement> getElements() {
        return elements;
    }

    /**
     * Null collections are ignored; duplicates are kept in insertion order.
     */
    public void addElements(Collection<ViewElement> relements) {
        if (relements != null)
            elements.addAll(relements);
    }

    public void addElement(ViewElement element) {
        if (element != null)
            elements.add(element);
    }

}
