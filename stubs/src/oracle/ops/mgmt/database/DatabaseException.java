/*
 * Stand-in for the cluster registry's error for a cluster database.
 */
package oracle.ops.mgmt.database;

public class DatabaseException extends Exception
{
  public DatabaseException(String msg)
  {
    super(msg);
  }
}
