/*
 * Stand-in for the installer's install area: hands on its inventory.
 */
package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiii.OiiiInstallInventory;

public class OiicInstallAreaControl
{
  public OiiiInstallInventory getInstallInventory()
  {
    return new OiiiInstallInventory();
  }
}
