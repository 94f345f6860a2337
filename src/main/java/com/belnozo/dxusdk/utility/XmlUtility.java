/*
 * Builds configuration items for the XML engine: each add method creates a typed parameter
 * (string, password, boolean, Base64, integer, enum, array) and hands it to XMLParser.configure,
 * then creates the matching view and configures it under a named parent view. The param and its
 * view share nodeName. Shared enum lists are built separately into a caller-supplied Commons
 * object, or configured directly by addCommonsAndEnumNode, and enum params point at them through a
 * ref string. A static initializer installs the version parser once, before any of these methods
 * can run.
 */
package com.belnozo.dxusdk.utility;

import com.belnozo.dxu.versions.v1.Parser;
import com.belnozo.dxu.xmlengine.IParser;
import com.belnozo.dxu.xmlengine.InvalidParameterException;
import com.belnozo.dxu.xmlengine.XMLParser;
import com.belnozo.dxu.xmlengine.commons.Commons;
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
import com.belnozo.dxu.xmlengine.values.ItemValue;
import com.belnozo.dxu.xmlengine.views.CheckView;
import com.belnozo.dxu.xmlengine.views.ComboView;
import com.belnozo.dxu.xmlengine.views.EditView;
import com.belnozo.dxu.xmlengine.views.FileView;
import com.belnozo.dxu.xmlengine.views.PasswordView;
import com.belnozo.dxu.xmlengine.views.SHA512PasswordView;
import com.belnozo.dxu.xmlengine.views.SliderView;
import com.belnozo.dxu.xmlengine.views.SpinView;
import com.belnozo.dxu.xmlengine.views.StructView;
import com.belnozo.dxu.xmlengine.views.TableView;

import java.util.Collection;

/**
 * Class to generate XML Item parameters and views
 */
public class XmlUtility
{
	// initialize parsers when class is created
	static
	{
		// Runs once when the class is first loaded, so XMLParser already holds the version parser
		// before the first add call configures anything.
		initializeParsers();
	}

	/**
	 * Add Password item param and item view (PasswordView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default password 
	 * @param parentName is the parent view name
	 */
	public static void addPasswordNode(String nodeName, String label, String defaultValue, String parentName)
	{
		// The param is configured first and the view second; every add method in this class keeps
		// that order, and only the view receives parentName.
		XMLParser.configure(new PasswordParam(label, nodeName, defaultValue));
		XMLParser.configure(new PasswordView(nodeName), parentName);
	}

	/**
	 * Add String item param and item view (EditView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default string
	 * @param parentName is the parent view name
	 * @param maxLen is the max length of string (optional)
	 */
	public static void addStringNode(String nodeName, String label, String defaultValue, String parentName, Integer maxLen)
	{
        // A null maxLen is turned into Integer.MAX_VALUE, so a string added without a limit gets
        // the widest possible bound rather than a null length.
        if (maxLen == null){
            XMLParser.configure(new StringParam(label, nodeName, defaultValue, Integer.MAX_VALUE));
        } else{
            XMLParser.configure(new StringParam(label, nodeName, defaultValue, maxLen));
        }
		XMLParser.configure(new EditView(nodeName), parentName);
	}

    /**
     * Convenience overload that always passes a null maxLen, which gives the Integer.MAX_VALUE
     * bound described above.
     */
    public static void addStringNode(String nodeName, String label, String defaultValue, String parentName) {
        addStringNode(nodeName, label, defaultValue, parentName, null);
    }

	/**
	 * Add Boolean item param and item view (CheckView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default boolean value
	 * @param parentName is the parent view name
	 */
	public static void addBooleanNode(String nodeName, String label, boolean defaultValue, String parentName)
	{
		// The boolean default goes to the param; the CheckView carries only the node name.
		XMLParser.configure(new BooleanParam(label, nodeName, defaultValue));
		XMLParser.configure(new CheckView(nodeName), parentName);
	}

	/**
	 * Add BASE64 item param and item view (FileView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default BASE64 value
	 * @param parentName is the parent view name
	 * @param directory is the type passed to the param (optional), if null an EditView is used instead of a FileView
	 */
	public static void addBase64Node(String nodeName, String label, String defaultValue, String parentName, String directory)
	{
		// The directory argument decides both the param's fourth argument and the view type:
		// non-null gives a FileView, null gives an EditView.
		if (directory != null)
		{
			XMLParser.configure(new Base64Param(label, nodeName, defaultValue, directory));
			XMLParser.configure(new FileView(nodeName), parentName);
		}
		else
		{
			// With no directory the param is still built, with an empty string in place of the
			// directory, and the value is edited as text.
			XMLParser.configure(new Base64Param(label, nodeName, defaultValue, ""));
			XMLParser.configure(new EditView(nodeName), parentName);
		}
	}

