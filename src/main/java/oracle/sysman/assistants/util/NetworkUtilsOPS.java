package oracle.sysman.assistants.util;

/**
 * The listeners of a home on a set of cluster nodes: each node's listener.ora, and the
 * cluster's listener resources.
 */
public class NetworkUtilsOPS
{
  private String[] m_nodeNames;
  private String m_oracleHome;
  private boolean m_shared;
  private ClusterDatabaseUtils m_clustDbUtils;

  public NetworkUtilsOPS(String[] nodeNames, String oracleHome, boolean shared) throws NetAPIException
  {
    m_nodeNames = nodeNames;
    m_oracleHome = oracleHome;
    m_shared = shared;
  }

  public void setClustDbUtils(ClusterDatabaseUtils clustDbUtils)
  {
    m_clustDbUtils = clustDbUtils;
  }

  public String getOracleHome()
  {
    return m_oracleHome;
  }

  /**
   * The local node's listeners, by their name prefix.
   */
  public String[] getListeners() throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * For each node, whether a listener of the home listens on the port there.
   */
  public boolean[] validateListeners(String listener, String[] nodeNames, String port, boolean checkRunning)
      throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Creates <prefix>_<node> on the port on each node the mask does not mark configured.
   */
  public boolean createListeners(String[] nodeNames, boolean[] configured, String port, String prefix)
      throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean createDefaultListeners(String[] nodeNames, boolean[] configured) throws NetAPIException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void startListeners(String[] nodeNames, String prefix)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void startListeners(String[] nodeNames, String prefix, boolean restart)
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Copies the prefix's listener entries of each node into the given home.
   */
  public void copyListeners(String toOracleHome, boolean toShared, String prefix, String[] nodeNames)
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Port, name prefix and home of the named local listener.
   */
  public String[] getLocalListenerProperties(String listener)
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Port, name prefix and home of the first local listener.
   */
  public String[] getLocalListenerProperties()
  {
    throw new UnsupportedOperationException("not yet");
  }
}
