/*
 * Keeps a password preference as a plain string and exchanges it with DXU as a Pwd2Value. get
 * reads it through Settings, and set writes back the value of any Pwd2Value it receives.
 */
package com.belnozo.tap2deploy.settings;

import com.belnozo.dxu.versions.v1.AbsSafeEditor;
import com.belnozo.dxu.xmlengine.values.Pwd2Value;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.tap2deploy.util.Glob;

/**
 * Provides a safe editor for password values in the shared preferences.
 */
public class PasswordEditor extends AbsSafeEditor {
	public String key;
	public Glob defVal;

	public PasswordEditor(String settingsKey, Glob defaultVal) {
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
			// An empty default Glob falls back to "", and otherwise its contents are used when no
			// password is stored.
			currentValue = new Pwd2Value(key, Settings.getString(key, defVal.isEmpty() ? "" : defVal.get()));
			return super.get();
		}
		return null;
	}
	
	@Override
	public void set(final Value val) {
		if (key != null && val instanceof Pwd2Value) {
			Settings.putString(key, ((Pwd2Value) val).getValue());
		}
	}
	
}
