/*
 * Links one string preference to a DXU StringValue. get reads it through Settings with defVal as
 * the fallback, and set writes back only StringValue inputs.
 */
package com.belnozo.tap2deploy.settings;

import com.belnozo.dxu.versions.v1.AbsSafeEditor;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.dxu.xmlengine.values.Value;

/**
 * Provides a safe editor for string values in the shared preferences.
 */
public class StringEditor extends AbsSafeEditor {
	public String key;
	public String defVal;

	public StringEditor(String settingsKey, String defaultVal) {
        key = settingsKey;
        defVal = defaultVal;
	}
	
	@Override
	public String getId() {
		return key;
	}
	
	@Override
	public Value get() {
		if (key != null) {
			currentValue = new StringValue(key, Settings.getString(key, defVal));
			return super.get();
		}
		return null;
	}
	
	@Override
	public void set(final Value val) {
		if (key != null && val instanceof StringValue) {
			// This goes through Settings.putString, so writing the wait-length key also rewrites
			// the timeout and retrial preferences.
			Settings.putString(key, ((StringValue) val).getValue());
		}
	}
	
}
