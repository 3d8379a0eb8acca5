/*
 * Stand-in for the cluster registry's listener resource of a node. It reads and writes the
 * registry file of the stand-in state folder (listeners.<node>, listener.<node>.<name>.home
 * and .running) and logs each change to the command log.
 */
package oracle.ops.mgmt.nodeapps;

import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ListenerException;
import standin.StandIn;

public class Listener
{
  private final String m_name;
  private final String m_node;

  public Listener(String name, String node, Version version)
  {
    m_name = name;
    m_node = node;
  }

  public static String[] getListenerNames(String node) throws ListenerException
  {
    return StandIn.list(StandIn.registry(), "listeners." + node).toArray(new String[0]);
  }

  private String key(String what)
  {
    return "listener." + m_node + "." + m_name + "." + what;
  }

  /**
   * The registry, once the listener is known to exist in it.
   */
  private Properties existing() throws ListenerException
  {
    Properties props = StandIn.registry();
    if (!StandIn.list(props, "listeners." + m_node).contains(m_name))
      throw new ListenerException("The listener " + m_name + " does not exist on node " + m_node);
    return props;
  }

  public String getOracleHome() throws ListenerException
  {
    return existing().getProperty(key("home"));
  }

  public boolean isRunning() throws ListenerException
  {
    return Boolean.parseBoolean(existing().getProperty(key("running")));
  }

  public boolean exists() throws ListenerException
  {
    return StandIn.list(StandIn.registry(), "listeners." + m_node).contains(m_name);
  }

  /**
   * Adds the listener of the home to the node's resources.
   */
  public void create(String oracleHome) throws ListenerException
  {
    Properties props = StandIn.registry();
    List<String> names = StandIn.list(props, "listeners." + m_node);
    if (names.contains(m_name))
      throw new ListenerException("The listener " + m_name + " already exists on node " + m_node);
    names.add(m_name);
    props.setProperty("listeners." + m_node, String.join(",", names));
    props.setProperty(key("home"), oracleHome);
    props.setProperty(key("running"), "false");
    StandIn.saveRegistry(props);
    StandIn.logCommand("listener create " + m_name + " " + m_node + " " + oracleHome);
  }

  public void start() throws ListenerException
  {
    Properties props = existing();
    if (Boolean.parseBoolean(props.getProperty(key("running"))))
      throw new ListenerException("The listener " + m_name + " is already running on node " + m_node);
    setRunning(props, true);
  }

  public void stop() throws ListenerException
  {
    Properties props = existing();
    if (!Boolean.parseBoolean(props.getProperty(key("running"))))
      throw new ListenerException("The listener " + m_name + " is not running on node " + m_node);
    setRunning(props, false);
  }

  private void setRunning(Properties props, boolean running)
  {
    props.setProperty(key("running"), String.valueOf(running));
    StandIn.saveRegistry(props);
    StandIn.logCommand("listener " + (running ? "start " : "stop ") + m_name + " " + m_node);
  }
}
