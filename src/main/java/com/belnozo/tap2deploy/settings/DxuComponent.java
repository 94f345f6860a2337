package com.belnozo.tap2deploy.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.HashParser;
import com.belnozo.dxu.xmlengine.IParser;
import com.belnozo.dxu.xmlengine.NotSetException;
import com.belnozo.dxu.xmlengine.XMLParser;
import com.belnozo.dxu.xmlengine.commons.Commons;
import com.belnozo.dxu.xmlengine.params.PasswordParam;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.dxu.xmlengine.views.Page;
import com.belnozo.dxu.xmlengine.views.PasswordView;
import com.belnozo.dxusdk.Component;
import com.belnozo.dxusdk.utility.XmlUtility;
import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;

import java.util.Locale;

/**
 * This class manages various callbacks from the DXU component, such as 
 * on actions and on registration.  This class also registers the Tap2Deploy component
 * with DXU.
 */
public class DxuComponent extends BroadcastReceiver {
	
	// Tap2Deploy component definitions
    private static final String TAP_2_DEPLOY_COMPONENT_ACTION = "com.belnozo.tap2deploy.SettingsAction";
    private static final String T2D_MAIN_PAGE = "T2D_PAGE_MAIN";
    private static final String T2D_DEPLOY_NODE = "T2D_PAGE_DEPLOY";
    private static final String T2D_CONNECTION_NODE = "T2D_PAGE_CONNECTION";
    private static final String T2D_WRITER_NODE = "T2D_PAGE_WRITER";
    private static final String T2D_SECURITY_NODE = "T2D_PAGE_SECURITY";
    
    // DXU key of the added Wi-Fi network value.
    public static final String DXU_KEY_NETWORKS = "ADD_WIFI_NETWORK";

    // Remove the added Wi-Fi network value from the configuration.
    public static void removeWifi(Configuration data) {
    	if (data != null) {
    		for (Value value : data.getValues()) {
    			if (value.getRef().equals(DXU_KEY_NETWORKS)) {
    				data.getValues().remove(value);
    				return;
    			}
    		}
    	}
    }

	private static Context mContext = null;
	private static Resources mResources = null;
	private Commons mCommons;

	
	/**
	 * Builds an instance of the DXU Component templates
	 * @param context the context to build from
	 */
    public DxuComponent(Context context) {
    	// Set up the variables.
    	mContext = context;
    	mResources = mContext.getResources();
    	
    	// Register datum.
    	registerValues();
    	templateLocale();
    }
    
    /**
     * Constructs a simple component to listen to DXU.
     * This does not set a context, hence it is not to be used
     * for any methods except 'onReceive'
     */
    public DxuComponent() {
        // Register datum.
    	registerValues();
    }
    
    /**
     * Registers Tap2Deploy with DXU.
     */
    public void register() {
    	Component.register(mContext, TAP_2_DEPLOY_COMPONENT_ACTION);
    }
    
    /**
     * Unregisters Tap2Deploy from DXU.
     */
    public void unregister() {
    	Component.unregister(mContext, TAP_2_DEPLOY_COMPONENT_ACTION);
    }

    /**
     * Responds to incoming actions from DXU.
     * @param context the current context
     * @param intent the incoming intent that must be handled
     */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("onReceive action " + intent.getAction());

		// Set up the context and resources.
		Settings.setContext(context);
		mContext = context;
    	mResources = mContext.getResources();
		
		final String locale = intent.getStringExtra("Locale");
		if (locale != null) {
        	mResources.getConfiguration().locale = new Locale(locale);
        }
    	
    	// Attempt to build the templates.
        templateLocale();
		
