/*
 * Stand-in for the installer's inventory of homes and their components: the homes are the
 * registry's inventory.<home> keys (in sorted order, which gives each home its index), each
 * with the version of its oracle.rdbms component.
 */
package oracle.sysman.oii.oiii;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import standin.StandIn;

public class OiiiInstallInventory
{
  private static final String PREFIX = "inventory.";
  private final Properties m_props = StandIn.registry();

  private List<String> homes()
  {
    List<String> homes = new ArrayList<String>();
    for (String key : m_props.stringPropertyNames())
    {
      if (key.startsWith(PREFIX))
        homes.add(key.substring(PREFIX.length()));
    }
    Collections.sort(homes);
    return homes;
  }

  /**
   * The home at that location, or null when the inventory has none there.
   */
  public OiiiOracleHomeInfo getHomeWithLocation(String home)
  {
    int index = homes().indexOf(home);
    return (index < 0) ? null : new OiiiOracleHomeInfo(index);
  }

  /**
   * The entries of the component in the home: oracle.rdbms has one, with the home's version.
   */
  public Vector getCompInvEntries(String component, int homeIndex)
  {
    Vector entries = new Vector();
    if (component.equals("oracle.rdbms"))
      entries.addElement(new OiiiCompInvEntry(m_props.getProperty(PREFIX + homes().get(homeIndex))));
    return entries;
  }
}
