/*
 * Turns a JSON object of regular-expression strings into three pattern lists and uses them to
 * decide whether, and in what form, a request URL is reported. The constructor compiles each list
 * once. classify checks the exclude patterns first, then the two include lists. toReportedUrl
 * renders the URL for the chosen mode, dropping query and fragment when parameters are not
 * reported. A summary string of the lists is rebuilt whenever they change, and toString returns
 * it.
 */
package com.evvirex.sdk.http;

import com.evvirex.sdk.EvvirexLogger;

import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the whitelisting filters from a JSON object and checks reported HTTP events against them.
 */
public class UrlFilter {
  private static final EvvirexLogger.LoggerClass LOG = EvvirexLogger.getLoggerClass(UrlFilter.class.getName());

  /**
   * Determines whether the URL of an HTTP request generates an event and what reporting format will be used
   */
  public enum ReportMode {
    /**
     * URL will not generate an event
     */
    DontReport,
    /**
     * URL will generate an event with complete URL reporting including parameters
     */
    ReportAll,
    /**
     * URL will generate an event with URL reporting without parameter information
     */
    ReportWithoutParams
    ;

    /**
     * Returns a copy of the available report mode values
     */
    public static ReportMode[] copyValues() {
      return values().clone();
    }
  }
  /**
   * Each list is null when its JSON key is absent and holds compiled Patterns otherwise; a present
   * array whose entries all fail to compile leaves an empty, non-null list, which still counts as
   * a defined include filter in classify.
   */
  private LinkedList includeUrlsWithoutParams;
  private LinkedList includeUrlsWithParams;
  private LinkedList excludeUrls;

  private String summary = "";

  /**
   * A null argument returns before refreshSummary, so every list stays null and toString yields an
   * empty string.
   */
  public UrlFilter(JSONObject filters) {
    LOG.debug("Parsing filters:\n" + filters);
    if (filters == null) {
      return;
    }

    JSONArray includeUrlsWithoutParamsArr = filters.optJSONArray("INCLUDE_URLS_WITHOUT_PARAMS");
    if (includeUrlsWithoutParamsArr != null) {
      includeUrlsWithoutParams = new LinkedList();
      for (int i = 0; i < includeUrlsWithoutParamsArr.length(); i++) {
        String item = includeUrlsWithoutParamsArr.optString(i);
        if (item != null) {
          // Invalid expressions are logged and skipped, so one bad entry does not drop the rest of
          // the array.
          try {
            Pattern p = Pattern.compile(item);
            includeUrlsWithoutParams.add(p);
          } catch (PatternSyntaxException ex) {
            LOG.error("Invalid Pattern: Failed to create pattern from JSON object <" + item + ">\n");
          }
        }
      }
      LOG.debug("Parsed IncludeUrlsWithoutParams:\n" + includeUrlsWithoutParams);
    }
    JSONArray includeUrlsWithParamsArr = filters.optJSONArray("INCLUDE_URLS_WITH_PARAMS");
    if (includeUrlsWithParamsArr != null) {
      includeUrlsWithParams = new LinkedList();
      for (int i = 0; i < includeUrlsWithParamsArr.length(); i++) {
        String item = includeUrlsWithParamsArr.optString(i);
        if ((item != null) && (item != null)) {
          try {
            Pattern p = Pattern.compile(item);
            includeUrlsWithParams.add(p);
          } catch (PatternSyntaxException ex) {
            LOG.error("Invalid Pattern: Failed to create pattern from JSON object <" + item + ">\n");
          }
        }
      }
      LOG.debug("Parsed IncludeUrlsWithParams:\n" + includeUrlsWithParams);
    }
    JSONArray excludeUrlsArr = filters.optJSONArray("EXCLUDE_URLS");
    if (excludeUrlsArr != null) {
      excludeUrls = new LinkedList();
      for (int i = 0; i < excludeUrlsArr.length(); i++) {
        String item = excludeUrlsArr.optString(i);
        if (item != null) {
          try {
            Pattern p = Pattern.compile(item);
            excludeUrls.add(p);
          } catch (PatternSyntaxException ex) {
            LOG.error("Invalid Pattern: Failed to create pattern from JSON object <" + item + ">\n");
          }
        }
      }

      LOG.debug("Parsed ExcludeUrls:\n" + excludeUrls);
    }

    refreshSummary();
  }

