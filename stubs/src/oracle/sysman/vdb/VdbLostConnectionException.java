/*
 * Stand-in for the database session layer's error for a session whose connection is lost or refused.
 */
package oracle.sysman.vdb;

public class VdbLostConnectionException extends Exception
{
  public String reason;

  public VdbLostConnectionException(String reason)
  {
    super(reason);
    this.reason = reason;
  }
}
