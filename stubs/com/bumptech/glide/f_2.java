package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide 3's GlideBuilder under the shrunk name "f_2" that GlideConfiguration
 * configures; g is the builder's decode format.
 */
public class f_2 {
    public DecodeFormat g;
}