  private static boolean matchesAny(LinkedList patterns, URL url) {
    if (patterns == null) {
      return false;
    }
    for (Pattern p : (LinkedList<Pattern>) patterns) {
      String urlStr = url.toString();
      Matcher m = p.matcher(urlStr);
      if (m.find()) {
        LOG.debug(urlStr + " matched include filter: " + p);
        return true;
      }
    }
    return false;
  }

  public final ReportMode classify(URL url) {
    if (url == null) {
      return ReportMode.DontReport;
    }
    // Exclusion wins over both include lists: a URL matching any exclude pattern is never
    // reported, whatever the include patterns say.
    boolean isExcluded = false;
    if (excludeUrls != null) {
      for (Pattern p : (LinkedList<Pattern>) excludeUrls) {
        String fullUrlStr = url.toString();
        Matcher m = p.matcher(fullUrlStr);
        if (m.find()) {
          LOG.debug(fullUrlStr + " matched exclude filter: " + p);
          isExcluded = true;
          break;
        }
      }
    }
    if (isExcluded) {
      return ReportMode.DontReport;
    }

    // With neither include list defined, every URL that is not excluded is reported, but without
    // parameters.
    if ((includeUrlsWithoutParams == null) && (includeUrlsWithParams == null)) {
      LOG.debug(url + " will be reported without params since no include filters defined");
      return ReportMode.ReportWithoutParams;
    }
    // The without-params list is checked first, so a URL matching both include lists is reported
    // without parameters.
    if (matchesAny(includeUrlsWithoutParams, url)) {
      return ReportMode.ReportWithoutParams;
    }
    if (matchesAny(includeUrlsWithParams, url)) {
      return ReportMode.ReportAll;
    }
    LOG.debug(url + " matched no filters, will not report event");
    return ReportMode.DontReport;
  }

  public static String toReportedUrl(URL url, ReportMode mode) {
    switch (mode) {
      case ReportAll:
        return url.toString();
      case ReportWithoutParams:
        StringBuilder filteredUrl = new StringBuilder(url.getProtocol());
        filteredUrl.append("://");
        filteredUrl.append(url.getHost());
        if (url.getPort() > 0) {
          filteredUrl.append(":");
          filteredUrl.append(url.getPort());
        }
        if (url.getPath() != null) {
          filteredUrl.append(url.getPath());
        }
        return filteredUrl.toString();
    }
    return null;
  }

  @Override
  public String toString() {
    return summary;
  }

  private void refreshSummary() {
    String s1 = null;
    String s2 = null;
    String s3 = null;
    if (includeUrlsWithoutParams != null) {
      s1 = includeUrlsWithoutParams.toString();
    }
    if (includeUrlsWithParams != null) {
      s2 = includeUrlsWithParams.toString();
    }
    if (excludeUrls != null) {
      s3 = excludeUrls.toString();
    }
    // Absent lists show as null, e.g. I=null Ip=[^https] Ex=null, while an empty list shows as [].
    summary = "I=" + s1 + " Ip=" + s2 + " Ex=" + s3;
  }

  /**
   * Only the two include lists are taken over, by reference, so both instances share them
   * afterwards; this instance keeps its own exclude list.
   */
  public final void copyFiltersFrom(UrlFilter filter) {
    includeUrlsWithParams = filter.includeUrlsWithParams;
    includeUrlsWithoutParams = filter.includeUrlsWithoutParams;
    refreshSummary();
  }
}
