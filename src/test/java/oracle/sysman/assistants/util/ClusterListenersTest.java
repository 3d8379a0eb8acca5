/*
 * Drives CommonUtils.handleListeners and getListenerProperties on a two-node cluster whose state
 * is a Properties registry saved through StandIn. setUp gives each test a fresh fixture, a home, a
 * context and an Answers handler. Each test then seeds listener resources with resource and
 * listener.ora entries with writeListener. It checks the registry, the listener.ora copies on each
 * node, the command log and the messages Answers recorded. The field reg gathers every key set so
 * far and is saved whole on each change.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.OPSAttributes;
import oracle.sysman.assistants.util.step.StepContext;
import org.junit.Before;
import org.junit.Test;
import standin.StandIn;

/**
 * On a two-node stand-in cluster: handleListeners and getListenerProperties.
 */
public class ClusterListenersTest
{
  /**
   * Order matters: node1 comes first and is also the local node set in setUp.
   */
  private static final String[] NODES = {"node1", "node2"};

  /** Answers every question with a given button, else the default, and keeps the messages. */
  static class Answers extends MessageHandler
  {
    /**
     * A negative value means reply with the caller's default button. Tests set 5 to give that
     * answer to every question instead.
     */
    int answer = -1;
    /**
     * Every message shown or asked, in order, for saw to search.
     */
    List<String> shown = new ArrayList<String>();

    public void showMessage(String msg, int type)
    {
      shown.add(msg);
    }

    public int showMessage(String msg, int type, int buttons, int defaultButton)
    {
      shown.add(msg);
      // Informational messages go through the other overload and only get recorded; questions also
      // return a button.
      return answer < 0 ? defaultButton : answer;
    }

    boolean saw(String text)
    {
      // Substring match over all recorded messages, so a test checks a phrase without the full
      // text.
      return shown.stream().anyMatch(m -> m.contains(text));
    }
  }

