package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's chart description. Nothing is drawn, so it keeps no text.
 */
public class Description {

    public void setText(String text) {
    }
}
