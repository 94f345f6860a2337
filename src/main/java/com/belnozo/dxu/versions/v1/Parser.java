package com.belnozo.dxu.versions.v1;

import com.belnozo.dxu.xmlengine.HashParser;

/**
 * The version 1.0 parser: editors by setting name.
 */
public class Parser extends HashParser {
}
