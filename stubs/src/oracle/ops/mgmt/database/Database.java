/*
 * Stand-in for the cluster registry's database resource: registers a cluster database with
 * its home, spfile and VIP, its instances on their nodes and its enabled state, in the
 * registry file of the stand-in state folder, and removes it again.
 */
package oracle.ops.mgmt.database;

import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.nodeapps.VIPAddress;
import standin.StandIn;

public class Database
{
  private final String m_name;
  private final String m_key;

  public Database(String name, Version version)
  {
    m_name = name;
    m_key = "database." + name + ".";
  }

  public void create(String home, String spfile, VIPAddress vip) throws DatabaseException
  {
    Properties props = StandIn.registry();
    if (props.getProperty(m_key + "home") != null)
      throw new DatabaseException("Database " + m_name + " exists");
    props.setProperty(m_key + "home", home);
    if (spfile != null)
      props.setProperty(m_key + "spfile", spfile);
    if (vip != null)
      props.setProperty(m_key + "vip", vip.toString());
    StandIn.saveRegistry(props);
  }

  private Properties created() throws DatabaseException
  {
    Properties props = StandIn.registry();
    if (props.getProperty(m_key + "home") == null)
      throw new DatabaseException("Database " + m_name + " does not exist");
    return props;
  }

  public void addInstance(String instance, String node) throws DatabaseException, ConfigurationException
  {
    Properties props = created();
    if (!StandIn.list(props, "nodes").contains(node))
      throw new ConfigurationException("Node " + node + " is not in the cluster");
    List<String> instances = StandIn.list(props, m_key + "instances");
    if (instances.contains(instance))
      throw new DatabaseException("Instance " + instance + " of database " + m_name + " exists");
    List<String> nodes = StandIn.list(props, m_key + "nodes");
    instances.add(instance);
    nodes.add(node);
    props.setProperty(m_key + "instances", String.join(",", instances));
    props.setProperty(m_key + "nodes", String.join(",", nodes));
    StandIn.saveRegistry(props);
  }

  public void setEnabled(boolean enabled) throws DatabaseException
  {
    Properties props = created();
    props.setProperty(m_key + "enabled", String.valueOf(enabled));
    StandIn.saveRegistry(props);
  }

  public void delete() throws ConfigurationException
  {
    Properties props = StandIn.registry();
    if (props.getProperty(m_key + "home") == null)
      throw new ConfigurationException("Database " + m_name + " does not exist");
    props.keySet().removeIf(key -> ((String) key).startsWith(m_key));
    StandIn.saveRegistry(props);
  }
}
