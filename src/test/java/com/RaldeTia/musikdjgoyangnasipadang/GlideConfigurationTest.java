/*
 * Checks that GlideConfiguration.applyOptions asks for ARGB_8888 decoding, using a GlideBuilder
 * subclass that records the format handed to setDecodeFormat.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void decodesToArgb8888() {
        final Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous subclass store the value, which a local variable
        // it captures could not hold.
        final DecodeFormat[] chosen = new DecodeFormat[1];
        final GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                // Still delegates, so the builder behaves as usual.
                return super.setDecodeFormat(format);
            }
        };

        new GlideConfiguration().applyOptions(context, builder);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
