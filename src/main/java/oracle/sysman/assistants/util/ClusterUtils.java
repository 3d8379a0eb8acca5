/*
 * Passes each query straight to a static Cluster method. The class holds no state of its own, and
 * getInstance hands out one lazily built instance.
 */
package oracle.sysman.assistants.util;

import oracle.ops.mgmt.cluster.Cluster;

/**
 * What a step asks of the cluster: its CSS daemon, shared storage and database aliases.
 */
public class ClusterUtils
{
  private static ClusterUtils s_instance;

  public static synchronized ClusterUtils getInstance()
  {
    // The method is synchronized, so concurrent first calls create only one instance.
    if (s_instance == null)
      s_instance = new ClusterUtils();
    return s_instance;
  }

  /**
   * Whether the path is on storage all the nodes share.
   */
  public static boolean isShared(String path, String[] nodeNames)
  {
    // nodeNames is not consulted; the answer depends on the path alone.
    return Cluster.isShared(path);
  }

  public boolean isCSSPresent()
  {
    return Cluster.isCSSPresent();
  }

  public boolean isCSSRunning()
  {
    return Cluster.isCSSRunning();
  }

  public String getCSSVersion()
  {
    return Cluster.getCSSVersion();
  }

  /**
   * The cluster alias (VIP name) of the database, or null.
   */
  public String getDBClusterAlias(String dbUniqueName)
  {
    return Cluster.getDBClusterAlias(dbUniqueName);
  }
}
