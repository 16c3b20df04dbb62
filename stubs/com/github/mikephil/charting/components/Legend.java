package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's legend. Nothing is drawn, so its settings are ignored; the
 * enums hold only the values callers use.
 */
public class Legend {

    public enum LegendOrientation {
        VERTICAL
    }

    public enum LegendVerticalAlignment {
        CENTER
    }

    public void setTextSize(float size) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }
}
