/*
 * Stand-in for the enterprise manager configuration error: a failure, or a warning
 * when the configuration succeeded with one.
 */
package oracle.sysman.emcp.exception;

public class EMConfigException extends Exception
{
  private final boolean m_warning;

  public EMConfigException(String msg, boolean warning)
  {
    super(msg);
    m_warning = warning;
  }

  public boolean isWarning()
  {
    return m_warning;
  }

  public String getWarningMessage()
  {
    return m_warning ? getMessage() : null;
  }
}
