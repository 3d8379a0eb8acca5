/*
 * Stand-in for the cluster registry's virtual IP address: name, address, netmask and interface.
 */
package oracle.ops.mgmt.nodeapps;

public class VIPAddress
{
  private final String m_name;
  private final String m_ip;
  private final String m_netmask;
  private final String m_interfaces;

  public VIPAddress(String name, String ip, String netmask, String interfaces)
  {
    m_name = name;
    m_ip = ip;
    m_netmask = netmask;
    m_interfaces = interfaces;
  }

  public String toString()
  {
    return m_name + "/" + m_ip + "/" + m_netmask + (m_interfaces == null ? "" : "/" + m_interfaces);
  }
}
