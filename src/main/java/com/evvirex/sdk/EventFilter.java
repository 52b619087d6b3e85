/*
 * Decides whether a reported UI event is passed on, using include and exclude rules parsed from a
 * JSON array, and derives from the include rules the WebView event names and URL regexes to watch.
 * The JSON constructor runs parseFilters to fill the two rule lists and the include-all flag, then
 * buildWebViewFilters, which reads them. runThroughFilters applies exclude rules first, then
 * include rules, and may delete keys from the Bundle returned by the report context's
 * getContextValues while deciding. Each rule is an Event holding Attributes whose values are
 * compiled regexes tested with find, so a pattern matches anywhere in the value's text.
 */
package com.evvirex.sdk;

import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFilter {

	private static final EvvirexLogger.LoggerClass LOG = EvvirexLogger.getLoggerClass(EventFilter.class.getName());

	/**
	 * A context key name and its compiled Pattern values; an empty list means something different
	 * in include rules, where any non-null value is kept, than in exclude rules, where the key is
	 * always removed.
	 */
	public static class Attribute {
		public String name;
		public LinkedList values = new LinkedList();

		Attribute(String name) {
			this.name = name;
		}
	}

	/**
	 * One filter rule: the event tag to match plus its attribute conditions; with no attributes an
	 * exclude rule rejects the tag outright and an include rule accepts it while the context
	 * values are non-empty.
	 */
	public static class Event {
		public String name;
		public LinkedList attributes = new LinkedList();

		Event(String name) {
			this.name = name;
		}

		/**
		 * Renders the rule as indented JSON for log output; any failure gives a fixed text instead
		 * of an exception.
		 */
		@Override
		public String toString() {
			try {
				JSONObject jo = new JSONObject();
				jo.put("APP_EVENT_NAME", name);
				jo.put("Attributes", attributesToJSON());
				return jo.toString(2);
			} catch (Exception e) {
				return "failed to format";
			}
		}

		/**
		 * Any exception stops the loop and returns the attributes added so far, so toString does
		 * not fail.
		 */
		JSONArray attributesToJSON() {
			JSONArray arr = new JSONArray();
			try {
				for (Attribute attr : (LinkedList<Attribute>) attributes) {
					JSONObject jo = new JSONObject();
					jo.put("Attribute", attr.name);
					jo.put("Values", new JSONArray(attr.values));
					arr.put(jo);
				}
			} catch (Exception e) {
			}
			return arr;
		}
	}

	/**
	 * Include rules in parse order; only the first one whose name equals the tag is ever checked.
	 */
	private LinkedList includeEvents = new LinkedList();
	/**
	 * True when INCLUDE_REPORTS is the string "*"; include rules are then skipped, but exclude
	 * rules still apply.
	 */
	private boolean includeAll;
	private LinkedList excludeEvents = new LinkedList();
	/**
	 * Taken from the JSON array given to the constructor and returned by hashCode; stays 0 for the
	 * no-argument constructor.
	 */
	private int filterHash;
	/**
	 * Suffixes after "WebView_", "AJAX" for the two AJAX names, or ".*" when everything is
	 * included.
	 */
	private Set webViewEvents = new HashSet();
	/**
	 * URL regex strings taken from URL attributes of include rules whose names start with
	 * "WebView_".
	 */
	private Set webViewUrls = new HashSet();
	/**
	 * Six known WebView event names; a name found here is never added to webViewEvents as a
	 * suffix.
	 */
	private HashSet webViewEventNames = new HashSet();
	/**
	 * Captures one character that is not an ASCII letter or digit, so escapeUrlPattern can put a
	 * backslash before each.
	 */
	private Pattern nonAlnumPattern = Pattern.compile("([^a-zA-Z0-9])");

	public EventFilter(JSONArray filters) {
		final String DOCUMENT_STARTED = "WebView_DOCUMENT_Started";
		final String DOCUMENT_COMPLETED = "WebView_DOCUMENT_Completed";
		final String DOCUMENT_RENDERED = "WebView_DOCUMENT_Rendered";
		final String DOCUMENT_ERROR = "WebView_DOCUMENT_Error";
		final String AJAX_STARTED = "WebView_AJAX_Started";
		final String AJAX_COMPLETED = "WebView_AJAX_Completed";
		webViewEventNames.add(DOCUMENT_STARTED);
		webViewEventNames.add(DOCUMENT_COMPLETED);
		webViewEventNames.add(DOCUMENT_RENDERED);
		webViewEventNames.add(DOCUMENT_ERROR);
		webViewEventNames.add(AJAX_STARTED);
		webViewEventNames.add(AJAX_COMPLETED);
		try {
			LOG.debug("Parsing filters:\n" + filters.toString(2));
		} catch (Exception e) {
		}
		// Order matters: buildWebViewFilters reads includeAll and includeEvents, so parsing must
		// come first.
		includeAll = parseFilters(filters, includeEvents, excludeEvents);
		buildWebViewFilters();
		filterHash = filters.hashCode();
		if (includeAll) {
			LOG.debug("UI filters. Include: all");
		} else {
			LOG.debug("UI filters. Include: \n" + includeEvents);
		}
		LOG.debug("UI filters. Exclude: \n" + excludeEvents);
	}

	/**
	 * Leaves both rule lists empty and includeAll false, so runThroughFilters rejects every event
	 * because the include check fails on an empty list; both WebView sets stay empty.
	 */
	public EventFilter() {
		final String DOCUMENT_STARTED = "WebView_DOCUMENT_Started";
		final String DOCUMENT_COMPLETED = "WebView_DOCUMENT_Completed";
		final String DOCUMENT_RENDERED = "WebView_DOCUMENT_Rendered";
		final String DOCUMENT_ERROR = "WebView_DOCUMENT_Error";
		final String AJAX_STARTED = "WebView_AJAX_Started";
		final String AJAX_COMPLETED = "WebView_AJAX_Completed";
		webViewEventNames.add(DOCUMENT_STARTED);
		webViewEventNames.add(DOCUMENT_COMPLETED);
		webViewEventNames.add(DOCUMENT_RENDERED);
		webViewEventNames.add(DOCUMENT_ERROR);
		webViewEventNames.add(AJAX_STARTED);
		webViewEventNames.add(AJAX_COMPLETED);
	}

	/**
	 * Only the first object of the array is read. INCLUDE_REPORTS may be "*", which makes this
	 * return true, or an array of rules; any other string or type adds no include rules.
	 */
	public static boolean parseFilters(JSONArray filtersJO, LinkedList includeEvents, LinkedList excludeEvents) {
		boolean includeAll = false;
		includeEvents.clear();
		if (filtersJO != null && filtersJO.length() > 0) {
			JSONObject jo = filtersJO.optJSONObject(0);
			Object includes = jo.opt("INCLUDE_REPORTS");
			if (includes != null) {
				if (includes instanceof String) {
					if (((String) includes).equals("*")) {
						includeAll = true;
					}
				} else if (includes instanceof JSONArray) {
					parseIncludeFilters((JSONArray) includes, includeEvents);
				}
			}
			JSONArray excludes = jo.optJSONArray("EXCLUDE_REPORTS");
			if (excludes != null) {
				parseExcludeFilters(excludes, excludeEvents);
			}
		}

		return includeAll;
	}

	/**
	 * Each entry needs a non-empty APP_EVENT_NAME, since optString gives an empty string for a
	 * missing key, and each attribute needs a non-empty Attribute name. Every Values entry is
	 * compiled as a regex; one that fails to compile is logged and dropped, but its attribute is
	 * still added, possibly with no patterns.
	 */
	private static void parseIncludeFilters(JSONArray json, LinkedList dst) {
		if (dst == null) {
			return;
		}
		dst.clear();
		for (int i = 0; i < json.length(); ++i) {
			JSONObject j = json.optJSONObject(i);
			String name = j.optString("APP_EVENT_NAME");
			if (name != null && !name.isEmpty()) {
				Event event = new Event(name);
				JSONArray attrs = j.optJSONArray("Attributes");
				if (attrs != null) {
					for (int k = 0; k < attrs.length(); ++k) {
						JSONObject attr = attrs.optJSONObject(k);
						if (attr != null) {
							String attrName = attr.optString("Attribute");
							if (attrName != null && !attrName.isEmpty()) {
								Attribute attribute = new Attribute(attrName);
								JSONArray values = attr.optJSONArray("Values");
								if (values != null) {
									for (int m = 0; m < values.length(); m++) {
										String val = values.optString(m);
										if (val != null && !val.isEmpty()) {
											try {
												Pattern p = Pattern.compile(val);
												attribute.values.add(p);
											} catch (Exception e) {
												LOG.error("Failed to process regex (" + val + "): " + e.getMessage());
											}
										}
									}
								}
								event.attributes.add(attribute);
							} else {
								LOG.error("Invalid event attribute: " + j);
							}
						}
					}
				}
				dst.add(event);
			} else {
				LOG.error("Invalid event name: " + j);
			}
		}
	}

	/**
	 * Same as parseIncludeFilters except that patterns come from AllowedValues, which
	 * runThroughFilters treats as values to keep rather than values to drop.
	 */
	private static void parseExcludeFilters(JSONArray json, LinkedList dst) {
		if (dst == null) {
			return;
		}
		dst.clear();
		for (int i = 0; i < json.length(); ++i) {
			JSONObject j = json.optJSONObject(i);
			String name = j.optString("APP_EVENT_NAME");
			if (name != null && !name.isEmpty()) {
				Event event = new Event(name);
				JSONArray attrs = j.optJSONArray("Attributes");
				if (attrs != null) {
					for (int k = 0; k < attrs.length(); ++k) {
						JSONObject attr = attrs.optJSONObject(k);
						if (attr != null) {
							String attrName = attr.optString("Attribute");
							if (attrName != null && !attrName.isEmpty()) {
								Attribute attribute = new Attribute(attrName);
								JSONArray values = attr.optJSONArray("AllowedValues");
								if (values != null) {
									for (int m = 0; m < values.length(); m++) {
										String val = values.optString(m);
										if (val != null && !val.isEmpty()) {
											try {
												Pattern p = Pattern.compile(val);
												attribute.values.add(p);
											} catch (Exception e) {
												LOG.error("Failed to process regex (" + val + "): " + e.getMessage());
											}
										}
									}
								}
								event.attributes.add(attribute);
							} else {
								LOG.error("Invalid event attribute: " + j);
							}
						}
					}
				}
				dst.add(event);
			} else {
				LOG.error("Invalid event name: " + j);
			}
		}
	}

	/**
	 * For each include rule whose name starts with "WebView_": an unknown name adds its suffix
	 * (WebView_Scroll gives Scroll), either AJAX name adds AJAX, and the patterns of its URL
	 * attribute go to webViewUrls. Rules without the prefix contribute nothing.
	 */
	private void buildWebViewFilters() {
		final String WEBVIEW_EVENT_PREFIX = "WebView_";
		final String AJAX_STARTED = "WebView_AJAX_Started";
		final String AJAX_COMPLETED = "WebView_AJAX_Completed";

		webViewEvents.clear();
		webViewUrls.clear();
		Set webViewEventNames = new HashSet();
		if (!includeAll) {
			for (Event event : (LinkedList<Event>) includeEvents) {
				if (event.name.startsWith(WEBVIEW_EVENT_PREFIX)) {
					if (!this.webViewEventNames.contains(event.name)) {
						if (event.name.length() > WEBVIEW_EVENT_PREFIX.length()) {
							String ev = event.name.substring(WEBVIEW_EVENT_PREFIX.length());
							if (ev.length() > 0) {
								webViewEvents.add(ev);
							}
						}
					} else {
						if (event.name.equals(AJAX_STARTED) || event.name.equals(AJAX_COMPLETED)) {
							webViewEvents.add("AJAX");
						} else {
							webViewEventNames.add(event.name);
						}
					}
					for (Attribute attr : (LinkedList<Attribute>) event.attributes) {
						if (attr.name.equals("URL")) {
							for (Pattern p : (LinkedList<Pattern>) attr.values) {
								// A pattern wholly wrapped in \Q...\E becomes its literal text
								// with each non-alphanumeric character backslash-escaped, so
								// \Qa.b/c\E becomes a\.b\/c; any other pattern is stored
								// unchanged.
								String urlString = p.pattern();
								final String prefix = "\\Q";
								final String suffix = "\\E";
								// if they match it is just escaped
								// need to change it to only escape relevant characters
								if (urlString.startsWith(prefix) && urlString.endsWith(suffix))
									urlString = escapeUrlPattern(urlString, prefix, suffix);
								else {
									// A pattern written as .*\Q...\E.* is unwrapped and escaped
									// the same way, then wrapped in .* again, so .*\Qa/b\E.*
									// becomes .*a\/b.*.
									final String prefix2 = ".*" + prefix;
									final String suffix2 = suffix + ".*";
									if (urlString.startsWith(prefix2) && urlString.endsWith(suffix2))
										urlString = String.format(".*%s.*", escapeUrlPattern(urlString, prefix2, suffix2));
								}
								webViewUrls.add(urlString);
							}
						}
					}
				}
			}
		} else {
			// With include-all, one .* entry in each set stands for every event and every URL.
			webViewEvents.add(".*");
			webViewUrls.add(".*");
		}

		LOG.debug(String.format("Extracted from UI filters\nEvents: %s\nURLs: %s", webViewEvents, webViewUrls));
	}

	/**
	 * Strips prefix and suffix by their lengths, which the caller has already matched at both
	 * ends; the replacement is a literal backslash followed by the captured character.
	 */
	private String escapeUrlPattern(String urlString, String prefix, String suffix) {
		String escaped = urlString.substring(prefix.length(), urlString.length() - suffix.length());
		return nonAlnumPattern.matcher(escaped).replaceAll("\\\\$1");
	}

	/**
	 * With attributes, a key is kept only if its value is non-null, an attribute of the same name
	 * exists, and that attribute has no patterns or one pattern finds a match in value.toString().
	 * Example: rule URL=[login] with values {URL=/login, id=7} leaves {URL=/login} and passes,
	 * while {id=7} alone ends empty and fails. Without attributes the event passes if its values
	 * are non-empty.
	 */
	private static boolean matchesIncludeFilters(LinkedList includeEvents, EvvirexContext reportContext) {
		if (includeEvents == null || includeEvents.isEmpty()) {
			return false;
		}
		String tag = reportContext.getTag();
		Set<String> removeKeys = new HashSet<>();
		Bundle values = reportContext.getContextValues();
		for (Event include : (LinkedList<Event>) includeEvents) {
			if (include.name.equals(tag)) {

				if (!include.attributes.isEmpty()) {
					Set<String> keys = values.keySet();
					for (String key : keys) {
						// keys without a listed attribute or without a matching value are dropped
						boolean removeKey = true;
						Object value = values.get(key);
						if (value != null) {
							for (Attribute attr : (LinkedList<Attribute>) include.attributes) {
								if (attr.name.equals(key)) {
									if (!attr.values.isEmpty()) {
										for (Pattern p : (LinkedList<Pattern>) attr.values) {
											Matcher m = p.matcher(value.toString());
											if (m.find()) {
												removeKey = false;
												break;
											}
										}
									} else {
										removeKey = false;
									}
									break;
								}
							}
						}
						if (removeKey) {
							removeKeys.add(key);
						}
					}
				}
				// Keys are removed after the loop so the key set is not changed while it is being
				// iterated.
				for (String key : removeKeys) {
					values.remove(key);
				}
				return !values.isEmpty();
			}
		}
		return false;
	}

	public static boolean runThroughFilters(boolean includeAll, LinkedList includeEvents, LinkedList excludeEvents, EvvirexContext reportContext) {
		boolean pass = true;
		if (excludeEvents != null && !excludeEvents.isEmpty()) {
			String tag = reportContext.getTag();
			Bundle values = reportContext.getContextValues();
			Set<String> removeKeys = new HashSet<>();
			boolean excludedByName = false;
			for (Event exclude : (LinkedList<Event>) excludeEvents) {
				if (exclude.name.equals(tag)) {
					if (!exclude.attributes.isEmpty()) {
						Set<String> keys = values.keySet();
						for (String key : keys) {
							boolean removeKey = false;
							Object value = values.get(key);
							if (value != null) {
								for (Attribute attr : (LinkedList<Attribute>) exclude.attributes) {
									if (attr.name.equals(key)) {
										removeKey = true;
										for (Pattern p : (LinkedList<Pattern>) attr.values) {
											Matcher m = p.matcher(value.toString());
											if (m.find()) {
												removeKey = false;
												break;
											}
										}
										break;
									}
								}
							} else {
								removeKey = true;
							}
							if (removeKey) {
								removeKeys.add(key);
							}
						}
					} else {
						excludedByName = true;
					}
					break;
				}
			}
			if (excludedByName) {
				pass = false;
			} else {
				for (String key : removeKeys) {
					values.remove(key);
				}
				// Rejects only when this rule removed keys and left nothing, so an already empty
				// Bundle gets past the exclude step.
				if (!removeKeys.isEmpty() && values.isEmpty()) {
					pass = false;
				}
			}
		}

		if (!pass) {
			LOG.debug("Event " + reportContext.getTag() + " didn't pass exclude filters");
			return false;
		}

		// With include-all, any event that got past the exclude step passes, even with an empty
		// Bundle.
		if (includeAll) {
			return true;
		}

		// check include filters
		if (!matchesIncludeFilters(includeEvents, reportContext)) {
			LOG.debug("Event " + reportContext.getTag() + " didn't pass include filters");
			return false;
		}

		return true;
	}

	/**
	 * Instance form that applies the rules parsed by the constructor.
	 */
	public boolean runThroughFilters(EvvirexContext reportContext) {
		return runThroughFilters(this.includeAll, this.includeEvents, this.excludeEvents, reportContext);
	}

	@Override
	public int hashCode() {
		return filterHash;
	}

	/**
	 * Returns the field itself, so a change made by the caller alters this filter's set.
	 */
	public Set getWebViewEvents() {
		return webViewEvents;
	}

	public Set getWebViewURLs() {
		return webViewUrls;
	}
}
