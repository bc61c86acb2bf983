/*
 * Stand-in for LuaScriptCore (not served): receives the message of each Lua error.
 */
package cn.vimfung.luascriptcore;

public interface LuaExceptionHandler {
  void onException(String message);
}
