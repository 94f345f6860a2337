/*
 * Links one boolean preference to a DXU BooleanValue. get reads the stored flag through Settings,
 * falling back to defVal, into currentValue and then defers to the base class. set writes back
 * only when it is given a BooleanValue.
 */
package com.belnozo.tap2deploy.settings;

import com.belnozo.dxu.versions.v1.AbsSafeEditor;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.Value;

/**
 * Provides a safe editor for a boolean value in the shared preferences.
 */
public class BooleanEditor extends AbsSafeEditor {
	public String key;
	public boolean defVal;

	public BooleanEditor(String settingsKey, boolean defaultVal) {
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
			// Settings reads from its static preferences, so setContext or onActivityCreated must
			// have run first.
			currentValue = new BooleanValue(key, Settings.getBoolean(key, defVal));
			return super.get();
		}
		return null;
	}

	@Override
	public void set(final Value val) {
		if (key != null && val instanceof BooleanValue) {
			Settings.putBoolean(key, ((BooleanValue) val).isValue());
		}
	}
	
}
