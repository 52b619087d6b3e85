/*
 * Counts each byte written through it into a RequestMetrics before forwarding the write to the
 * wrapped stream.
 */
package com.evvirex.sdk.http;

import java.io.IOException;
import java.io.OutputStream;

// Wraps an OutputStream so that information about bytes written to it can be
// stored in the passed RequestMetrics instance.
public final class MonitoredOutputStream extends OutputStream {
	private final OutputStream stream;
	private final RequestMetrics metrics;

    public MonitoredOutputStream(OutputStream stream, RequestMetrics metrics) {
        if (stream == null)
            throw new NullPointerException("no stream");

        if (metrics == null)
            throw new NullPointerException("no data");

        this.stream = stream;
        this.metrics = metrics;
    }

    @Override public final void flush() throws IOException {
        stream.flush();
    }

    @Override public void close() throws IOException {
        stream.close();
    }

    @Override public final void write(int oneByte) throws IOException {
        try {
            // Counting happens before the write, so the byte is counted even if the underlying
            // write then throws; metrics errors are ignored except ThreadDeath.
            metrics.addBytesSent(1);
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable ignored) { }

        stream.write(oneByte);
    }

    @Override public void write(byte[] buffer) throws IOException {
        // Counts the full array length; a null buffer is not counted and is passed on to the
        // wrapped stream as is.
        if (metrics != null && buffer != null)
            metrics.addBytesSent(buffer.length);

        stream.write(buffer);
    }

    @Override public void write(byte[] buf, int offset, int count) throws IOException {
        if (metrics != null && buf != null)
            metrics.addBytesSent(count);

        stream.write(buf, offset, count);
    }
}
