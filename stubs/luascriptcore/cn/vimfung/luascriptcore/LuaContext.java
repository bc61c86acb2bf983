/*
 * Stand-in for LuaScriptCore (not served), handing on to LuaJ: one Lua state. Registered
 * LuaMethodHandlers are global Lua functions; a Lua error goes to the exception handler, and the
 * call that raised it gives nil. Calls into the state are serialised.
 */
package cn.vimfung.luascriptcore;

import android.content.Context;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaContext {
  private final Globals globals = JsePlatform.standardGlobals();
  private LuaExceptionHandler exceptionHandler;

  public static LuaContext create(Context context) {
    return new LuaContext();
  }

  public void onException(LuaExceptionHandler handler) {
    exceptionHandler = handler;
  }

  public synchronized LuaValue evalScript(String script) {
    try {
      return LuaValue.fromLua(globals.load(script).call());
    } catch (LuaError e) {
      return raised(e);
    }
  }

  public synchronized LuaValue callMethod(String methodName, LuaValue[] arguments) {
    org.luaj.vm2.LuaValue[] args = new org.luaj.vm2.LuaValue[arguments == null ? 0 : arguments.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = LuaValue.toLua(arguments[i]);
    }
    try {
      // Only the first result is kept here; LuaScriptCore returns several results of one call as a
      // tuple.
      return LuaValue.fromLua(globals.get(methodName).invoke(args).arg1());
    } catch (LuaError e) {
      return raised(e);
    }
  }

  public synchronized void registerMethod(String methodName, LuaMethodHandler handler) {
    globals.set(methodName, new VarArgFunction() {
      @Override
      public Varargs invoke(Varargs varargs) {
        LuaValue[] arguments = new LuaValue[varargs.narg()];
        for (int i = 0; i < arguments.length; i++) {
          arguments[i] = LuaValue.fromLua(varargs.arg(i + 1));
        }
        return LuaValue.toLuaResults(handler.onExecute(arguments));
      }
    });
  }

  public synchronized void unRegisterMethod(String methodName, LuaMethodHandler handler) {
    globals.set(methodName, org.luaj.vm2.LuaValue.NIL);
  }

  private LuaValue raised(LuaError e) {
    if (exceptionHandler != null) {
      exceptionHandler.onException(e.getMessage());
    }
    return new LuaValue();
  }
}
