package com.mivorio.dev128364.app180894;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 decoding, four bytes per pixel with full alpha.
 */
public class GlideConfiguration implements a {
    @Override public final void a(f_2 config) {
        config.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
