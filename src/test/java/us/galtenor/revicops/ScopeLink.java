package us.galtenor.revicops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StandInScope;

/**
 * A DeviceConnection to the stand-in scope, made directly (no screens), for the rules of the
 * request queue and of the writes: the host prepared, the scope switched on, the connection's
 * changes recorded.
 */
class ScopeLink {
    final Application app = RuntimeEnvironment.getApplication();
    final StandInScope scope;
    final DeviceConnection connection;
    /** Each change reported to the connection's listener, as "connected,error". */
    final List<String> changes = new ArrayList<>();

    ScopeLink() {
        // No base URL, because these tests fetch nothing.
        AndroidHost.prepare(app, null);
        scope = new StandInScope(app, "AA:BB:CC:DD:EE:FF", "Galtenor");
        connection = new DeviceConnection(app, scope.device);
        // Every change is appended as "connected,error", in the order it is reported.
        connection.setListener((connected, error) -> changes.add(connected + "," + error));
    }

    /** Starts the connection and lets it reach the end of the hello. */
    ScopeLink connected() {
        connection.start();
        // Without idle nothing would run, since the exchange proceeds through main-looper tasks.
        idle();
        return this;
    }

    /** Runs what is due on the main looper (no time passes). */
    static void idle() {
        // Only tasks already due run; delayed ones, such as timeouts, wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes of the app's writes to the scope from the from-th on, joined. */
    byte[] written(int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Take scope.writes.size() before an action and pass it here to see only the bytes written
        // after it.
        for (byte[] write : scope.writes.subList(from, scope.writes.size())) {
            out.write(write, 0, write.length);
        }
        return out.toByteArray();
    }

    /** A ByteSource over bytes in memory, as FileDataSource is over a file. */
    static ByteSource source(byte[] bytes) {
        return source(bytes, bytes.length);
    }

    /** The same, telling size as its length, which may be more than it holds. */
    static ByteSource source(byte[] bytes, int size) {
        return new ByteSource() {
            int position;

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Returns 0 once every byte has been read; a 10-byte source read 4 at a time gives
                // 4, 4, 2, then 0.
                int n = Math.min(length, bytes.length - position);
                System.arraycopy(bytes, position, buffer, offset, n);
                position += n;
                return n;
            }

            @Override
            public void open() {
            }

            @Override
            public void close() {
            }

            @Override
            public int available() {
                // Always the told size, however much has been read, so a source can claim more
                // than it delivers.
                return size;
            }
        };
    }

    static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        // The index times 7 plus 3, kept to the low byte: 0 gives 3, 1 gives 10, and 37 gives 262
        // − 256 = 6. Because 7 and 256 share no factor, any 256 consecutive bytes are all
        // different, so shifted or dropped bytes show up.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7 + 3);
        return bytes;
    }
}
