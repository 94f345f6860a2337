/*
 * Turns a Configuration into XML text and back through one XStream instance that is built on first
 * use and shared by all calls. The instance learns its element names from the annotations of the
 * listed classes, permits types under the com.belnozo.dxu package tree, and writes no object
 * references. Reading returns null instead of throwing when the text is null, cannot be parsed, or
 * holds something other than a Configuration.
 */
package com.belnozo.dxu.xmlengine;

import com.belnozo.dxu.xmlengine.commons.Commons;
import com.belnozo.dxu.xmlengine.commons.Enum;
import com.belnozo.dxu.xmlengine.commons.EnumRange;
import com.belnozo.dxu.xmlengine.commons.Shared;
import com.belnozo.dxu.xmlengine.params.ArrayParam;
import com.belnozo.dxu.xmlengine.params.Base64Param;
import com.belnozo.dxu.xmlengine.params.BooleanParam;
import com.belnozo.dxu.xmlengine.params.EnumParam;
import com.belnozo.dxu.xmlengine.params.Field;
import com.belnozo.dxu.xmlengine.params.IntegerParam;
import com.belnozo.dxu.xmlengine.params.PasswordParam;
import com.belnozo.dxu.xmlengine.params.SHA512PasswordParam;
import com.belnozo.dxu.xmlengine.params.StringParam;
import com.belnozo.dxu.xmlengine.params.Unique;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.EnumValue;
import com.belnozo.dxu.xmlengine.values.ItemValue;
import com.belnozo.dxu.xmlengine.values.Pwd2Value;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.dxu.xmlengine.views.CheckView;
import com.belnozo.dxu.xmlengine.views.ComboView;
import com.belnozo.dxu.xmlengine.views.EditView;
import com.belnozo.dxu.xmlengine.views.FileView;
import com.belnozo.dxu.xmlengine.views.Page;
import com.belnozo.dxu.xmlengine.views.PasswordView;
import com.belnozo.dxu.xmlengine.views.SHA512PasswordView;
import com.belnozo.dxu.xmlengine.views.SliderView;
import com.belnozo.dxu.xmlengine.views.SpinView;
import com.belnozo.dxu.xmlengine.views.StructView;
import com.belnozo.dxu.xmlengine.views.TableView;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

/**
 * Converts a {@link Configuration} to XML text and back.
 */
public class Serialization {

    /**
     * These are the classes whose XStream aliases get registered, which writing uses for element
     * names and reading needs to map an element such as boolparam back to its class. A new param,
     * value or view class must be added here, or an element with its alias cannot be read back.
     */
    private static final Class<?>[] TYPES = {
        Configuration.class,
        Commons.class, Shared.class, Enum.class, EnumRange.class,
        ArrayParam.class, Base64Param.class, BooleanParam.class, EnumParam.class, Field.class,
        IntegerParam.class, PasswordParam.class, SHA512PasswordParam.class, StringParam.class, Unique.class,
        BooleanValue.class, EnumValue.class, ItemValue.class, Pwd2Value.class, StringValue.class,
        Page.class, CheckView.class, ComboView.class, EditView.class, FileView.class, PasswordView.class,
        SHA512PasswordView.class, SliderView.class, SpinView.class, StructView.class, TableView.class
    };

    /**
     * Left null until the first call of xstream(), and only reached through that synchronized
     * method.
     */
    private static XStream xstream = null;

    /**
     * Synchronized so that two first calls cannot build two instances, and the field is assigned
     * only after the instance is fully set up.
     */
    private static synchronized XStream xstream() {
        if (xstream == null) {
            XStream x = new XStream();
            x.allowTypesByWildcard(new String[] { "com.belnozo.dxu.**" });
            // With NO_REFERENCES, an object met twice is written out in full each time rather than
            // as a reference path to its first place.
            x.setMode(XStream.NO_REFERENCES);
            x.processAnnotations(TYPES);
            xstream = x;
        }
        return xstream;
    }

    /**
     * @param config the configuration
     * @return the configuration as XML text
     */
    public static String fromConfig(Configuration config) {
        return xstream().toXML(config);
    }

    /**
     * @param xml XML text made by {@link #fromConfig(Configuration)}
     * @return the configuration, or null if the text is null or can't be read as one
     */
    public static Configuration toConfig(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            Object config = xstream().fromXML(xml);
            // Text whose root element maps to a type other than Configuration also yields null.
            return (config instanceof Configuration) ? (Configuration) config : null;
        } catch (XStreamException e) {
            return null;
        }
    }

}
