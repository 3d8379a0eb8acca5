/*
 * Stand-in for the cluster registry's view of the cluster: the local node, the CSS daemon,
 * the storage the nodes share, the cluster alias of a database, and where a path of a node
 * lives. It reads the registry file of the stand-in state folder.
 */
package oracle.ops.mgmt.cluster;

import java.io.File;

import standin.StandIn;

public class Cluster
{
  public static String getLocalNode() throws ClusterException
  {
    String node = StandIn.registry().getProperty("local.node");
    if (node == null)
      throw new ClusterException("PRKC-1002: the local node is not part of a cluster");
    return node;
  }

  /**
   * Whether the path is under a path that all nodes share.
   */
  public static boolean isShared(String path)
  {
    return path != null && StandIn.isShared(path);
  }

  public static boolean isCSSPresent()
  {
    return Boolean.parseBoolean(StandIn.registry().getProperty("css.present"));
  }

  public static boolean isCSSRunning()
  {
    return Boolean.parseBoolean(StandIn.registry().getProperty("css.running"));
  }

  public static String getCSSVersion()
  {
    return StandIn.registry().getProperty("css.version");
  }

  public static String getDBClusterAlias(String dbUniqueName)
  {
    return StandIn.registry().getProperty("db." + dbUniqueName + ".alias");
  }

  /**
   * Where the path of that node lives on this machine.
   */
  public static File getNodeFile(String node, String path)
  {
    return StandIn.nodeFile(node, path);
  }
}
