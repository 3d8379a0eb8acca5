/*
 * Stand-in for the cluster registry's error when the cluster can't be asked.
 */
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception
{
  public ClusterException(String msg)
  {
    super(msg);
  }
}
