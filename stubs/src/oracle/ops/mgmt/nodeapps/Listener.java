/*
 * Stand-in for the cluster registry's listener resource of a node.
 */
package oracle.ops.mgmt.nodeapps;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ListenerException;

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
    throw new UnsupportedOperationException("not yet");
  }

  public String getOracleHome() throws ListenerException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean isRunning() throws ListenerException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean exists() throws ListenerException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
