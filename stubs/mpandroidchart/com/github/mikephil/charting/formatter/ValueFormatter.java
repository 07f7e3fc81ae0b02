// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis value into the text drawn for it. Subclasses override getFormattedValue; the
 * default just prints the number.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
