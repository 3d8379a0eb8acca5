/*
 * Stand-in for the cluster registry's error for a listener resource.
 */
package oracle.ops.mgmt.database;

public class ListenerException extends Exception
{
  public ListenerException(String msg)
  {
    super(msg);
  }

  public String getErrorMessage()
  {
    return getMessage();
  }
}
