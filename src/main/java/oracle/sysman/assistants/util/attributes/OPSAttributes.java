/*
 * Holds a cluster's node names, the local node and its ClusterDatabaseUtils, exactly as passed in.
 * getRemoteNodeNames derives the other nodes from the stored list on each call. The
 * node-list-changed flag starts false and changes only through its setter.
 */
package oracle.sysman.assistants.util.attributes;

import java.util.Vector;

import oracle.sysman.assistants.util.ClusterDatabaseUtils;

/**
 * The cluster attributes of a configuration: its nodes, the local node and the cluster
 * database utilities, and whether the node list changed since ASM was last initialized.
 */
public class OPSAttributes
{
  private String[] m_nodeNames;
  private String m_localNodeName;
  private ClusterDatabaseUtils m_clustdbUtils;
  private boolean m_nodeListChanged = false;

  public OPSAttributes(String[] nodeNames, String localNodeName, ClusterDatabaseUtils clustdbUtils)
  {
    m_nodeNames = nodeNames;
    m_localNodeName = localNodeName;
    m_clustdbUtils = clustdbUtils;
  }

  public String[] getNodeNames()
  {
    // Returns the stored array itself, so changes a caller makes to it show in later
    // getRemoteNodeNames results.
    return m_nodeNames;
  }

  public String getLocalNodeName()
  {
    return m_localNodeName;
  }

  /**
   * The nodes other than the local one, in node list order.
   */
  public String[] getRemoteNodeNames()
  {
    Vector remote = new Vector();
    for (int i = 0; i < m_nodeNames.length; i++)
    {
      // Names are compared ignoring case, so a local name of "NODE1" drops "node1". A local name
      // that is missing from the list, or null, leaves every node in the result.
      if (!m_nodeNames[i].equalsIgnoreCase(m_localNodeName))
        remote.addElement(m_nodeNames[i]);
    }
    String[] names = new String[remote.size()];
    remote.copyInto(names);
    return names;
  }

  public ClusterDatabaseUtils getClustdbUtils()
  {
    return m_clustdbUtils;
  }

  public boolean isNodeListChanged()
  {
    return m_nodeListChanged;
  }

  public void setNodeListChanged(boolean changed)
  {
    m_nodeListChanged = changed;
  }
}
