package com.belnozo.tap2deploy.util;

import android.text.Editable;
import android.text.TextWatcher;

// Writes the edited text into one half of a StringPair: first for the key, second for the value.
// item is public so a recycled row can point its watcher at another pair.
public class StringPairTextWatcher implements TextWatcher {
	public StringPair item;
	private boolean key;

	public StringPairTextWatcher(StringPair item, boolean key) {
		this.item = item;
		this.key = key;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (key)
			item.first = s.toString();
		else
			item.second = s.toString();
	}
}
