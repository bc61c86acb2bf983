/*
 * Stand-in for LuaScriptCore (not served), handing on to LuaJ: the kinds of a LuaValue.
 */
package cn.vimfung.luascriptcore;

public enum LuaValueType {
  Nil(0), Number(1), Boolean(2), String(3), Array(4), Map(5), Data(7);

  private final int code;

  LuaValueType(int code) {
    this.code = code;
  }

  public int value() {
    return code;
  }
}
