/*
 * Stand-in for Android's charset name lookup on the host JVM. Android finds charsets through ICU,
 * which compares names ignoring case, '-' and '_', so the app's Charset.forName("US_ASCII") is
 * US-ASCII there; the JVM knows no such alias and throws UnsupportedCharsetException. This
 * provider (registered in src/test/resources/META-INF/services) gives the JVM that alias. Used by
 * tests and the start; not shipped.
 */
package com.belnozo.standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class AndroidCharsetNames extends CharsetProvider {

    @Override
    public Charset charsetForName(String charsetName) {
        return "US_ASCII".equalsIgnoreCase(charsetName) ? StandardCharsets.US_ASCII : null;
    }

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }
}
