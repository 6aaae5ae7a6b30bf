/*
 * Copies one stream to another in 8192-byte chunks, then closes both whether the copy completes or
 * throws.
 */
package com.evdavan.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies the input to the output and closes both, since the caller hands them over. A null
     * input copies nothing.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            if (input != null) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // read returns -1 only at the end of the stream; a count of 0 writes nothing and
                // the loop continues.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // When the input is non-null an output must be given, or write throws before
                // anything is copied.
                output.flush();
            }
        } finally {
            // closeQuietly skips null, so only the streams actually given are closed, and an
            // exception from read or write still reaches the caller after both are closed.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // The copy is complete; a failed close changes nothing for the caller.
            }
        }
    }
}
