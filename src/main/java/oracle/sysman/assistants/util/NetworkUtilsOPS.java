/*
 * Applies NetworkUtils across cluster nodes. onNode reads the home's own listener.ora when the
 * home is shared, otherwise each node's copy through Cluster.getNodeFile. Listeners are named
 * <prefix>_<NODE>, and the local node's listeners are recognised by that suffix. validateListeners
 * returns a per-node mask; createListeners and createDefaultListeners act only where it is false,
 * writing the entry and the cluster Listener resource. setClustDbUtils must be called before
 * getListeners or getLocalListenerProperties, because localPrefix uses it.
 */
package oracle.sysman.assistants.util;

import java.util.Vector;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.database.ListenerException;
import oracle.ops.mgmt.nodeapps.Listener;
import oracle.ops.mgmt.trace.Trace;

/**
 * The listeners of a home on a set of cluster nodes: each node's listener.ora, and the
 * cluster's listener resources. The listener of a prefix on a node is named
 * <prefix>_<NODE>; a shared home has one listener.ora for all the nodes.
 */
public class NetworkUtilsOPS
{
  private static final String DEFAULT_PREFIX = "LISTENER";

  private String m_oracleHome;
  private boolean m_shared;
  /**
   * Set only by setClustDbUtils and null until then. localPrefix dereferences it.
   */
  private ClusterDatabaseUtils m_clustDbUtils;
  /**
   * Reads this home's own listener.ora, which stands for the local node's configuration.
   */
  private NetworkUtils m_localNetUtils;

  /**
   * nodeNames is not kept; every method takes its own list of nodes. A null home throws from
   * NetworkUtils.
   */
  public NetworkUtilsOPS(String[] nodeNames, String oracleHome, boolean shared) throws NetAPIException
  {
    m_oracleHome = oracleHome;
    m_shared = shared;
    m_localNetUtils = new NetworkUtils(oracleHome);
  }

  public void setClustDbUtils(ClusterDatabaseUtils clustDbUtils)
  {
    m_clustDbUtils = clustDbUtils;
  }

  public String getOracleHome()
  {
    return m_oracleHome;
  }

  /**
   * The home's network configuration on the node: its copy there, or itself when shared.
   */
  private static NetworkUtils onNode(String node, String oracleHome, boolean shared) throws NetAPIException
  {
    return new NetworkUtils(shared ? oracleHome : Cluster.getNodeFile(node, oracleHome).getPath());
  }

  private static String nameOnNode(String prefix, String node)
  {
    // Only the node is upper-cased; the prefix stays as given. ("listener", "node1") gives
    // "listener_NODE1". Every comparison of these names ignores case.
    return prefix + "_" + node.toUpperCase();
  }

  /**
   * The prefix of a listener named for the local node, else null.
   */
  private String localPrefix(String listener)
  {
    String suffix = "_" + m_clustDbUtils.getLocalNodeName();
    // The suffix match ignores case, and the name must be longer than the suffix, so the prefix is
    // never empty. On local node rac1, "LISTENER_RAC1" gives "LISTENER", while "_RAC1" gives null.
    if (listener.length() > suffix.length() && listener.toUpperCase().endsWith(suffix.toUpperCase()))
      return listener.substring(0, listener.length() - suffix.length());
    return null;
  }

  /**
   * The local node's listeners, by their name prefix.
   */
  public String[] getListeners() throws NetAPIException
  {
    // Listeners come only from the local home's listener.ora. Names that don't end in _<local
    // node> are dropped.
    String[] names = m_localNetUtils.getListeners();
    Vector prefixes = new Vector();
    for (int i = 0; i < names.length; i++)
    {
      if (localPrefix(names[i]) != null)
        prefixes.addElement(localPrefix(names[i]));
    }
    String[] listeners = new String[prefixes.size()];
    prefixes.copyInto(listeners);
    return listeners;
  }

  /**
   * For each node, whether a listener of the home named for that node (with the given
   * prefix, when one is given) listens on the port there, and runs if asked.
   */
  public boolean[] validateListeners(String listener, String[] nodeNames, String port, boolean checkRunning)
      throws NetAPIException
  {
    boolean[] configured = new boolean[nodeNames.length];
    for (int i = 0; i < nodeNames.length; i++)
    {
      // With a shared home every node reads the same file, but each node still matches only the
      // listener named for it.
      NetworkUtils netUtils = onNode(nodeNames[i], m_oracleHome, m_shared);
      String[] names = netUtils.getListeners();
      for (int j = 0; j < names.length && !configured[i]; j++)
      {
        String name = names[j].toUpperCase();
        // Without a prefix, any listener ending in _<NODE> qualifies. With one, only
        // <prefix>_<NODE> does.
        boolean named = (listener == null) ? name.endsWith("_" + nodeNames[i].toUpperCase())
                                           : name.equalsIgnoreCase(nameOnNode(listener, nodeNames[i]));
        // The port is compared as text with the listener's first PORT, so port must not be null.
        // The loop stops at the first listener that passes.
        configured[i] = named && port.equals(netUtils.getPortNum(new String[] {names[j]}))
                        && (!checkRunning || isRunning(names[j], nodeNames[i]));
      }
      Trace.out("listener on port " + port + " on node " + nodeNames[i] + ": " + configured[i]);
    }
    return configured;
  }

  private static boolean isRunning(String listener, String node)
  {
    try
    {
      // Any ListenerException from the status check counts as not running, and its message is
      // traced.
      return new Listener(listener, node, null).isRunning();
    }
    catch (ListenerException e)
    {
      Trace.out(e.getErrorMessage());
      return false;
    }
  }

