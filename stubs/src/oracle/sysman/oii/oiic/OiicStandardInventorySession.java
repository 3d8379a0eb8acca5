/*
 * Stand-in for the installer's inventory session: reads the homes of the cluster registry file.
 */
package oracle.sysman.oii.oiic;

public class OiicStandardInventorySession
{
  public OiicStandardInventorySession(String client, String version)
  {
  }

  public void initSession(int mode)
  {
  }

  public OiicInstallAreaControl getInstallAreaControl()
  {
    return new OiicInstallAreaControl();
  }
}
