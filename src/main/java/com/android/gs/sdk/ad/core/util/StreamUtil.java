/*
 * Drains an InputStream into a UTF-8 string.
 */
package com.android.gs.sdk.ad.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class StreamUtil {

    /**
     * Reads the stream to its end as UTF-8 text and closes it; a read error gives what was read.
     */
    public static String readToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            // Any error is only printed, so callers cannot tell a cut-off body from a whole one.
            e.printStackTrace();
        }
        // Decoding all the bytes in one go keeps a multi-byte character whole even when it was
        // split across two 4096-byte reads.
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