  private String home;
  private Answers answers;
  private StepContext context;
  private ClusterDatabaseUtils cdbUtils;
  private Properties reg;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    home = StandInFixture.newHome("db");
    reg = new Properties();
    set("local.node", "node1", "nodes", "node1,node2", "inventory." + home, "10.2.0.1.0");
    answers = new Answers();
    cdbUtils = new ClusterDatabaseUtils();
    CommonAttributes common = new CommonAttributes();
    common.setVariable("ORACLE_HOME", home);
    common.setOPSAttributes(new OPSAttributes(NODES, "node1", cdbUtils));
    context = new StepContext(common, null, null, null, null, answers);
  }

  private void set(String... keysAndValues)
  {
    for (int i = 0; i < keysAndValues.length; i += 2)
      reg.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    StandIn.saveRegistry(reg);
  }

  /** A cluster listener resource of the node, from the home. */
  private void resource(String node, String name, String lsnrHome, boolean running)
  {
    // Appends to any comma-separated list already on the node: calling this for A_NODE1 and then
    // B_NODE1 gives "A_NODE1,B_NODE1".
    String names = reg.getProperty("listeners." + node);
    set("listeners." + node, names == null ? name : names + "," + name,
        "listener." + node + "." + name + ".home", lsnrHome,
        "listener." + node + "." + name + ".running", String.valueOf(running));
  }

  private static File listenerOra(String node, String oracleHome)
  {
    // Cluster.getNodeFile maps the home to its copy on the node, so each node has its own
    // listener.ora under network/admin.
    return new File(Cluster.getNodeFile(node, oracleHome), "network/admin/listener.ora");
  }

  /** Adds a listener on the port, with a SID_LIST, to the home's listener.ora on the node. */
  private static void writeListener(String node, String oracleHome, String name, int port) throws Exception
  {
    // Appends to what the file already holds, so several listeners can share one listener.ora.
    // Each entry has one TCP address on the node and a SID_LIST naming orcl.
    File ora = listenerOra(node, oracleHome);
    // Files.writeString throws if network/admin is missing, so the directories are made first.
    ora.getParentFile().mkdirs();
    Files.writeString(ora.toPath(), read(ora) + name + " =\n  (DESCRIPTION_LIST = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)"
        + "(HOST = " + node + ")(PORT = " + port + "))))\nSID_LIST_" + name + " =\n  (SID_LIST = (SID_DESC = "
        + "(SID_NAME = orcl)))\n");
  }

  private static String read(File file) throws Exception
  {
    // A missing file reads as empty. That lets writeListener start a new file and lets tests
    // compare files that may not exist.
    return file.exists() ? Files.readString(file.toPath()) : "";
  }

  private static String commands() throws Exception
  {
    // Commands run during the test are logged one per line, so tests check order with startsWith,
    // endsWith or contains.
    return read(new File(StandIn.dir(), StandIn.COMMAND_LOG));
  }

  private boolean handle() throws Exception
  {
    // The common call for tests that use the fixture's two nodes and home.
    return CommonUtils.handleListeners(context, cdbUtils, home, NODES, false);
  }

  @Test
  public void createsAndStartsTheDefaultListeners() throws Exception
  {
    // With no listener anywhere, the default answer accepts creating one on each node.
    assertTrue(handle());
    assertTrue(answers.saw("Create the default listener"));
    reg = StandIn.registry();
    for (String node : NODES)
    {
      // Default names are LISTENER_ plus the upper-cased node, e.g. LISTENER_NODE1 on node1.
      String name = "LISTENER_" + node.toUpperCase();
      assertEquals(name, reg.getProperty("listeners." + node));
      assertEquals(home, reg.getProperty("listener." + node + "." + name + ".home"));
      assertEquals("true", reg.getProperty("listener." + node + "." + name + ".running"));
      // Reads each node's copy of the home through NetworkUtils; both new listeners use port 1521.
      assertEquals("1521", new NetworkUtils(Cluster.getNodeFile(node, home).getPath())
                             .getPortNum(new String[] {name}));
    }
  }

  @Test
  public void refusingTheDefaultListenersCreatesNone() throws Exception
  {
    // Replacing the default with 5 makes handleListeners return false, with no resource on node1
    // and no listener.ora on node2.
    answers.answer = 5;
    assertFalse(handle());
    assertNull(StandIn.registry().getProperty("listeners.node1"));
    assertFalse(listenerOra("node2", home).exists());
  }

  @Test
  public void extendsTheLocalListener() throws Exception
  {
    // node1 has this listener only in its listener.ora, with no cluster resource.
    writeListener("node1", home, "LSNR_NODE1", 1526);
    assertTrue(handle());
    // node2's copy keeps port 1526 and the LSNR prefix, with node2's suffix.
    assertEquals("1526", new NetworkUtils(Cluster.getNodeFile("node2", home).getPath())
                           .getPortNum(new String[] {"LSNR_NODE2"}));
    assertEquals("LSNR_NODE2", StandIn.registry().getProperty("listeners.node2"));
    // Both listeners are started, then each is stopped and started again, node1 before node2.
    assertTrue(commands().endsWith("listener start LSNR_NODE1 node1\nlistener start LSNR_NODE2 node2\n"
        + "listener stop LSNR_NODE1 node1\nlistener start LSNR_NODE1 node1\n"
        + "listener stop LSNR_NODE2 node2\nlistener start LSNR_NODE2 node2\n"));
    // The listener to update keeps the prefix but has the node part lower-cased: LSNR_node1.
    assertEquals(Arrays.asList("LSNR_node1"), Arrays.asList(context.getListenersToUpdate()));

    // Starts over with the registry restored from reg, which this test never changed after setUp.
    // Answering 5 this time leaves node2 without a listener.ora.
    StandInFixture.reset();
    StandIn.saveRegistry(reg);
    writeListener("node1", home, "LSNR_NODE1", 1526);
    answers.answer = 5;
    assertFalse(handle());
    assertFalse(listenerOra("node2", home).exists());
  }

  @Test
  public void extendsTheClusterListenerOfTheFirstNode() throws Exception
  {
    // node1's listener is a stopped cluster resource in this home, on port 1527.
    resource("node1", "LSNR_NODE1", home, false);
    writeListener("node1", home, "LSNR_NODE1", 1527);
    assertTrue(handle());
    // The prompt names the port, the prefix and only the nodes still without the listener.
    assertTrue(answers.saw("port 1527 with the name prefix LSNR to the nodes [node2]"));
    assertEquals("LSNR_NODE2", StandIn.registry().getProperty("listeners.node2"));
    assertEquals("true", StandIn.registry().getProperty("listener.node2.LSNR_NODE2.running"));
    // No create command is logged for the resource that already existed.
    assertFalse(commands().contains("create LSNR_NODE1"));
    assertEquals(Arrays.asList("LSNR_node1"), Arrays.asList(context.getListenersToUpdate()));
  }

  /** A pre-10.2 cluster listener in another home, migrated into the install home. */
  private String oldListener() throws Exception
  {
    // Tests may call this twice, so the old home is made only once.
    File old = new File(StandIn.dir(), "old");
    if (!old.exists())
      StandInFixture.newHome("old");
    set("inventory." + old, "9.2.0.1.0");
    // Both nodes get LISTENER_<NODE> resources homed in old, at version 9.2.0.1.0. No listener.ora
    // and no running flag are written.
    for (String node : NODES)
      set("listeners." + node, "LISTENER_" + node.toUpperCase(),
          "listener." + node + ".LISTENER_" + node.toUpperCase() + ".home", old.getPath());
    return old.getPath();
  }

  @Test
  public void migratesAnOldListenerThenEMThenExtendsIt() throws Exception
  {
    // Three nodes are passed, but only node1 and node2 carry ORDERS listeners from the old home,
    // so node3 still needs one after migration.
    String old = StandInFixture.newHome("old");
    String[] nodes = {"node1", "node2", "node3"};
    set("nodes", "node1,node2,node3", "inventory." + old, "9.2.0.1.0");
    for (String node : NODES)
    {
      resource(node, "ORDERS_" + node.toUpperCase(), old, true);
      writeListener(node, old, "ORDERS_" + node.toUpperCase(), 1531);
    }
    assertTrue(CommonUtils.handleListeners(context, cdbUtils, home, nodes, false));
    // netca migrates across all three nodes first, then emca moves the listener from the old home
    // to the install home.
    assertTrue(commands().startsWith("netca -silent -migrate -listener ORDERS -nodes node1,node2,node3\n"
        + "emca -migrate listener -name ORDERS -from " + old + " -to " + home));
    assertTrue(answers.saw("runs from the home " + old + ". Migrate it"));
    assertTrue(answers.saw("port 1531 with the name prefix ORDERS to the nodes [node3]"));
    assertEquals("ORDERS_NODE3", StandIn.registry().getProperty("listeners.node3"));
    assertFalse(commands().contains("LISTENER_"));
    // Afterwards the properties report port 1531, prefix ORDERS and the install home.
    assertEquals(Arrays.asList("1531", "ORDERS", home),
                 Arrays.asList(CommonUtils.getListenerProperties(home, nodes, cdbUtils)));
  }

  @Test
  public void migratesAListenerOfAnotherHome() throws Exception
  {
    // node1's listener is already in this home but node2's is in another. handleListeners moves
    // node2's resource into this home and logs netca first.
    resource("node1", "LISTENER_NODE1", home, true);
    resource("node2", "LISTENER_NODE2", StandInFixture.newHome("other"), true);
    assertTrue(handle());
    assertEquals(home, StandIn.registry().getProperty("listener.node2.LISTENER_NODE2.home"));
    assertTrue(commands().startsWith("netca "));
  }

  @Test
  public void netcaFailuresReturnFalse() throws Exception
  {
    // netca exit code 1 ends in a could-not-be-started message, and 7 in a could-not-be-migrated
    // message quoting the command. Both return false and emca never runs.
    oldListener();
    set("netca.exit", "1");
    assertFalse(handle());
    assertTrue(answers.saw("could not be started"));
    set("netca.exit", "7");
    assertFalse(handle());
    assertTrue(answers.saw("could not be migrated:\nnetca -silent"));
    assertFalse(commands().contains("emca"));
  }

  @Test
  public void emFailureOrWarningIsOnlyShown() throws Exception
  {
    // An emca exit of 2 shows a warning and 1 shows a failure. In both cases handleListeners still
    // returns true.
    oldListener();
    set("emca.exit", "2", "netca.exit", "0");
    assertTrue(handle());
    assertTrue(answers.saw("succeeded with the following warning"));
    // Re-seeds the old-home resources before the second run.
    oldListener();
    set("emca.exit", "1");
    assertTrue(handle());
    assertTrue(answers.saw("configuration failed"));
  }

  @Test
  public void refusingMigrationRunsNoNetca() throws Exception
  {
    // Declining migration returns false, and netca never runs.
    oldListener();
    answers.answer = 5;
    assertFalse(handle());
    assertFalse(commands().contains("netca"));
  }

  @Test
  public void copiesEntriesOfAListenerOfAnotherHome() throws Exception
  {
    // A listener in another home at 10.2.0.2.0 is not migrated.
    String other = StandInFixture.newHome("other");
    set("inventory." + other, "10.2.0.2.0");
    for (String node : NODES)
    {
      resource(node, "LISTENER_" + node.toUpperCase(), other, true);
      writeListener(node, other, "LISTENER_" + node.toUpperCase(), 1530);
    }
    // Its entries are copied into this home's listener.ora on each node, compared with whitespace
    // removed, and netca never runs.
    assertTrue(handle());
    for (String node : NODES)
      assertEquals(read(listenerOra(node, other)).replaceAll("\\s", ""),
                   read(listenerOra(node, home)).replaceAll("\\s", ""));
    assertEquals(Arrays.asList("LISTENER_node1"), Arrays.asList(context.getListenersToUpdate()));
    assertFalse(commands().contains("netca"));
  }

  @Test
  public void listenerPropertiesInTheirThreeForms() throws Exception
  {
    // Three call forms, each returning port, prefix and home in that order. The first reads this
    // home's listener.ora: LSNR_NODE1 on 1526.
    writeListener("node1", home, "LSNR_NODE1", 1526);
    assertEquals(Arrays.asList("1526", "LSNR", home),
                 Arrays.asList(CommonUtils.getListenerProperties(home, NODES, cdbUtils)));

    String other = StandInFixture.newHome("other");
    set("inventory." + other, "10.2.0.2.0");
    resource("node1", "A_NODE1", other, true);
    resource("node1", "B_NODE1", other, true);
    writeListener("node1", other, "A_NODE1", 1541);
    writeListener("node1", other, "B_NODE1", 1540);
    // Two resources live in other. The name list picks B_NODE1, matched from lower-case b_node1,
    // so port 1540 rather than A's 1541.
    assertEquals(Arrays.asList("1540", "B", other),
                 Arrays.asList(CommonUtils.getListenerProperties(home, NODES, cdbUtils, new String[] {"b_node1"})));

    NetworkUtilsOPS ops = new NetworkUtilsOPS(NODES, other, false);
    ops.setClustDbUtils(cdbUtils);
    // The form taking a RACListener and a NetworkUtilsOPS over other reports A's port 1541.
    assertEquals(Arrays.asList("1541", "A", other), Arrays.asList(CommonUtils.getListenerProperties(
        new CommonUtils.RACListener("A", other, false, false, new ArrayList()), ops, cdbUtils)));

    set("listeners.node1", "");
    // An empty listener list for node1 and a null home give three nulls.
    assertArrayEquals(new String[3], CommonUtils.getListenerProperties(null, NODES, cdbUtils));
  }
}