    /**
     * Add integer parameter and item view (SliderView)
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param defaultValue is the default integer value
     * @param min is the minimum admissible value
     * @param max is the maximum admissible value
     * @param parentName is the parent view name
     * @param useSlider tells which view to use: true for slide, false for spin
     */
    public static void addIntegerNode(String nodeName, String label, int defaultValue, int min, int max, String parentName, boolean useSlider){
        // Range-checked variant: min and max go to the param, and the view choice does not affect
        // them.
        XMLParser.configure(new IntegerParam(label, nodeName, defaultValue, min, max));
        if (useSlider) {
            XMLParser.configure(new SliderView(nodeName), parentName);
        } else{
            // Both spin branches in this class build SpinView with the same fixed second argument,
            // 1.
            XMLParser.configure(new SpinView(nodeName, 1), parentName);
        }
    }

    /**
     * Add integer parameter and slider item view (SliderView)
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param defaultValue is the default integer value
     * @param min is the minimum admissible value
     * @param max is the maximum admissible value
     * @param parentName is the parent view name
     * @param sliderExpr string expression mapping the slider bar on param values
     */
    public static void addIntegerNode(String nodeName, String label, int defaultValue, int min, int max, String parentName, String sliderExpr){
        // Always uses a slider; sliderExpr is passed to the SliderView only, while the range stays
        // on the IntegerParam.
        XMLParser.configure(new IntegerParam(label, nodeName, defaultValue, min, max));
        XMLParser.configure(new SliderView(nodeName, sliderExpr), parentName);
    }
	
	/**
	 * Add integer editable spin item param and item view (SpinView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
     * @param defaultValue is the default integer value
     * @param min is the minimum admissible value
     * @param max is the maximum admissible value
	 * @param parentName is the parent view name
	 */
	public static void addIntegerNode(String nodeName, String label, int defaultValue, int min, int max, String parentName)
	{
	    // Delegates with useSlider false, so this overload always produces a SpinView with the
	    // given range.
	    addIntegerNode(nodeName, label, defaultValue, min, max, parentName, false);
	    
	}
	
	/**
	 * Add integer editable spin item param and item view (SpinView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default integer value
	 * @param parentName is the parent view name
	 */
	public static void addIntegerNode(String nodeName, String label, int defaultValue, String parentName)
	{
	    // Delegates to the overload without min and max, so the param is built with the
	    // three-argument IntegerParam constructor and a spin view.
	    addIntegerNode(nodeName, label, defaultValue, parentName, false);
	}
	
	/**
	 * Add integer editable spin or slider item param and item view
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param defaultValue is the default integer value
	 * @param parentName is the parent view name
	 * @param useSlider tells which view to use: true for slide, false for spin
	 */
	public static void addIntegerNode(String nodeName, String label, int defaultValue, String parentName, boolean useSlider)
	{
		// No bounds are passed here, unlike the overloads that take min and max.
		XMLParser.configure(new IntegerParam(label, nodeName, defaultValue));
		if (useSlider)
			XMLParser.configure(new SliderView(nodeName), parentName);
		else
			XMLParser.configure(new SpinView(nodeName, 1), parentName);
	}
	
	/**
	 * Add Shared enum object and an enum node referencing it
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param ref is the shared enum object identification string
	 * @param defaultValue is the default integer value
	 * @param elements are the enum labels, valued by their index
	 * @param parentName is the parent view name
	 */
	public static void addCommonsAndEnumNode(String nodeName, String label, String ref, int defaultValue, String[] elements, String parentName)
	{
		// A fresh Commons holding just this one Shared is built on every call, so two calls with
		// the same ref configure two separate Commons objects.
		Commons common = new Commons();
		Shared shared = new Shared(ref);
		// Each label gets its array index as its value: {"Off", "On"} yields Off=0 and On=1, so a
		// defaultValue of 1 matches "On". An empty array gives a Shared with no enums.
		for (int nIndex = 0; nIndex < elements.length; nIndex++)
		{
			shared.addEnum(new com.belnozo.dxu.xmlengine.commons.Enum(elements[nIndex], nIndex));
		}
		common.addShared(shared);
		
		// The Commons is configured before the EnumParam that names ref, so the shared list is
		// passed to XMLParser ahead of the node that refers to it.
		XMLParser.configure(common);
		
		// Reuses addEnumNode, so the param and ComboView are built exactly as for an enum whose
		// shared list was configured elsewhere.
		addEnumNode(nodeName, label, ref, defaultValue, parentName);
	}
	
