/*
 * Reads bytes from a file path through a FileInputStream that open creates on first call and close
 * releases. open must come before read or available, since they use the stream and File it sets;
 * close clears both so a later open starts again at the beginning of the file.
 */
package us.galtenor.revicops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FileDataSource implements ByteSource {
    private int index = 0;
    private int count = 0;
    private String path = null;
    private File file = null;
    private InputStream stream = null;

    FileDataSource(String file, int startIndex, int endIndex) {
        this.path = file;
        this.index = startIndex;
        this.count = endIndex;
    }

    @Override
    public int read(byte[] target, int startIndex, int len) throws IOException {
        return stream.read(target, startIndex, len);
    }

    @Override
    public void open() throws FileNotFoundException {
        if (this.stream == null) {
            this.file = new File(this.path);
            this.stream = new FileInputStream(this.file);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            stream.close();
            stream = null;
            file = null;
        }
    }

    @Override
    public int available() {
        // Gives the whole file length, not the bytes left after earlier reads.
        return (int)file.length();
    }
}
