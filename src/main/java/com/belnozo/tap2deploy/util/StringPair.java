package com.belnozo.tap2deploy.util;

// Container to pass 2 string objects as one (e. g. from function)
public class StringPair {
	public String first;
	public String second;

	public StringPair() {
		this("", "");
	}

	public StringPair(String argFirst, String argSecond) {
		first = argFirst;
		second = argSecond;
	}

}
