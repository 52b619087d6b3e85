package com.evvirex.sdk.reporter;

import java.util.HashMap;

/**
 * Each reporter adds its attributes to measurements, keyed by section title and then by attribute key.
 */
public interface EpaReporter {
    void prepare(boolean fullReport);

    void report(final HashMap measurements, boolean fullReport);

}