	/**
	 * Add enum parameter and combo view (ComboView)
	 * @param nodeName is the item param and item view name
	 * @param label is the item param and item view label
	 * @param ref is the shared enum reference to use (see XmlUtility.addSharedEnum for example)
	 * @param defaultValue is the default integer value
	 * @param parentName is the parent view name
	 */
	public static void addEnumNode(String nodeName, String label, String ref, int defaultValue, String parentName){
	    // defaultValue is an enum value, not a label, and ref must name a Shared enum configured
	    // elsewhere.
	    XMLParser.configure(new EnumParam(label, nodeName, defaultValue, ref));
        XMLParser.configure(new ComboView(nodeName), parentName);
	}
	
	/**
	 * Add shared object
	 * Parse shared enum object 
	 * @param root is the parent Commons object
	 * @param node is the shared enum object identification string
	 * @param start is an integer indicating the first integer assigned to the first enum in the array
	 * @param elements is an array with 2 strings per item, name and label
	 * @return the new created shared enum
	 */
    public static Shared addSharedEnum(
			Commons root, String node, int start, String[][] elements)
    {
        // Unlike addCommonsAndEnumNode, none of the addSharedEnum overloads call
        // XMLParser.configure; the Shared is only attached to the caller's root, which the caller
        // must configure.
        Shared shared = new Shared(node);
        // Numbering is delegated to EnumRange, which receives start; the names and labels below
        // carry no values of their own.
        EnumRange enrange = new EnumRange(start);
        for (int nIndex = 0; nIndex < elements.length; nIndex++)
        {
            // Each row must hold at least two strings, name at [0] and label at [1]; a shorter row
            // throws ArrayIndexOutOfBoundsException after earlier rows have already been added to
            // the range.
            enrange.addEnum(new com.belnozo.dxu.xmlengine.commons.Enum(
                    elements[nIndex][0], elements[nIndex][1]));
        }
        // The range is attached to the Shared only after all rows are added, and the Shared
        // reaches root only after that.
        shared.setEnumRange(enrange);
        root.addShared(shared);
        return shared;
    }

    /**
     * Add shared object
     * Creates a shared enum when only names are known
     * @param root is the parent Commons object
     * @param node is the shared enum object identification string
     * @param start is an integer indicating the first integer assigned to the first enum in the array
     * @param elements are the enum names
     * @return the new created shared enum
     */
    public static Shared addSharedEnum(
		Commons root, String node, int start, String[] elements)
    {
        // Same shape as the name and label overload, but each Enum is built from a name alone.
        Shared shared = new Shared(node);
        EnumRange enrange = new EnumRange(start);
        for (String name : elements)
        {
            enrange.addEnum(new com.belnozo.dxu.xmlengine.commons.Enum(name));
        }
        shared.setEnumRange(enrange);
        root.addShared(shared);
        return shared;
    }

    /**
     * Add shared object
     * Creates a labelled shared enum with explicit values
     * @param root is the parent Commons object
     * @param node is the shared enum object identification string
     * @param label is the shared enum label
     * @param elements are the enum names
     * @param values are the enum values, one per name
     * @return the new created shared enum
     */
    public static Shared addSharedEnum(
			Commons root, String node, String label, String[] elements, int[] values)
    {
        // This overload also gives the Shared a label, passed through its two-argument
        // constructor.
        Shared shared = new Shared(node, label);
        
        // Lengths are checked before any Enum is added, so on a mismatch such as 3 names and 2
        // values an InvalidParameterException is thrown and root is left unchanged.
        if (elements.length != values.length){
            throw new InvalidParameterException();
        } else {
            for (int nIndex = 0; nIndex < values.length; nIndex++)
            {
                // Names and values are paired by position: {"A", "B"} with {5, 9} gives A=5 and
                // B=9, so values need not be contiguous or start at zero.
                shared.addEnum(new com.belnozo.dxu.xmlengine.commons.Enum(elements[nIndex], values[nIndex]));
            }
        }
        
        root.addShared(shared);
        return shared;
    }
	
