/*
 * Raised by replaceVariables when a marker names an unset variable.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * Thrown for a variable marker whose name is not defined.
 */
public class VariableNotFoundException extends Exception
{
  public VariableNotFoundException(String msg)
  {
    super(msg);
  }
}
