/*
 * Stand-in for the cluster registry's ASM queries: the ASM instances of a node and their
 * home, read from the registry file of the stand-in state folder.
 */
package oracle.ops.mgmt.asm;

import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Version;
import standin.StandIn;

public class ASM
{
  public static String[] getInstances(String node, Version version) throws ASMConfigurationException
  {
    Properties props = StandIn.registry();
    if (!StandIn.list(props, "nodes").contains(node))
      throw new ASMConfigurationException("PRKS-1001: node " + node + " is not in the cluster");
    List<String> instances = StandIn.list(props, "asm." + node);
    return instances.toArray(new String[instances.size()]);
  }

  public static String getOracleHome(String instance, String node, Version version)
      throws ASMConfigurationException, ASMInstanceException
  {
    String[] instances = getInstances(node, version);
    String home = StandIn.registry().getProperty("asm." + instance + ".home");
    if (!java.util.Arrays.asList(instances).contains(instance) || home == null)
      throw new ASMInstanceException("PRKS-1002: ASM instance " + instance + " is not configured on node " + node);
    return home;
  }
}
