/*
 * Checked exception carrying only a message, raised when a step fails.
 */
package oracle.sysman.assistants.util.step;

/**
 * Thrown for a step that failed.
 */
public class StepExecutionException extends Exception
{
  public StepExecutionException(String msg)
  {
    super(msg);
  }
}
