package com.belnozo.tap2deploy.util;

import android.app.Activity;

// Interface managers have to follow to be included in Manager class
public interface IManager {
	public void onActivityCreated(Activity context);
	public void onActivityResumed(Activity context);
	public void onActivityPaused();
}
