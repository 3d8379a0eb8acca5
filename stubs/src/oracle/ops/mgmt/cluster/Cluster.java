/*
 * Stand-in for the cluster registry's view of the cluster: reads the registry file of the
 * stand-in state folder.
 */
package oracle.ops.mgmt.cluster;

public class Cluster
{
  public static String getLocalNode() throws ClusterException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
