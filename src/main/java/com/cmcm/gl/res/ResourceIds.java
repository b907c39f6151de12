package com.cmcm.gl.res;

/**
 * Attribute arrays for obtainStyledAttributes, each in ascending id order as it requires.
 */
public final class ResourceIds {

    public static final class Styleable {
        /** android:id stands at index 9. */
        public static final int[] View = {
                android.R.attr.theme, android.R.attr.scrollbarSize,
                android.R.attr.scrollbarThumbHorizontal, android.R.attr.scrollbarThumbVertical,
                android.R.attr.scrollbarTrackHorizontal, android.R.attr.scrollbarTrackVertical,
                android.R.attr.scrollbarAlwaysDrawHorizontalTrack,
                android.R.attr.scrollbarAlwaysDrawVerticalTrack, android.R.attr.scrollbarStyle,
                android.R.attr.id
        };
        /** Index 0 is the layout, 1 the inflated id. */
        public static final int[] ViewStub = {android.R.attr.layout, android.R.attr.inflatedId};
    }
}
