/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

public final class PropertyCollection {
  private final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

  /** The value, or "" when unset. */
  public String getProperty(PropertyId id) {
    return values.getOrDefault(id, "");
  }

  public void setProperty(PropertyId id, String value) {
    values.put(id, value);
  }
}
