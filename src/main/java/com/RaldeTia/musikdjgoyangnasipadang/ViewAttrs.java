package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Attribute arrays of the app's custom views. AspectRatioImageView reads its array by fixed index:
 * [0] aspectRatioMode, [1] heightRatio, [2] parentViewId, [3] widthRatio (res/values/launcher.xml).
 */
final class ViewAttrs {

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
