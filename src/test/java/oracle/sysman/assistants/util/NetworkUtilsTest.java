/*
 * Exercises NetworkUtils over one home whose listener.ora holds a comment, LISTENER_NODE1 on port
 * 1526 and a TRACE_LEVEL parameter. Tests read listener names and ports and resolve a
 * LOCAL_LISTENER value. They also add SIDs and check which services a listener serves, taken from
 * the registry.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import oracle.net.config.ServiceAliasException;
import org.junit.Before;
import org.junit.Test;
import standin.StandIn;

public class NetworkUtilsTest
{
  private String home;
  private NetworkUtils net;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    home = StandInFixture.newHome("home");
    File admin = new File(home, "network/admin");
    admin.mkdirs();
    // The TRACE_LEVEL_LISTENER_NODE1 line is a parameter, and getListeners does not report it as a
    // listener.
    Files.writeString(new File(admin, "listener.ora").toPath(),
        "# listeners\nLISTENER_NODE1 =\n  (DESCRIPTION_LIST =\n    (DESCRIPTION =\n"
        + "      (ADDRESS = (PROTOCOL = TCP)(HOST = node1)(PORT = 1526))))\n"
        + "TRACE_LEVEL_LISTENER_NODE1 = OFF\n");
    net = new NetworkUtils(home);
  }

  @Test
  public void readsListenersAndPorts() throws Exception
  {
    assertArrayEquals(new String[] {"LISTENER_NODE1"}, net.getListeners());
    // Names match ignoring case, and a known name anywhere in the array gives the port. A list of
    // unknown names gives null.
    assertEquals("1526", net.getPortNum(new String[] {"OTHER", "listener_node1"}));
    assertTrue(net.needLocalListener(new String[] {"LISTENER_node1"}));
    assertNull(net.getPortNum(new String[] {"OTHER"}));
  }

  @Test
  public void localListenerPortFromAddressAndAlias() throws Exception
  {
    // A full ADDRESS value yields its PORT directly, with no lookup.
    assertEquals("1530", net.getPortFromLocalListenerParam("(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1530))"));
    net.addLocalListenerEntry(new String[] {"LISTENER_node1"}, "LISTENER_ASM");
    // After addLocalListenerEntry, the alias LISTENER_ASM resolves to the listener's port 1526. An
    // unknown alias throws ServiceAliasException.
    assertEquals("1526", net.getPortFromLocalListenerParam("LISTENER_ASM"));
    try
    {
      net.getPortFromLocalListenerParam("NO_SUCH_ALIAS");
      fail();
    }
    catch (ServiceAliasException e)
    {
    }
  }

  @Test
  public void addsSidOnceAndChecksStatus() throws Exception
  {
    // Adding +ASM1 twice leaves one SID_DESC for it, so with orcl1 the SID_LIST holds two.
    net.addSidToListener("LISTENER_node1", "+ASM", home, "+ASM1");
    net.addSidToListener("LISTENER_node1", "+ASM", home, "+ASM1");
    net.addSidToListener("LISTENER_node1", "orcl", home, "orcl1");
    String ora = Files.readString(new File(home, "network/admin/listener.ora").toPath());
    assertEquals(1, ora.split("SID_NAME = \\+ASM1").length - 1);
    assertTrue(ora.contains("(SID_NAME = orcl1)"));
    // The new SID_LIST_LISTENER_NODE1 entry does not count as a listener.
    assertArrayEquals(new String[] {"LISTENER_NODE1"}, net.getListeners());
    assertEquals(2, NetworkUtils.clauses(NetworkUtils.find(net.getEntries("listener.ora"),
                 "SID_LIST_LISTENER_NODE1").value, "SID_DESC").size());

    // The registry lists +ASM as served by LISTENER_NODE1.
    Properties props = new Properties();
    props.setProperty("listener.LISTENER_NODE1.services", "+ASM");
    StandIn.saveRegistry(props);
    // The listener's name comes back for a service it serves, and null for orcl, which it does
    // not.
    assertEquals("LISTENER_NODE1", net.checkListenerStatus("LISTENER_NODE1", "+ASM", home));
    assertNull(net.checkListenerStatus("LISTENER_NODE1", "orcl", home));
  }
}
