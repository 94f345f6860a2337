/*
 * A page of the template's view tree, written as a page element with id and label attributes and
 * its child views directly inside it. Pages can nest to any depth, and XMLParser.configure finds a
 * parent page by id by walking getElements.
 */
package com.belnozo.dxu.xmlengine.views;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * @exclude 
 * A page of views, which may hold other pages.
 */
@XStreamAlias("page")
public class Page extends ViewElement {

    /** Page id property */
    @XStreamAsAttribute
    protected String id;

    /** Label property */
    @XStreamAsAttribute
    protected String label;

    /** Sub elements property */
    @XStreamImplicit
    protected ArrayList<ViewElement> elements = new ArrayList<ViewElement>();


    /**
     * No ref is set here, because a page is found by its id and not by a param name.
     */
    public Page(String id, String label) {
        this.id = id;
        this.label = label;
    }


    public String getId() {
        return id;
    }

    /**
     * The list is recreated when it is null, which can happen after XStream reads a page that has
     * no children, since reading skips field initializers.
     */
    public ArrayList<ViewElement> getElements() {
        if (elements == null)
            elements = new ArrayList<ViewElement>();
        return elements;
    }

    public void addElement(ViewElement element) {
        getElements().add(element);
    }

}
