/*
 * An activity that reuses the Tap2Deploy setup but shows the tag connection fragment together with
 * the tag fragment.
 */
package com.belnozo.tap2deploy;

import android.os.Bundle;

/**
 * Shows the tag connection and tag fragments.
 */
public class Tag2Deploy extends Tap2Deploy {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFragments(TagConnectFragment.class, TagFragment.class);
    }
}
