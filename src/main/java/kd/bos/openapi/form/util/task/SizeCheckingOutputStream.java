/*
 * Collects written bytes in an in-memory buffer and rejects any write that would push the total
 * past a fixed byte limit. The rejection is a SizeLimitExceededException, which must be unchecked
 * because checkSize declares none. After writing, the caller reads the collected bytes with
 * toByteArray.
 */
package kd.bos.openapi.form.util.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SizeCheckingOutputStream extends OutputStream {

    private final OutputStream delegate;
    private final long maxSize;
    /**
     * Counts only the bytes the buffer has already accepted.
     */
    private long currentSize;

    public SizeCheckingOutputStream(long maxSize) {
        this.delegate = new ByteArrayOutputStream();
        this.maxSize = maxSize;
        this.currentSize = 0;
    }

    @Override
    public void write(int b) throws IOException {
        this.checkSize(1);
        delegate.write(b);
        currentSize += 1;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The check runs before the write, so a rejected write leaves the buffer unchanged. With
        // maxSize 10 and 8 bytes held, len 2 reaches exactly 10 and passes, while len 3 would make
        // 11 and throws.
        checkSize(len);
        delegate.write(b, off, len);
        currentSize += len;
    }

    private void checkSize(int len) {
        if (currentSize + len > maxSize) {
            throw new SizeLimitExceededException();
        }
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    public byte[] toByteArray() {
        if (delegate instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream) delegate).toByteArray();
        }
        throw new UnsupportedOperationException("Delegate is not a ByteArrayOutputStream");
    }
}
