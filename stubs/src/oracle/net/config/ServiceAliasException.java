/*
 * Stand-in for the network configuration's error for an alias that can't be resolved.
 */
package oracle.net.config;

public class ServiceAliasException extends Exception
{
  public ServiceAliasException(String msg)
  {
    super(msg);
  }
}
