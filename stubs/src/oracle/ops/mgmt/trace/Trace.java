/*
 * Stand-in for the cluster tools' trace facility: prints each line to standard error
 * when the system property "trace.enabled" is "true", and nothing otherwise.
 */
package oracle.ops.mgmt.trace;

public class Trace
{
  private static boolean isOn()
  {
    return Boolean.getBoolean("trace.enabled");
  }

  public static void out(String msg)
  {
    if (isOn())
      System.err.println("[TRACE] " + msg);
  }

  public static void out(Throwable t)
  {
    if (isOn())
      System.err.println("[TRACE] " + t);
  }

  public static void stackTrace(Throwable t)
  {
    if (isOn())
      t.printStackTrace();
  }
}
