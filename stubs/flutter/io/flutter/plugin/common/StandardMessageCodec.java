/*
 * Stand-in for the Flutter engine: the standard codec's rule of which values may cross a channel
 * (null, Boolean, Integer, Long, Double, String, byte/int/long/double arrays, List, Map of these).
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;

public final class StandardMessageCodec {
  private StandardMessageCodec() {
  }

  /** Returns the value, or throws IllegalArgumentException as the codec does for a type it can't write. */
  public static Object check(Object value) {
    if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
        || value instanceof Double || value instanceof String || value instanceof byte[]
        || value instanceof int[] || value instanceof long[] || value instanceof double[]) {
      return value;
    }
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        check(item);
      }
      return value;
    }
    if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        check(entry.getKey());
        check(entry.getValue());
      }
      return value;
    }
    throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
  }
}
