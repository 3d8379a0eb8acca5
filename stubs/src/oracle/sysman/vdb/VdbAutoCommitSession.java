/*
 * Stand-in for the database session layer's auto-commit session on one instance.
 */
package oracle.sysman.vdb;

public class VdbAutoCommitSession
{
  public void executeDDL(String stmt) throws VdbLostConnectionException, VdbSQLException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String[][] executeQuery(String stmt) throws VdbLostConnectionException, VdbSQLException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void close() throws VdbLostConnectionException, VdbSQLException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
