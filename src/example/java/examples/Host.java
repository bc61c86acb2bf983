package examples;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs an example's {@code run} method inside the Android host (Robolectric), as a program.
 */
public final class Host {
  private Host() {
  }

  /** The program's arguments, as given to {@link #run}: the example runs in the host's own class loader. */
  public static String[] args() {
    String joined = System.getProperty("example.args", "");
    return joined.isEmpty() ? new String[0] : joined.split("\u0000");
  }

  public static void run(Class<?> example, String[] args) {
    System.setProperty("example.args", String.join("\u0000", args));
    Result result = new JUnitCore().run(Request.method(example, "run"));
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
