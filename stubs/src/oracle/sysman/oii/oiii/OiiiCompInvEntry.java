/*
 * Stand-in for the installer's entry of one component in a home, with its version.
 */
package oracle.sysman.oii.oiii;

public class OiiiCompInvEntry
{
  private final String m_version;

  public OiiiCompInvEntry(String version)
  {
    m_version = version;
  }

  public Object getVersion()
  {
    return m_version;
  }
}
