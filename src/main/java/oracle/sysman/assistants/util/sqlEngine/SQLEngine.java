/*
 * Describes a session with one instance: connect, queries, statements, scripts, startup and
 * shutdown, echo and spooling, each of which throws SQLFatalErrorException for a reported error
 * that the handler set by setSQLErrorHandler does not tolerate. done ends the session.
 * doSQLSubstitution is a static helper that fills %s placeholders in SQL text before it is passed
 * to these calls.
 */
package oracle.sysman.assistants.util.sqlEngine;

import java.io.IOException;

import oracle.sysman.assistants.util.step.StepErrorHandler;

/**
 * A session with a database instance through its SQL client. An error the client reports
 * throws SQLFatalErrorException unless the error handler lists its code as ignorable.
 */
public interface SQLEngine
{
  void connect(String user, String password, String role) throws SQLFatalErrorException, InterruptedException;

  /**
   * The rows of a query, one string a row.
   */
  String[] executeQuery(String sql) throws SQLFatalErrorException, InterruptedException;

  /**
   * The rows of a query, each split into its columns.
   */
  String[][] getResultFromQuery(String sql) throws SQLFatalErrorException, InterruptedException;

  void executeSql(String sql) throws SQLFatalErrorException, InterruptedException;

  void executeScript(String script) throws SQLFatalErrorException, InterruptedException;

  void startup() throws SQLFatalErrorException, InterruptedException;

  /**
   * @param mode NOMOUNT, MOUNT or OPEN, with any options (pfile=...)
   */
  void startup(String mode) throws SQLFatalErrorException, InterruptedException;

  /**
   * @param mode normal, immediate, transactional or abort
   */
  void shutdown(String mode) throws SQLFatalErrorException, InterruptedException;

  /**
   * @param mode 0 normal, 1 immediate, 2 transactional, 3 abort
   */
  void shutdown(int mode) throws SQLFatalErrorException, InterruptedException;

  void setEchoOn() throws SQLFatalErrorException, InterruptedException;

  void setSpool(String file) throws SQLFatalErrorException, InterruptedException;

  void setSpool(String file, boolean append) throws SQLFatalErrorException, InterruptedException;

  void spoolOff() throws SQLFatalErrorException, InterruptedException;

  void setSQLErrorHandler(StepErrorHandler handler);

  /**
   * Ends the session and its client.
   */
  void done() throws IOException;

  /**
   * Puts each binding in place of the next %s, for example "drop %s '%s'" with {"a", "b"}
   * gives "drop a 'b'".
   */
  static String doSQLSubstitution(String sql, String[] bindings)
  {
    StringBuffer result = new StringBuffer();
    int from = 0;
    // Stops at whichever runs out first. Extra bindings are ignored, and unused %s placeholders
    // stay in the text, so "a %s %s" with {"x"} gives "a x %s".
    for (int i = 0; i < bindings.length; i++)
    {
      int at = sql.indexOf("%s", from);
      if (at == -1)
        break;
      // Bindings are inserted verbatim, with no quoting or escaping added.
      result.append(sql, from, at).append(bindings[i]);
      // The search continues in sql past the %s, not in the result, so a binding that itself
      // contains %s is never replaced again.
      from = at + 2;
    }
    return result.append(sql.substring(from)).toString();
  }
}
