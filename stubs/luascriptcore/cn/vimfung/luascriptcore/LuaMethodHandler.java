/*
 * Stand-in for LuaScriptCore (not served): a Java method registered as a global Lua function.
 */
package cn.vimfung.luascriptcore;

public interface LuaMethodHandler {
  LuaValue onExecute(LuaValue[] arguments);
}
