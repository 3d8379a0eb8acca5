package oracle.sysman.assistants.util;

import oracle.net.config.ServiceAliasException;

/**
 * The listeners and net service names of a home: listener.ora and tnsnames.ora under
 * network/admin, and the home's lsnrctl.
 */
public class NetworkUtils
{
  protected String m_oracleHome;

  public NetworkUtils(String oracleHome) throws NetAPIException
  {
    m_oracleHome = oracleHome;
  }

  public String[] getListeners() throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * The listener's name when lsnrctl shows it serving the service, else null.
   */
  public String checkListenerStatus(String listener, String service, String oracleHome)
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * The port of the first of the listeners that has one.
   */
  public String getPortNum(String[] listeners) throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Whether an instance must name its listeners in local_listener: none of them is on the
   * default port.
   */
  public boolean needLocalListener(String[] listeners)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void addLocalListenerEntry(String[] listeners, String localListener) throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void addSidToListener(String listener, String globalName, String oracleHome, String sid)
      throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * The port a local_listener value names: an address, or a tnsnames alias of one.
   */
  public String getPortFromLocalListenerParam(String localListener)
      throws NetAPIException, ServiceAliasException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String getHostName()
  {
    throw new UnsupportedOperationException("not yet");
  }
}
