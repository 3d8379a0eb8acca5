/*
 * Stand-in for the cluster registry's ASM queries: the ASM instances of a node and their home.
 */
package oracle.ops.mgmt.asm;

import oracle.ops.mgmt.cluster.Version;

public class ASM
{
  public static String[] getInstances(String node, Version version) throws ASMConfigurationException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public static String getOracleHome(String instance, String node, Version version)
      throws ASMConfigurationException, ASMInstanceException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
