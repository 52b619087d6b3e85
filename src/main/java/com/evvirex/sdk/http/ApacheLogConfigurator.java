package com.evvirex.sdk.http;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Configures the Apache HttpClient framework logging to be verbose and also installs a handler on the org.apache.http loggers which forwards
 * log messages to HttpLogHandler.
 */
public final class ApacheLogConfigurator {
  /**
   * Holds the handler from the last install() that found a logger; uninstall() removes exactly
   * this instance and stays null before that.
   */
  private static ForwardingHandler logHandler;

  /**
   * These names get FINEST on install and INFO on restore. The same list drives the property-bag
   * edits, so all three places must stay in step.
   */
  private final static String[] apacheLoggerNames = new String[] {
      "org.apache.http.impl.conn",
      "org.apache.http.headers",
      "org.apache.http.wire"
  };

  /**
   * Only loggers already registered are changed; getLogger returns null for names not created yet,
   * and those are skipped. Parent handlers are switched off on org.apache so the verbose output
   * does not also reach the root handlers.
   */
  private static void enableFinestApacheLogging() {
    LogManager logMgr = LogManager.getLogManager();
    for (String name : apacheLoggerNames) {
      Logger logger = logMgr.getLogger(name);
      if (logger != null) {
        logger.setLevel(Level.FINEST);
      }
    }

    Logger apacheLogger = logMgr.getLogger("org.apache");
    if (apacheLogger != null) {
      apacheLogger.setUseParentHandlers(false);
    }
  }

  /**
   * Enables Apache logging and installs a handler to forward logs to the monitor
   */
  public static void install(ProcessorProvider provider) {

    LogManager logMgr = LogManager.getLogManager();
    try {
      /* Use reflection to get at the internal property bag inside the LogManager and set the level
       * for the apache logger names to FINEST.
       */
      Field propsField = logMgr.getClass().getDeclaredField("props");
      propsField.setAccessible(true);
      Properties props = (Properties)propsField.get(logMgr);
      for (String loggerName : apacheLoggerNames) {
        props.setProperty(loggerName + ".level" , "FINEST");
      }
      // Accessibility is reset only on the success path; an exception skips this line.
      propsField.setAccessible(false);
    } catch (IllegalAccessException e) {
      /* fail silently and try to do as much as we can
       */
    } catch (NoSuchFieldException e) {
      /* fail silently and try to do as much as we can
       */
    }

    //set the loggers to FINEST level
    enableFinestApacheLogging();

    // Attach to org.apache.http if it exists, else to org.apache. Records from child loggers such
    // as org.apache.http.wire reach it through parent handlers. If neither exists, no handler is
    // installed.
    LogManager manager = LogManager.getLogManager();
    Logger l = manager.getLogger("org.apache.http");
    if (l == null) {
      l = manager.getLogger("org.apache");
    }
    if (l != null) {
      logHandler = new ForwardingHandler(provider);
      // ALL so the handler itself filters nothing; the logger levels decide what arrives.
      logHandler.setLevel(Level.ALL);
      l.addHandler(logHandler);
    }
  }

  /**
   * Reverts to INFO, not to whatever level the loggers had before install().
   */
  private static void restoreApacheLogging() {
    LogManager logMgr = LogManager.getLogManager();
    for (String name : apacheLoggerNames) {
      Logger logger = logMgr.getLogger(name);
      if (logger != null) {
        logger.setLevel(Level.INFO);
      }
    }

    Logger apacheLogger = logMgr.getLogger("org.apache");
    if (apacheLogger != null) {
      apacheLogger.setUseParentHandlers(true);
    }
  }

  /**
   * Removes the log handler from the Apache HttpClient package loggers and also restores the used property bag logging level changes. If this method
   * is invoked without a previous call to install() it will still try to revert the same changes that install() would have made.
   */
  public static void uninstall() {

    // Removal is tried on every logger install() could have used, plus the root. A null logHandler
    // is ignored by Logger.removeHandler.
    LogManager logMgr = LogManager.getLogManager();
    Logger l = logMgr.getLogger("org.apache.http");
    if (l != null) {
      l.removeHandler(logHandler);
    }
    l = logMgr.getLogger("org.apache");
    if (l != null) {
      l.removeHandler(logHandler);
    }
    l = logMgr.getLogger("");
    if (l != null) {
      l.removeHandler(logHandler);
    }

    logMgr = LogManager.getLogManager();
    try {
      /* Use reflection to get at the internal property bag inside the LogManager and remove the level
       * settings for the apache logger names.
       */
      Field propsField = logMgr.getClass().getDeclaredField("props");
      propsField.setAccessible(true);
      Properties props = (Properties)propsField.get(logMgr);
      for (String loggerName : apacheLoggerNames) {
        // With the keys gone, loggers created later fall back to their inherited level.
        props.remove(loggerName + ".level");
      }
      propsField.setAccessible(false);
    } catch (IllegalAccessException e) {
      /* fail silently and try to do as much as we can
       */
    } catch (NoSuchFieldException e) {
      /* fail silently and try to do at least a partial job
       */
    }

    //finally reset the Apache loggers to their defaults
    restoreApacheLogging();
  }

  /**
   * Passes every record to HttpLogHandler without filtering. close and flush have nothing to do
   * because nothing is buffered.
   */
  protected final static class ForwardingHandler extends Handler {
    private HttpLogHandler forwarder;

    public ForwardingHandler(ProcessorProvider provider) {
      forwarder = new HttpLogHandler(provider);
    }

    @Override
    public final void close() {
        /* nothing to release */
    }
    @Override
    public final void flush() {
      /* no buffering */
    }

    @Override
    public final void publish(LogRecord record) {
      forwarder.processRecord(record);
    }
  }
}
