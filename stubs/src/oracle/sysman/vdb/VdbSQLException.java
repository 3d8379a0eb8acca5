/*
 * Stand-in for the database session layer's error for a statement a session could not run.
 */
package oracle.sysman.vdb;

public class VdbSQLException extends Exception
{
  public String reason;

  public VdbSQLException(String reason)
  {
    super(reason);
    this.reason = reason;
  }
}
