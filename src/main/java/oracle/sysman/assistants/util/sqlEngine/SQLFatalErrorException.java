/*
 * Checked exception whose message is the client's error line or IO message.
 */
package oracle.sysman.assistants.util.sqlEngine;

/**
 * Thrown for an error the SQL client reported that is not ignorable.
 */
public class SQLFatalErrorException extends Exception
{
  public SQLFatalErrorException(String msg)
  {
    super(msg);
  }
}
