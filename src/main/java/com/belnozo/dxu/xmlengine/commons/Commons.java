/*
 * A commons element of the template that holds its shared enum lists directly inside it, with no
 * wrapping list element.
 */
package com.belnozo.dxu.xmlengine.commons;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * Shared enum lists of a template.
 */
@XStreamAlias("commons")
public class Commons {

    /** Shared elements property */
    @XStreamImplicit
    protected ArrayList<Shared> shareds = new ArrayList<Shared>();


    /**
     * The null check covers an instance read from XML with no shared lists, where the field
     * initializer has not run.
     */
    public void addShared(Shared shared) {
        if (shareds == null)
            shareds = new ArrayList<Shared>();
        shareds.add(shared);
    }

}
