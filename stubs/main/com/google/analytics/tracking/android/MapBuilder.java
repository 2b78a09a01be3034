package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google's analytics library (MapBuilder), which is not served here: builds the
 * fields of one timing hit.
 */
public final class MapBuilder {
  private final Map<String, String> fields = new HashMap<String, String>();

  public static MapBuilder createTiming(final String category, final Long intervalMillis, final String name,
      final String label) {
    final MapBuilder builder = new MapBuilder();
    builder.fields.put("&t", "timing");
    builder.fields.put("&utc", category);
    builder.fields.put("&utt", String.valueOf(intervalMillis));
    builder.fields.put("&utv", name);
    builder.fields.put("&utl", label);
    return builder;
  }

  public Map<String, String> build() {
    return new HashMap<String, String>(fields);
  }
}
