/*
 * Stand-in for the installer's inventory of homes and their components.
 */
package oracle.sysman.oii.oiii;

import java.util.Vector;

public class OiiiInstallInventory
{
  public OiiiOracleHomeInfo getHomeWithLocation(String home)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public Vector getCompInvEntries(String component, int homeIndex)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
