/*
 * Checks that the marshal share image ends with the whole shipped bottom image, comparing real
 * pixels drawn in native graphics mode.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The share images drawn from the shipped pictures (real pixels; no server, so the other tests' proxy stays). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void theMarshalShareImageEndsWithItsWholeBottomImage() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap share = BitmapUtils.createMarshalShareBitmap(context, "", "一段书摘");
        Bitmap bottom = BitmapUtils.createBitmapFromAssert(context, "marshal/share/share_1_bottom.png");
        // Pixel x=20 on the bottom image's first row must match the share image at its height
        // minus the bottom's height, which is where a bottom image placed flush with the end
        // begins. For example, an 800-pixel share with a 120-pixel bottom compares row 680.
        assertEquals(bottom.getPixel(20, 0), share.getPixel(20, share.getHeight() - bottom.getHeight()));
    }
}
