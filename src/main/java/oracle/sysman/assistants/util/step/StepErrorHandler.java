/*
 * Holds a list of error codes that the SQL engine checks, through isIgnorable, before treating an
 * error line as fatal. Codes can be added or all cleared between a step's calls.
 */
package oracle.sysman.assistants.util.step;

import java.util.Vector;

/**
 * The error codes (ORA-nnnnn, SP2-nnnn) a step tolerates from its SQL engine.
 */
public class StepErrorHandler
{
  private Vector m_ignorableErrors = new Vector();

  public void addIgnorableError(String code)
  {
    m_ignorableErrors.addElement(code);
  }

  public void clearErrors()
  {
    m_ignorableErrors.removeAllElements();
  }

  public boolean isIgnorable(String code)
  {
    // Matches whole codes exactly and case-sensitively, so "ORA-01507" must be added in that form.
    return m_ignorableErrors.contains(code);
  }
}
