package com.RaldeTia.musikdjgoyangnasipadang;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB decoding, at four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
