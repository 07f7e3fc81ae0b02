// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart legend; it only holds the settings inherited from ComponentBase. */
public class Legend extends ComponentBase {
}
