/*
 * Encodes a bitmap to PNG bytes held in memory.
 */
package com.game.zjzzz;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * The bitmap compressed as PNG, for a WeChat message's thumbData; recycled when asked.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling waits until after compress, which still needs the pixels; the caller must
            // not use bmp once it is recycled.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
