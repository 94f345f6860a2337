package com.belnozo.dxu.xmlengine;

import com.belnozo.dxu.xmlengine.values.Value;

import java.util.List;

/**
 * A settings parser of one version: reads the current values and applies new ones.
 */
public interface IParser {

    /**
     * @return the current values
     */
    List<Value> getValues();

    /**
     * Apply one value.
     * @param value the value, matched to its setting by its ref
     */
    void setValue(Value value);

}
