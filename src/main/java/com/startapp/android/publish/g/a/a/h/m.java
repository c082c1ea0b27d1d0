package com.startapp.android.publish.g.a.a.h;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A source that reads the file named by {@link #a(String)}.
 */
public final class m implements f {

    private String path;
    private RandomAccessFile file;
    private long remaining;

    public void a(String path) {
        this.path = path;
    }

    @Override
    public long a(h dataSpec) throws a {
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(dataSpec.b_3);
            remaining = dataSpec.d == -1 ? file.length() - dataSpec.b_3 : dataSpec.d;
            return remaining;
        } catch (IOException e) {
            throw new a(path, e);
        }
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws a {
        if (remaining == 0) {
            return -1;
        }
        try {
            int read = file.read(buffer, offset, (int) Math.min(remaining, readLength));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        } catch (IOException e) {
            throw new a(path, e);
        }
    }

    @Override
    public void a() throws a {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new a(path, e);
        } finally {
            file = null;
        }
    }

    public static class a extends IOException {

        public a(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
