/*
 * Stand-in for LuaScriptCore (not served), handing on to LuaJ: a value crossing between Java and
 * Lua. From Lua, numbers arrive as Double, booleans as Boolean, strings as String, tables as
 * HashMap (a table of keys 1..n as an ArrayList) and nil as a Nil value.
 */
package cn.vimfung.luascriptcore;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaValue {
  private final Object value;
  private final LuaValueType type;

  public LuaValue() {
    this(null, LuaValueType.Nil);
  }

  public LuaValue(String value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.String);
  }

  public LuaValue(Integer value) {
    this(value == null ? null : value.doubleValue(), value == null ? LuaValueType.Nil : LuaValueType.Number);
  }

  public LuaValue(Double value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Number);
  }

  public LuaValue(Boolean value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Boolean);
  }

  public LuaValue(byte[] value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Data);
  }

  public LuaValue(Map<?, ?> value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Map);
  }

  public LuaValue(List<?> value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Array);
  }

  public LuaValue(LuaTuple value) {
    this(value, value == null ? LuaValueType.Nil : LuaValueType.Array);
  }

  private LuaValue(Object value, LuaValueType type) {
    this.value = value;
    this.type = type;
  }

  public LuaValueType valueType() {
    return type;
  }

  /** The table as a HashMap; null for any other kind. */
  public HashMap<Object, Object> toMap() {
    return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : null;
  }

  public HashMap<Object, Object> toHashMap() {
    return toMap();
  }

  public long toInteger() {
    return value instanceof Number ? ((Number) value).longValue() : 0;
  }

  @Override
  public String toString() {
    if (value instanceof Double) {
      double d = (Double) value;
      return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }
    if (value instanceof byte[]) {
      return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
    }
    return value == null ? "nil" : value.toString();
  }

  // ---- conversion to and from LuaJ ----

  /** The results that a registered function gives back to Lua. */
  static Varargs toLuaResults(LuaValue result) {
    if (result != null && result.value instanceof LuaTuple) {
      List<Object> values = ((LuaTuple) result.value).values;
      org.luaj.vm2.LuaValue[] out = new org.luaj.vm2.LuaValue[values.size()];
      for (int i = 0; i < out.length; i++) {
        out[i] = toLua(values.get(i));
      }
      return org.luaj.vm2.LuaValue.varargsOf(out);
    }
    return toLua(result);
  }

  static org.luaj.vm2.LuaValue toLua(Object o) {
    if (o instanceof LuaValue) {
      o = ((LuaValue) o).value;
    }
    if (o == null) {
      return org.luaj.vm2.LuaValue.NIL;
    }
    if (o instanceof String) {
      return org.luaj.vm2.LuaValue.valueOf((String) o);
    }
    if (o instanceof Boolean) {
      return org.luaj.vm2.LuaValue.valueOf((Boolean) o);
    }
    if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
      return org.luaj.vm2.LuaValue.valueOf(((Number) o).intValue());
    }
    if (o instanceof Number) {
      return org.luaj.vm2.LuaValue.valueOf(((Number) o).doubleValue());
    }
    if (o instanceof byte[]) {
      return LuaString.valueOf((byte[]) o);
    }
    if (o instanceof Map) {
      LuaTable table = new LuaTable();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
        table.set(toLua(entry.getKey()), toLua(entry.getValue()));
      }
      return table;
    }
    if (o instanceof List || o instanceof LuaTuple) {
      List<?> list = o instanceof List ? (List<?>) o : ((LuaTuple) o).values;
      LuaTable table = new LuaTable();
      for (int i = 0; i < list.size(); i++) {
        table.set(i + 1, toLua(list.get(i)));
      }
      return table;
    }
    return org.luaj.vm2.LuaValue.valueOf(o.toString());
  }

  static LuaValue fromLua(org.luaj.vm2.LuaValue v) {
    Object o = toJava(v);
    if (o instanceof Map) {
      return new LuaValue((Map<?, ?>) o);
    }
    if (o instanceof List) {
      return new LuaValue((List<?>) o);
    }
    if (o instanceof Double) {
      return new LuaValue((Double) o);
    }
    if (o instanceof Boolean) {
      return new LuaValue((Boolean) o);
    }
    return new LuaValue((String) o);
  }

  private static Object toJava(org.luaj.vm2.LuaValue v) {
    // Lua functions and userdata become nil here; LuaScriptCore gives functions a value type of
    // their own.
    if (v.isnil() || v.isfunction() || v.isuserdata()) {
      return null;
    }
    if (v.isboolean()) {
      return v.toboolean();
    }
    if (v.type() == org.luaj.vm2.LuaValue.TNUMBER) {
      return v.todouble();
    }
    if (v.isstring()) {
      return v.tojstring();
    }
    LuaTable table = (LuaTable) v;
    int length = table.rawlen();
    if (length > 0 && table.keyCount() == length) {
      List<Object> list = new ArrayList<>(length);
      for (int i = 1; i <= length; i++) {
        list.add(toJava(table.get(i)));
      }
      return list;
    }
    HashMap<Object, Object> map = new HashMap<>();
    for (org.luaj.vm2.LuaValue key = table.next(org.luaj.vm2.LuaValue.NIL).arg1(); !key.isnil();
         key = table.next(key).arg1()) {
      map.put(toJava(key), toJava(table.get(key)));
    }
    return map;
  }
}
