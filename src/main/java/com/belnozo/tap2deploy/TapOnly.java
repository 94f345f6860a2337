/*
 * Tap2Deploy variant that picks its front fragment from the show_master extra: TapOnlyFragment
 * when true or missing, TapNoMasterFragment when false, always with TagFragment behind.
 */
package com.belnozo.tap2deploy;

import android.content.Intent;
import android.os.Bundle;

public class TapOnly extends Tap2Deploy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        if (i.getBooleanExtra("show_master", true))
            setFragments(TapOnlyFragment.class, TagFragment.class);
        else
            setFragments(TapNoMasterFragment.class, TagFragment.class);

    }
}
