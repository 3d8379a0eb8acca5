package oracle.sysman.assistants.util;

/**
 * What a step asks of the cluster: its CSS daemon, shared storage and database aliases.
 */
public class ClusterUtils
{
  private static ClusterUtils s_instance;

  public static synchronized ClusterUtils getInstance()
  {
    if (s_instance == null)
      s_instance = new ClusterUtils();
    return s_instance;
  }

  /**
   * Whether the path is on storage all the nodes share.
   */
  public static boolean isShared(String path, String[] nodeNames)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean isCSSPresent()
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean isCSSRunning()
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String getCSSVersion()
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * The cluster alias (VIP name) of the database, or null.
   */
  public String getDBClusterAlias(String dbUniqueName)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