	/**
	 * Add shared enum object to existing commons object
	 * @param root is the parent Commons object
	 * @param node is the shared enum object identification string
	 * @param elements are the enum names
	 * @param values are the enum values, one per name
	 * @return the new created shared enum
	 */
	public static Shared addSharedEnum(
        Commons root, String node, String[] elements, int[] values)
    {
        // Same pairing and length check as the labelled overload, without a label on the Shared.
        Shared shared = new Shared(node);
        
        if (elements.length != values.length){
            throw new InvalidParameterException();
        } else {
            for (int nIndex = 0; nIndex < values.length; nIndex++)
            {
                shared.addEnum(new com.belnozo.dxu.xmlengine.commons.Enum(elements[nIndex], values[nIndex]));
            }
        }
        
        root.addShared(shared);
        return shared;
    }

    /**
     * Add a new table item param and item view
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param ref is the array item param reference
     * @param defaultValue is the default values for the array
     * @param parentName is the parent view name
     * @return the TableView created
     */
    public static TableView addTableNode(String nodeName, String label, String ref, final Collection<ItemValue> defaultValue, String parentName)
    {
        // Passes null for uniques, so the table gets no uniqueness constraint.
        return addTableNode(nodeName, label, ref, defaultValue, parentName, null);
    }

    /**
     * Add SHA512 item param and item view (SHA512PasswordView)
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param defaultValue is the default password
     * @param parentName is the parent view name
     */
    public static void addSHA512PasswordNode(String nodeName, String label, String defaultValue, String parentName)
    {
        // Same param-then-view pattern as addPasswordNode, using the SHA512 param and view types.
        XMLParser.configure(new SHA512PasswordParam(label, nodeName, defaultValue));
        XMLParser.configure(new SHA512PasswordView(nodeName), parentName);
    }

    /**
     * Add a new table item param and item view
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param ref is the array item param reference
     * @param defaultValue is the default value for the array
     * @param parentName is the parent view name
     * @param uniques are the ids of the fields that must be unique (optional)
     * @return the TableView created
     */
    public static TableView addTableNode(String nodeName, String label, String ref, final Collection<ItemValue> defaultValue, String parentName, String[] uniques)
    {
        // ref is passed to the ArrayParam; the defaultValue collection is not handed to either the
        // param or the view here.
        ArrayParam item = new ArrayParam(label, nodeName, ref);
        XMLParser.configure(item);
        // A null or empty uniques array skips the Unique block entirely.
        if (uniques != null && uniques.length > 0){
            Unique uparam = new Unique();
            for (String uparamid : uniques){
                // Each listed id becomes one Field in a single Unique group.
                uparam.addFieldParam(new Field(uparamid));
            }
            // The unique list is set on the same ArrayParam object after it has already been
            // passed to configure.
            item.setUniqueParamList(uparam);
        }
        // The TableView is returned so the caller can keep working with it after it has been
        // configured under parentName.
        TableView table = new TableView(nodeName);
        XMLParser.configure(table, parentName);
        return table;
    }

    /**
     * Add a new Struct item param and item view
     * @param nodeName is the item param and item view name
     * @param label is the item param and item view label
     * @param ref is the array item param reference
     * @param defaultValue is the default value for the array
     * @param parentName is the parent view name
     * @param uniques are the ids of the fields that must be unique (optional)
     * @return the StructView created
     */
    public static StructView addStructNode(String nodeName, String label, String ref, final Collection<ItemValue> defaultValue, String parentName, String[] uniques)
    {
        // Builds the ArrayParam and uniqueness list exactly as addTableNode does; only the view
        // type differs.
        ArrayParam item = new ArrayParam(label, nodeName, ref);
        XMLParser.configure(item);
        if (uniques != null && uniques.length > 0){
            Unique uparam = new Unique();
            for (String uparamid : uniques){
                uparam.addFieldParam(new Field(uparamid));
            }
            item.setUniqueParamList(uparam);
        }
        // Returned after configuration, as with the table variant.
        StructView struct = new StructView(nodeName);
        XMLParser.configure(struct, parentName);
        return struct;
    }
	
	/**
	 * Initialize parsers in the XMLParser class
	 */
	public static void initializeParsers()
	{
		// version and parser are parallel arrays: the parser at index i is installed for the
		// version string at index i.
		String[] version = {"1.0"}; 
		// A new Parser is constructed on every call, even when a parser for that version is
		// already registered and it ends up unused.
		IParser[] parser = { new Parser() };
		
		for (int nIndex = 0; nIndex < version.length; nIndex++)
		{
			IParser ip = XMLParser.getParser(version[nIndex]);
			// A parser is installed only when none is registered for that version, so a repeated
			// call, for example an explicit one after the static initializer, keeps the first
			// parser.
			if (ip == null)
			{
				XMLParser.setParser(version[nIndex], parser[nIndex]);
			}		
		}
	}

}
