/*
 * Declares an openable, closeable byte stream that reads chunks into a caller's buffer and reports
 * available bytes.
 */
package us.galtenor.revicops;

import java.io.FileNotFoundException;
import java.io.IOException;

interface ByteSource {
    int read(byte[] buffer, int offset, int length) throws IOException;

    void open() throws FileNotFoundException;

    void close() throws IOException;

    int available();
}
