package agency.aic.wpapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another through a small buffer; neither stream is closed here.
 */
class StreamUtils {

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = input.read(buffer, 0, bufferSize)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
