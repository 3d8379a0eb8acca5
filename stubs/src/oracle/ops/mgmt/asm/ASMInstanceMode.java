/*
 * Stand-in for the cluster registry's ASM instance mode (cluster or single instance).
 */
package oracle.ops.mgmt.asm;

public class ASMInstanceMode
{
  private final boolean m_cluster;

  public ASMInstanceMode(boolean cluster)
  {
    m_cluster = cluster;
  }

  public boolean isCluster()
  {
    return m_cluster;
  }
}
