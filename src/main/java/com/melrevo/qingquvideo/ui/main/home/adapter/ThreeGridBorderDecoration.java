package com.melrevo.qingquvideo.ui.main.home.adapter;

/**
 * Gaps between the cells of the three-column search page grid.
 */
public class ThreeGridBorderDecoration extends GridBorderDecoration {
    public ThreeGridBorderDecoration(int border) {
        super(border);
    }
}
