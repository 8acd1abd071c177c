/*
 * Makes Glide decode images preferring 32-bit ARGB_8888 bitmaps; it registers no extra components.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps full alpha and colour at four bytes per pixel, twice the memory of
        // RGB_565.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
