/*
 * Stand-in for the installer's entry of one home in the inventory.
 */
package oracle.sysman.oii.oiii;

public class OiiiOracleHomeInfo
{
  private final int m_index;

  public OiiiOracleHomeInfo(int index)
  {
    m_index = index;
  }

  public int getIndex()
  {
    return m_index;
  }
}
