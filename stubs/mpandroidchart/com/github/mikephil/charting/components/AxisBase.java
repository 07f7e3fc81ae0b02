// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** State shared by the x and y axes: grid and axis line colours. */
public abstract class AxisBase extends ComponentBase {

    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