  /**
   * Creates <prefix>_<node> on the port on each node the mask does not mark configured: its
   * entry in the node's listener.ora, unless there is one, and its cluster resource.
   */
  public boolean createListeners(String[] nodeNames, boolean[] configured, String port, String prefix)
      throws NetAPIException
  {
    for (int i = 0; i < nodeNames.length; i++)
    {
      // configured must be at least as long as nodeNames; nodes marked true are left alone. The
      // method returns true on every path that doesn't throw.
      if (configured[i])
        continue;
      String name = nameOnNode(prefix, nodeNames[i]);
      Trace.out("creating listener " + name + " on port " + port + " on node " + nodeNames[i]);
      NetworkUtils netUtils = onNode(nodeNames[i], m_oracleHome, m_shared);
      // An existing entry of that name is kept, even one on another port. The entry is written
      // before the resource is created, so a ListenerException leaves it in place and stops the
      // loop for the remaining nodes.
      if (NetworkUtils.find(netUtils.getEntries(NetworkUtils.LISTENER_ORA), name) == null)
        netUtils.putEntry(NetworkUtils.LISTENER_ORA, name,
                          "(DESCRIPTION_LIST =\n    (DESCRIPTION =\n      (ADDRESS = (PROTOCOL = TCP)(HOST = "
                          + nodeNames[i] + ")(PORT = " + port + "))\n    )\n  )");
      try
      {
        new Listener(name, nodeNames[i], null).create(m_oracleHome);
      }
      catch (ListenerException e)
      {
        throw new NetAPIException(e.getErrorMessage());
      }
    }
    return true;
  }

  /**
   * Creates LISTENER_<node> on port 1521 on each node the mask does not mark configured.
   */
  public boolean createDefaultListeners(String[] nodeNames, boolean[] configured) throws NetAPIException
  {
    // This gives each unconfigured node a listener named LISTENER_<NODE>.
    return createListeners(nodeNames, configured, NetworkUtils.DEFAULT_PORT, DEFAULT_PREFIX);
  }

  public void startListeners(String[] nodeNames, String prefix)
  {
    startListeners(nodeNames, prefix, false);
  }

  /**
   * Starts the prefix's listener on each node (the default listeners when the prefix is
   * null); restart stops a running one first. A listener that can't be started is traced.
   */
  public void startListeners(String[] nodeNames, String prefix, boolean restart)
  {
    for (int i = 0; i < nodeNames.length; i++)
    {
      // restart stops only a listener reported as running. An error on one node is traced, and the
      // loop moves on to the next node.
      Listener listener = new Listener(nameOnNode(prefix == null ? DEFAULT_PREFIX : prefix, nodeNames[i]),
                                       nodeNames[i], null);
      try
      {
        if (restart && listener.isRunning())
          listener.stop();
        listener.start();
      }
      catch (ListenerException e)
      {
        Trace.out(e.getErrorMessage());
      }
    }
  }

  /**
   * Copies the prefix's listener entries of each node (<prefix>_<NODE> and the entries
   * named *_<prefix>_<NODE>) into the given home.
   */
  public void copyListeners(String toOracleHome, boolean toShared, String prefix, String[] nodeNames)
  {
    for (int i = 0; i < nodeNames.length; i++)
    {
      // Matches <prefix>_<NODE> itself and every entry ending in _<prefix>_<NODE>. For prefix
      // LISTENER on node1 that is LISTENER_NODE1 and SID_LIST_LISTENER_NODE1. Each copy keeps its
      // name and value and replaces a same-named entry in the target.
      String name = nameOnNode(prefix, nodeNames[i]).toUpperCase();
      try
      {
        NetworkUtils to = onNode(nodeNames[i], toOracleHome, toShared);
        Vector entries = onNode(nodeNames[i], m_oracleHome, m_shared).getEntries(NetworkUtils.LISTENER_ORA);
        for (int j = 0; j < entries.size(); j++)
        {
          NetworkUtils.Entry entry = (NetworkUtils.Entry)entries.elementAt(j);
          String entryName = entry.name.toUpperCase();
          if (entryName.equals(name) || entryName.endsWith("_" + name))
            to.putEntry(NetworkUtils.LISTENER_ORA, entry.name, entry.value);
        }
      }
      catch (NetAPIException e)
      {
        // A node whose files can't be read or written is traced and skipped; the other nodes are
        // still copied.
        Trace.out(e);
      }
    }
  }

  /**
   * Port, name prefix and home of the named local listener; nulls when it has no port.
   */
  public String[] getLocalListenerProperties(String listener)
  {
    // Index 0 is the port, 1 the prefix, and 2 the home. All three stay null when there is no port
    // or listener.ora can't be read. The prefix is also null when the listener isn't named for the
    // local node.
    String[] props = new String[3];
    try
    {
      props[0] = m_localNetUtils.getPortNum(new String[] {listener});
    }
    catch (NetAPIException e)
    {
      Trace.out(e);
    }
    if (props[0] != null)
    {
      props[1] = localPrefix(listener);
      props[2] = m_oracleHome;
    }
    return props;
  }

  /**
   * Port, name prefix and home of the first local listener.
   */
  public String[] getLocalListenerProperties()
  {
    try
    {
      String[] prefixes = getListeners();
      if (prefixes.length > 0)
        return getLocalListenerProperties(prefixes[0] + "_" + m_clustDbUtils.getLocalNodeName());
    }
    catch (NetAPIException e)
    {
      Trace.out(e);
    }
    return new String[3];
  }
}
