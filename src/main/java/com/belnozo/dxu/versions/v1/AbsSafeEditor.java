package com.belnozo.dxu.versions.v1;

import com.belnozo.dxu.xmlengine.values.Value;

/**
 * Editor of one setting for the v1 parser: reads its current value and applies a new one.
 */
public abstract class AbsSafeEditor {

    /** The value last read; filled by subclasses in {@link #get()} */
    protected Value currentValue;

    /**
     * @return the name of the setting, the ref of its values
     */
    public abstract String getId();

    /**
     * @return the current value
     */
    public Value get() {
        return currentValue;
    }

    /**
     * Apply a new value.
     */
    public abstract void set(Value value);

}
