/*
 * Stand-in for the cluster registry's error for a virtual IP address.
 */
package oracle.ops.mgmt.nodeapps;

public class VirtualIPException extends Exception
{
  public VirtualIPException(String msg)
  {
    super(msg);
  }
}
