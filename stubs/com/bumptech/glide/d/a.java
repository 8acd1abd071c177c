package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide 3's GlideModule under the shrunk name "d.a" that GlideConfiguration
 * implements; a(builder) stands for applyOptions with only its builder kept.
 */
public interface a {

    void a(f_2 builder);
}