		if ("com.belnozo.dxu.plugin.Registration".equals(intent.getAction())) {
			register();
		} else if (Component.isActionSendTemplate(intent)) {
			final Configuration configuration = XMLParser.getTemplate();
			Component.sendTemplate(mContext, configuration);
		} else if (Component.isActionSendSettings(intent)) {
			registerValues();
			final Configuration configuration = XMLParser.getNode("values");
			Component.sendSettings(mContext, configuration);
		} else if (Component.isActionReceiveSettings(intent)) {
			registerValues();
			final Configuration configuration = Component.getConfigData(mContext, intent.getStringExtra("XML"));
			try {
				XMLParser.parse(configuration);
			} catch (NotSetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the index of the given string in the list, or
	 * a default value if none were found.
	 * @param listy the list to search
	 * @param key the key to find
	 * @param def the value to return if the key was not found
	 * @return the index of the key, or the default if the key was not found
	 */
	public static int stringIndex(String[] listy, String key, int def) {
		if (listy == null || key == null || def == -1) {
			return -1;
		}
		
		for (int i = 0; i < listy.length; ++i) {
			if (listy[i].equals(key)) {
				return i;
			}
		}
		return def;
	}
	
    /**
     * Determines if the locale has changed.  Calls
     * 'configureTemplate' if so.
     */
    private void templateLocale() {
        if (XMLParser.getLocale() == null || !XMLParser.getLocale().equals(mResources.getConfiguration().locale.getLanguage())) {
        	configureTemplate();
        }
    }

    /**
     * Assembles the current configuration template for Tap2Deploy.
     */
    public void configureTemplate() {
    	// Reset the XML parser
    	XMLParser.clearConfiguration();
    	XMLParser.configure(mResources.getConfiguration().locale.getLanguage(), "locale");
    	
        // Assemble a 'commons' structure.
        mCommons = new Commons();
        
        // Set up the configuration pages.
        final Page mainPage = new Page(T2D_MAIN_PAGE, __(R.string.component_page_main));
        XMLParser.configure(mainPage);
        
        configureDeploy(mainPage.getId());
        configureConnection(mainPage.getId());
        configureTag(mainPage.getId());
        configureSecurity(mainPage.getId());
        
        // Send the commons
        XMLParser.configure(mCommons);
    }
    
    public static void addPasswordNode(
    		final String passKey,
    		final String passText,
    		final Glob defVal,
    		final String rootId) {
    	// Set up the parser.
        final PasswordParam param = new PasswordParam(passText, passKey, 
        		defVal.isEmpty() ? "" : defVal.get());
        XMLParser.configure(param);
        XMLParser.configure(new PasswordView(passKey), rootId);
    }
    
    private void configureDeploy(String root) {
    	// node for deployment
        final Page deploy = new Page(T2D_DEPLOY_NODE, __(R.string.deploying));
        XMLParser.configure(deploy, root);
        XmlUtility.addBooleanNode(Settings.KEY_MASTER, __(R.string.master), false, deploy.getId());
    }
    
	private void configureConnection(String root) {
		Resources res = mContext.getResources();
        // node for connection
        final Page connection = new Page(T2D_CONNECTION_NODE, __(R.string.connection));
        XMLParser.configure(connection, root);
        
        String[] listy = res.getStringArray(R.array.connection_tech_entry_values);
        int def = stringIndex(listy, __(R.string.tech_wifi), 0);
        XmlUtility.addSharedEnum(mCommons, 
        		Settings.ENUM_CONNECTION_TECH, 0, mResources.getStringArray(R.array.connection_tech_entries));
        XmlUtility.addEnumNode(Settings.KEY_CONNECTION_TECH, __(R.string.connection_tech), Settings.ENUM_CONNECTION_TECH, def, connection.getId());
        
		listy = res.getStringArray(R.array.wait_length_values);
        def = stringIndex(listy, __(R.string.wait_standard), 1);
        XmlUtility.addSharedEnum(mCommons, 
        		Settings.ENUM_WAIT_LENGTH, 0, mResources.getStringArray(R.array.wait_lengths));
        XmlUtility.addEnumNode(Settings.KEY_WAIT_LENGTH, __(R.string.wait_length), 
        		Settings.ENUM_WAIT_LENGTH, def, connection.getId());
	}
	
	private void configureTag(String root) {
        // node for tag writer
        final Page writer = new Page(T2D_WRITER_NODE, __(R.string.tag_writer));
        XMLParser.configure(writer, root);
        XmlUtility.addBooleanNode(Settings.KEY_WRITE_CONFIRM, __(R.string.tag_writer_confirm), true, writer.getId());
	}
	
	private void configureSecurity(String root) {
		final Glob defPass = new Glob().generate().set("");
		// node for security password
        final Page pass = new Page(T2D_SECURITY_NODE, __(R.string.security));
        XMLParser.configure(pass, root);
        addPasswordNode(Settings.KEY_PASSWORD, __(R.string.tag_password), defPass, pass.getId());
	}
	
    private static String __(int res) {
    	return mResources.getString(res);
    }
    
    private static void registerValues() {
    	IParser iparser = XMLParser.currentParser();
    	if (iparser instanceof HashParser) {
    		HashParser parser = (HashParser) iparser;
    		if (parser.getEditor(Settings.KEY_MASTER) != null) {
    			return;
    		}
    		final Glob defPass = new Glob().generate().set("");
    		
    		// Assemble the values list from the contents of the XML.
    		Resources res = mContext.getResources();
            parser.setEditor(new BooleanEditor(Settings.KEY_MASTER, false));
            parser.setEditor(new EnumEditor(Settings.KEY_CONNECTION_TECH, 
            		res.getStringArray(R.array.connection_tech_entry_values), __(R.string.tech_wifi)));
            parser.setEditor(new EnumEditor(Settings.KEY_WAIT_LENGTH, 
            		res.getStringArray(R.array.wait_length_values), __(R.string.wait_standard)));
            parser.setEditor(new BooleanEditor(Settings.KEY_WRITE_CONFIRM, true));
            parser.setEditor(new PasswordEditor(Settings.KEY_PASSWORD, defPass));
    	}
    }
}
