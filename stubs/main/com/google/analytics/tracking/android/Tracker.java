package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's analytics library (Tracker), which is not served here: keeps the hits it
 * is given instead of sending them.
 */
public class Tracker {
  public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

  public void a(final Map<String, String> hit) {
    hits.add(hit);
  }
}
