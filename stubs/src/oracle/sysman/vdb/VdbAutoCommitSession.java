/*
 * Stand-in for the database session layer's auto-commit session on one instance: each
 * statement runs through the stand-in instance of the session's SID (see standin.Instance).
 */
package oracle.sysman.vdb;

import java.sql.SQLException;

import standin.Instance;

public class VdbAutoCommitSession
{
  private final Instance m_instance;
  private boolean m_closed;

  VdbAutoCommitSession(Instance instance)
  {
    m_instance = instance;
  }

  public void executeDDL(String stmt) throws VdbLostConnectionException, VdbSQLException
  {
    executeQuery(stmt);
  }

  /**
   * The rows of a query, each value as text.
   */
  public String[][] executeQuery(String stmt) throws VdbLostConnectionException, VdbSQLException
  {
    try
    {
      return m_instance.run(stmt);
    }
    catch (SQLException e)
    {
      if (m_instance.status() == null)
        throw new VdbLostConnectionException(e.getMessage());
      throw new VdbSQLException(e.getMessage());
    }
  }

  /**
   * Ends the session; it was lost when its instance went down meanwhile.
   */
  public void close() throws VdbLostConnectionException, VdbSQLException
  {
    if (m_closed)
      return;
    m_closed = true;
    if (m_instance.status() == null)
      throw new VdbLostConnectionException("ORA-03113: end-of-file on communication channel");
  }
}
