package com.belnozo.dxu.xmlengine;

import com.belnozo.dxu.xmlengine.commons.Commons;
import com.belnozo.dxu.xmlengine.params.Param;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.dxu.xmlengine.views.Page;
import com.belnozo.dxu.xmlengine.views.ViewElement;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the parsers by version, the template being built, and moves values
 * between settings documents and the current parser.
 */
public final class XMLParser {

    /** Node name of the values (see {@link #getNode(String)}) */
    private static final String NODE_VALUES = "values";

    /** Configuration attribute: locale (see {@link #configure(String, String)}) */
    private static final String ATTRIBUTE_LOCALE = "locale";

    private static final HashMap<String, IParser> parsers = new HashMap<String, IParser>();

    private static IParser current = null;

    private static Configuration template = new Configuration();


    private XMLParser() {
    }

    //
    // Parsers
    //

    public static synchronized IParser getParser(String version) {
        return parsers.get(version);
    }

    /**
     * Install the parser of a version; it becomes the current parser.
     */
    public static synchronized void setParser(String version, IParser parser) {
        parsers.put(version, parser);
        current = parser;
    }

    /**
     * @return the current parser, null while none is set
     */
    public static synchronized IParser currentParser() {
        return current;
    }

    //
    // Template
    //

    /**
     * Start a new, empty template.
     */
    public static synchronized void clearConfiguration() {
        template = new Configuration();
    }

    public static synchronized Configuration getTemplate() {
        return template;
    }

    public static synchronized String getLocale() {
        return template.getLocale();
    }

    /**
     * Add a param to the template.
     */
    public static synchronized void configure(Param param) {
        template.addParam(param);
    }

    /**
     * Add shared enums to the template.
     */
    public static synchronized void configure(Commons common) {
        template.addCommons(common);
    }

    /**
     * Add a root page to the template.
     */
    public static synchronized void configure(Page page) {
        template.addPage(page);
    }

    /**
     * Add a view under the page whose id is parentName; nothing is added when there is no such page.
     */
    public static synchronized void configure(ViewElement view, String parentName) {
        Page parent = findPage(template.getPages(), parentName);
        if (parent != null) {
            parent.addElement(view);
        }
    }

    /**
     * Set a template attribute by name; the one attribute is "locale".
     */
    public static synchronized void configure(String value, String name) {
        if (ATTRIBUTE_LOCALE.equals(name)) {
            template.setLocale(value);
        }
    }

    private static Page findPage(List<? extends ViewElement> elements, String id) {
        for (ViewElement element : elements) {
            if (element instanceof Page) {
                Page page = (Page) element;
                if (page.getId() != null && page.getId().equals(id)) {
                    return page;
                }
                Page found = findPage(page.getElements(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    //
    // Values
    //

    /**
     * @param name "values"
     * @return a new configuration holding the current parser's values, null for another name
     */
    public static synchronized Configuration getNode(String name) {
        if (!NODE_VALUES.equals(name)) {
            return null;
        }
        Configuration config = new Configuration();
        if (current != null) {
            config.getValues().addAll(current.getValues());
        }
        return config;
    }

    /**
     * Hand each value of the configuration to the current parser.
     * @throws NotSetException while no parser is set
     */
    public static synchronized void parse(Configuration config) throws NotSetException {
        if (current == null) {
            throw new NotSetException();
        }
        if (config == null) {
            return;
        }
        for (Value value : config.getValues()) {
            current.setValue(value);
        }
    }

}
