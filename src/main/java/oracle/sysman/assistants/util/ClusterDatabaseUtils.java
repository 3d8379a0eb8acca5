/*
 * Manages one cluster database registration held in m_database. create stores it only after
 * Database.create succeeds, and addInstance, setEnableDisable and delete throw if that has not
 * happened. Two host helpers stand apart from the registration. getLocalNodeName returns the
 * cluster's local node name, or the host name when the cluster can't give one. getIPNetmask finds
 * the local interface that carries an address and builds its dotted netmask from the prefix
 * length.
 */
package oracle.sysman.assistants.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.database.Database;
import oracle.ops.mgmt.database.DatabaseException;
import oracle.ops.mgmt.nodeapps.VIPAddress;
import oracle.ops.mgmt.nodeapps.VirtualIPException;
import oracle.ops.mgmt.trace.Trace;

/**
 * The cluster registration of one database: created, given instances, enabled or disabled,
 * deleted.
 */
public class ClusterDatabaseUtils
{
  /**
   * Null until create succeeds; every other database operation goes through it.
   */
  private Database m_database;

  /**
   * The cluster's local node, else this machine's host name.
   */
  public String getLocalNodeName()
  {
    try
    {
      return Cluster.getLocalNode();
    }
    catch (ClusterException e)
    {
      Trace.out(e.getMessage());
      // This fallback can itself be null when the host name lookup fails.
      return NetworkUtils.localHostName();
    }
  }

  /**
   * The netmask of this machine's interface that carries the address, dotted like
   * 255.255.255.0.
   */
  public String getIPNetmask(String address) throws VirtualIPException
  {
    try
    {
      // getByName also resolves host names. A failed lookup is an UnknownHostException, which is
      // an IOException, so it ends up as a VirtualIPException.
      InetAddress addr = InetAddress.getByName(address);
      Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements())
      {
        NetworkInterface nif = (NetworkInterface) interfaces.nextElement();
        for (InterfaceAddress ifAddr : nif.getInterfaceAddresses())
        {
          // Only an exact address match counts. The first interface that holds the address gives
          // the answer.
          if (!ifAddr.getAddress().equals(addr))
            continue;
          Trace.out(address + " is on interface " + nif.getName());
          int prefix = ifAddr.getNetworkPrefixLength();
          StringBuffer mask = new StringBuffer();
          // The loop builds one dotted group per address byte and consumes 8 prefix bits per
          // group. For prefix 20 on IPv4 the groups get 8, 8, 4 and 0 bits, which gives
          // 255.255.240.0. A 16-byte IPv6 address gives 16 groups.
          for (int i = 0; i < addr.getAddress().length; i++, prefix -= 8)
          {
            // bits is clamped to 0..8. (0xff00 >> bits) & 0xff keeps the top bits of one byte:
            // bits 4 gives 0x0ff0 & 0xff = 0xf0 = 240, and bits 0 gives 0.
            int bits = Math.max(0, Math.min(8, prefix));
            mask.append(i > 0 ? "." : "").append((0xff00 >> bits) & 0xff);
          }
          return mask.toString();
        }
      }
    }
    catch (IOException e)
    {
      throw new VirtualIPException(e.getMessage());
    }
    // Reached only when no interface holds the address.
    throw new VirtualIPException("No network interface carries " + address);
  }

  public void create(String dbName, String oracleHome, String spfile, VIPAddress vip)
      throws DatabaseException, ConfigurationException
  {
    // Kept only once created, so a failed create leaves nothing of its own to delete
    Database database = new Database(dbName, new Version());
    database.create(oracleHome, spfile, vip);
    m_database = database;
  }

  /**
   * Adds instNames[i] on nodeNames[i].
   */
  public void addInstance(String[] instNames, String[] nodeNames) throws DatabaseException, ConfigurationException
  {
    // The two arrays are paired by index, so nodeNames must be at least as long as instNames.
    // Instances added before a failure stay added.
    for (int i = 0; i < instNames.length; i++)
    {
      Trace.out("Adding instance " + instNames[i] + " on node " + nodeNames[i]);
      database().addInstance(instNames[i], nodeNames[i]);
    }
  }

  public void setEnableDisable(boolean enable) throws DatabaseException, ConfigurationException
  {
    database().setEnabled(enable);
  }

  public void delete() throws ConfigurationException
  {
    // When nothing was created this throws ConfigurationException, the only type its signature
    // allows. m_database is not cleared after delete, so later calls still reach the deleted
    // registration.
    if (m_database == null)
      throw new ConfigurationException("No cluster database was created");
    m_database.delete();
  }

  /**
   * Shared guard for the methods that are declared to throw DatabaseException.
   */
  private Database database() throws DatabaseException
  {
    if (m_database == null)
      throw new DatabaseException("No cluster database was created");
    return m_database;
  }
}
