package com.melrevo.qingquvideo.ui.main.home.adapter;

/**
 * Spacing of a two-column staggered grid whose rows are all grid items.
 */
public class StaggeredGridBorderDecoration extends StaggeredGridBorderExpandDecoration {
    public StaggeredGridBorderDecoration(int borderSize) {
        super(borderSize);
    }
}
