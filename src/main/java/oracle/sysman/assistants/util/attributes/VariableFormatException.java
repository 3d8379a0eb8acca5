/*
 * Raised by replaceVariables when a { marker has no closing }.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * Thrown for a variable marker that is not closed.
 */
public class VariableFormatException extends Exception
{
  public VariableFormatException(String msg)
  {
    super(msg);
  }
}
