/*
 * Stores an enumerated preference as the string at a position in list, and exchanges it with DXU
 * as that position. get maps the stored string to its index, and set maps an index back to its
 * string.
 */
package com.belnozo.tap2deploy.settings;

import com.belnozo.dxu.versions.v1.AbsSafeEditor;
import com.belnozo.dxu.xmlengine.values.EnumValue;
import com.belnozo.dxu.xmlengine.values.Value;

/**
 * Provides a safe editor for enumerated values in preferences.
 */
public class EnumEditor extends AbsSafeEditor {
	public String key;
	public String[] list;
	public String defVal;

	public EnumEditor(String settingsKey, String[] list, String defaultVal) {
        key = settingsKey;
        this.list = list;
        defVal = defaultVal;
	}
	
	@Override
	public String getId() {
		return key;
	}

	@Override
	public Value get() {
		if (key != null) {
			// A stored string that is not in list gives 0. A null list or a null stored string
			// gives -1. For example, list {"a","b"} with "b" stored gives 1.
			int val = DxuComponent.stringIndex(list, Settings.getString(key, defVal), 0);
			currentValue = new EnumValue(key, val);
			return super.get();
		}
		return null;
	}

	@Override
	public void set(final Value val) {
		if (key != null && val instanceof EnumValue) {
			int index = ((EnumValue) val).getValue();
			// Negative indices are clamped to the first entry.
			if (index < 0) {
				index = 0;
			}
			Settings.putString(key, list[index]);
		}
	}
}
