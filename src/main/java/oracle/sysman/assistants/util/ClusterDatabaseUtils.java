package oracle.sysman.assistants.util;

import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.database.DatabaseException;
import oracle.ops.mgmt.nodeapps.VIPAddress;
import oracle.ops.mgmt.nodeapps.VirtualIPException;

/**
 * The cluster registration of one database: created, given instances, enabled or disabled,
 * deleted.
 */
public class ClusterDatabaseUtils
{
  public String getLocalNodeName()
  {
    try
    {
      return oracle.ops.mgmt.cluster.Cluster.getLocalNode();
    }
    catch (oracle.ops.mgmt.cluster.ClusterException e)
    {
      oracle.ops.mgmt.trace.Trace.out(e.getMessage());
      return NetworkUtils.localHostName();
    }
  }

  /**
   * The netmask of this machine's interface that carries the address.
   */
  public String getIPNetmask(String address) throws VirtualIPException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void create(String dbName, String oracleHome, String spfile, VIPAddress vip)
      throws DatabaseException, ConfigurationException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void addInstance(String[] instNames, String[] nodeNames) throws DatabaseException, ConfigurationException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setEnableDisable(boolean enable) throws DatabaseException, ConfigurationException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void delete() throws ConfigurationException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
