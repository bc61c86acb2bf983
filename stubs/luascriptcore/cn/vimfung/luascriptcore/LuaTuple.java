/*
 * Stand-in for LuaScriptCore (not served): several results of one function, returned to Lua as
 * multiple values.
 */
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.List;

public class LuaTuple {
  final List<Object> values = new ArrayList<>();

  public void addReturnValue(Object value) {
    values.add(value);
  }
}
