// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The horizontal axis: where it sits, how many labels it gets and how they are written. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int labelCount = 0;
    private boolean forceLabels = false;
    private ValueFormatter valueFormatter = DEFAULT_FORMATTER;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /**
     * Sets how many labels are drawn, spread evenly from the smallest to the largest x value.
     * A count of 0 or less means one label per entry. force is kept but the spacing is always
     * even here.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabels() {
        return forceLabels;
    }

    /** A null formatter puts back the default one, which prints the number. */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter == null ? DEFAULT_FORMATTER : formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
