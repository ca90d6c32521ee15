/*
 * Glide module that makes Glide prefer decoding images as ARGB_8888, full colour with alpha, and
 * registers nothing extra.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override public void registerComponents(Context context, Glide glide) {
    }
}
