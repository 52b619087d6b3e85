/*
 * Passes reads through to a wrapped stream while counting the bytes read into a RequestMetrics. It
 * reports those metrics to the processor once, at the first end-of-stream or the first read that
 * throws an IOException. The reported flag on the metrics object limits it to one report.
 */
package com.evvirex.sdk.http;

import java.io.IOException;
import java.io.InputStream;

// Wraps an InputStream and informs a processor when EOF is reached.
public final class MonitoredInputStream extends InputStream {
	private final InputStream stream;
	private final RequestMetrics metrics;
	private final ProcessorProvider.MetricsListener processor;

	public MonitoredInputStream(InputStream stream, RequestMetrics metrics, ProcessorProvider.MetricsListener processor) {
        if (stream == null)
            throw new NullPointerException("no stream");
        if (metrics == null)
            throw new NullPointerException("no data");

        this.stream = stream;
        this.metrics = metrics;
        this.processor = processor;
    }

    @Override public final int available() throws IOException {
        return stream.available();
    }

    @Override public void close() throws IOException {
        stream.close();
    }

    @Override public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override public boolean markSupported() {
        return stream.markSupported();
    }

    /**
     * Failures inside metrics or processor code are swallowed, except ThreadDeath, so
     * instrumentation never changes what the caller's read returns.
     */
    private void recordRead(int result, int bytesRead) {
        try {
            if (metrics == null)
                return;

            // reported is set only after report returns, so a report that throws leaves the flag
            // false and a later EOF or error may report again.
            if (result == -1 && !metrics.reported) {
                metrics.markEnd();
                processor.report(metrics);
                metrics.reported = true;
                return;
            }

            metrics.addHeaderBytesReceived(bytesRead);
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {}
    }

    private void recordError(Exception e) {
        try {
            // The error is stored even when a report already happened; the read methods rethrow
            // the original exception after this returns.
            metrics.error = ResultStatus.fromThrowable(e);
            if (!metrics.reported) {
                processor.report(metrics);
                metrics.reported = true;
            }
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {}
    }

    @Override public int read() throws IOException {
        int result;
        try {
            result = stream.read();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        // Counted as one byte; the -1 end marker is checked inside recordRead first.
        recordRead(result, 1);
        return result;
    }

    @Override public int read(byte[] buffer) throws IOException {
        int result;
        try {
            result = stream.read(buffer);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        // The return value doubles as the byte count, e.g. a read that fills 512 bytes adds 512.
        recordRead(result, result);
        return result;
    }

    @Override public int read(byte[] buf, int offset, int length) throws IOException {
        int result;
        try {
            result = stream.read(buf, offset, length);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

        recordRead(result, result);
        return result;
    }

    @Override public synchronized void reset() throws IOException {
    	stream.reset();
    }

    @Override public long skip(long byteCount) throws IOException {
    	// Skipped bytes are counted like read bytes, but skip never triggers a report, even when
    	// it reaches the end.
    	long skipped = stream.skip(byteCount);

        try {
            if (metrics != null)
                metrics.addHeaderBytesReceived(skipped);
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {
        }
        return skipped;
    }
}
