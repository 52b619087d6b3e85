package com.evvirex.sdk.http;

import java.net.URL;

/**
 * Interface used to get the processor which gets the reported metrics for a given URL.
 */
public interface ProcessorProvider {
  /**
   * Gets a metrics processing instance for a given URL.
   * @param url URL whose metrics are processed
   * @return MetricsListener implementation which will receive the metrics.
   */
  public ProcessorProvider.MetricsListener getProcessor(URL url);
  /**
   * Represents a processor which can receive RequestMetrics instances
   */
  public interface MetricsListener {
    /**
     * Processes the actual metrics
     * @param m metrics to process
     */
    public void report(RequestMetrics m);
  }
}
