/*
 * Replacement for the range bar library (not served by any registry here): turns a tick value
 * into the label drawn above a pin.
 */
package com.appyvet.rangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
