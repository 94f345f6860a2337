package com.belnozo.dxu.xmlengine;

import com.belnozo.dxu.xmlengine.commons.Commons;
import com.belnozo.dxu.xmlengine.params.Param;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.dxu.xmlengine.views.Page;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings document: a template (locale, params, commons, pages) and/or values.
 * Parts never filled stay null and are left out of the XML.
 */
@XStreamAlias("configuration")
public class Configuration {

    /** Template locale property */
    @XStreamAsAttribute
    protected String locale;

    /** Template params property */
    protected ArrayList<Param> params;

    /** Template shared enums property */
    @XStreamImplicit
    protected ArrayList<Commons> commons;

    /** Template root pages property */
    protected ArrayList<Page> pages;

    /** Values property */
    protected ArrayList<Value> values;


    public List<Value> getValues() {
        if (values == null)
            values = new ArrayList<Value>();
        return values;
    }

    String getLocale() {
        return locale;
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    void addParam(Param param) {
        if (params == null)
            params = new ArrayList<Param>();
        params.add(param);
    }

    void addCommons(Commons common) {
        if (commons == null)
            commons = new ArrayList<Commons>();
        commons.add(common);
    }

    void addPage(Page page) {
        if (pages == null)
            pages = new ArrayList<Page>();
        pages.add(page);
    }

    List<Page> getPages() {
        if (pages == null)
            pages = new ArrayList<Page>();
        return pages;
    }

}
