/*
 * Stand-in for the cluster registry's error for a configuration change.
 */
package oracle.ops.mgmt.database;

public class ConfigurationException extends Exception
{
  public ConfigurationException(String msg)
  {
    super(msg);
  }
}
