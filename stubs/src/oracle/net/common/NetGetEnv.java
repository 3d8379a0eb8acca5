/*
 * Stand-in for the network layer's environment reader: reads the process environment.
 */
package oracle.net.common;

public class NetGetEnv
{
  public static String get(String name)
  {
    return System.getenv(name);
  }
}
