/*
 * Lists the ASM instances of a cluster by asking ASM for the instances on each of the host's
 * cluster nodes. It falls back to the single-instance answer of ASMInstance when the cluster can't
 * be asked.
 */
package oracle.sysman.assistants.util.asm;

import java.util.Vector;

import oracle.ops.mgmt.asm.ASM;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.step.StepContext;

/**
 * The ASM instance of a cluster: its instances are those the cluster has on its nodes.
 */
public class ASMInstanceRAC extends ASMInstance
{
  protected ASMInstanceRAC(StepContext context)
  {
    super(context);
  }

  /**
   * The ASM instances of the cluster's nodes, in node order; this node's SID when the
   * cluster can't be asked.
   */
  public String[] getInstanceNames()
  {
    Vector names = new Vector();
    String[] nodes = m_host.getCommonAttributes().getOPSAttributes().getNodeNames();
    try
    {
      for (int i = 0; i < nodes.length; i++)
      {
        // Instances are added node by node in the order the cluster gives; no duplicates are
        // removed.
        String[] instances = ASM.getInstances(nodes[i], new Version());
        for (int j = 0; j < instances.length; j++)
          names.addElement(instances[j]);
      }
    }
    catch (Exception e)
    {
      Trace.out(e);
      // A failure on any node throws away the names already collected and uses the parent's
      // answer.
      return super.getInstanceNames();
    }
    String[] result = new String[names.size()];
    names.copyInto(result);
    return result;
  }
}
