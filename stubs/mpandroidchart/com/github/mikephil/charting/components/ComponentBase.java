// Plain stand-in for the MPAndroidChart class of the same name, written for this project,
// with only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** State shared by every chart component: whether it is shown and its text colour. */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
