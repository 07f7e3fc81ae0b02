// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.components;

/** A vertical axis; it only holds the settings inherited from AxisBase. */
public class YAxis extends AxisBase {
}
