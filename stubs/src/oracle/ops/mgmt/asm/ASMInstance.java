/*
 * Stand-in for the cluster registry's ASM instance resource: creates and starts it in the
 * registry file of the stand-in state folder.
 */
package oracle.ops.mgmt.asm;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.Credentials;

public class ASMInstance
{
  private final String m_name;
  private final String m_node;
  private final String m_home;

  public ASMInstance(String name, String node, String home, Version version)
  {
    m_name = name;
    m_node = node;
    m_home = home;
  }

  public void create(String spfile, ASMInstanceMode mode, boolean enable, Object options)
      throws ASMInstanceExistException, ASMInstanceException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void start(ASMInstanceMode mode, Credentials credentials, Object options)
      throws ASMInstanceRunningException, ASMInstanceException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
