/*
 * Keeps one AbsSafeEditor per setting id and routes values through them: setValue finds the editor
 * by the value's ref and hands the value to it, and getValues collects each editor's current
 * value.
 */
package com.belnozo.dxu.xmlengine;

import com.belnozo.dxu.versions.v1.AbsSafeEditor;
import com.belnozo.dxu.xmlengine.values.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A parser holding one editor per setting, by the editor's id.
 */
public class HashParser implements IParser {

    /**
     * A LinkedHashMap keeps insertion order, so getValues lists values in the order editors were
     * first set; setting a second editor with the same id replaces the first but keeps its place.
     */
    private final LinkedHashMap<String, AbsSafeEditor> editors = new LinkedHashMap<String, AbsSafeEditor>();

    public void setEditor(AbsSafeEditor editor) {
        editors.put(editor.getId(), editor);
    }

    public AbsSafeEditor getEditor(String id) {
        return editors.get(id);
    }

    @Override
    public List<Value> getValues() {
        List<Value> values = new ArrayList<Value>();
        for (AbsSafeEditor editor : editors.values()) {
            Value value = editor.get();
            // An editor that holds no value yet returns null and is left out of the list.
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public void setValue(Value value) {
        AbsSafeEditor editor = editors.get(value.getRef());
        // A value whose ref matches no editor is ignored without error.
        if (editor != null) {
            editor.set(value);
        }
    }

}
