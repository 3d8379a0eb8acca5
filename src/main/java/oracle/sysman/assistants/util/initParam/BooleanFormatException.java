/*
 * Checked exception carrying a message, for a value not true or false.
 */
package oracle.sysman.assistants.util.initParam;

/**
 * Thrown for a parameter value that is neither true nor false.
 */
public class BooleanFormatException extends Exception
{
  public BooleanFormatException(String msg)
  {
    super(msg);
  }
}
