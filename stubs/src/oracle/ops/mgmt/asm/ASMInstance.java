/*
 * Stand-in for the cluster registry's ASM instance resource: creates and starts it in the
 * registry file of the stand-in state folder; starting it starts the stand-in instance of its SID.
 */
package oracle.ops.mgmt.asm;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.Credentials;
import standin.Instance;
import standin.StandIn;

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

  /**
   * Adds the instance to its node's ASM instances with its home, node and spfile.
   */
  public void create(String spfile, ASMInstanceMode mode, boolean enable, Object options)
      throws ASMInstanceExistException, ASMInstanceException
  {
    Properties props = StandIn.registry();
    List<String> instances = StandIn.list(props, "asm." + m_node);
    if (instances.contains(m_name))
      throw new ASMInstanceExistException("ASM instance " + m_name + " exists on node " + m_node);
    instances.add(m_name);
    props.setProperty("asm." + m_node, String.join(",", instances));
    props.setProperty("asm." + m_name + ".home", m_home);
    props.setProperty("asm." + m_name + ".node", m_node);
    if (spfile != null)
      props.setProperty("asm." + m_name + ".spfile", spfile);
    StandIn.saveRegistry(props);
  }

  /**
   * Starts the instance and marks it running; an instance that is up already is running.
   */
  public void start(ASMInstanceMode mode, Credentials credentials, Object options)
      throws ASMInstanceRunningException, ASMInstanceException
  {
    Properties props = StandIn.registry();
    if (!StandIn.list(props, "asm." + m_node).contains(m_name))
      throw new ASMInstanceException("ASM instance " + m_name + " does not exist on node " + m_node);
    if (Boolean.parseBoolean(props.getProperty("asm." + m_name + ".running")))
      throw new ASMInstanceRunningException("ASM instance " + m_name + " is running on node " + m_node);
    try
    {
      Instance.open(m_name).startup("");
    }
    catch (SQLException e)
    {
      throw new ASMInstanceRunningException(e.getMessage());
    }
    props.setProperty("asm." + m_name + ".running", "true");
    StandIn.saveRegistry(props);
  }
}
