package oracle.sysman.assistants.util;

/**
 * The Windows implementation of OsUtils: instances run as services.
 */
public class OsUtilsWindows extends OsUtilsBase
{
  public boolean isServiceStarted(String service)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void startService(String service)
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Waits until the service has started (or stopped).
   */
  public void waitForServiceOperation(String service, boolean start)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
