/*
 * Checks CommonUtils.configureCluster, which registers a cluster database with its VIP, instances
 * and nodes. It also checks configureASMCluster and startASMCluster, which add and start one ASM
 * instance per node. Results are read back as registry keys. setUp gives each test a fresh
 * fixture, a home, two nodes and the alias localhost for orcl. Failure tests check both the
 * exception and what was removed or never written.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Properties;

import oracle.ops.mgmt.asm.ASMInstanceExistException;
import oracle.ops.mgmt.asm.ASMInstanceRunningException;
import oracle.ops.mgmt.nodeapps.VirtualIPException;
import oracle.sysman.assistants.util.step.StepExecutionException;
import org.junit.Before;
import org.junit.Test;
import standin.Instance;
import standin.StandIn;

/**
 * A cluster database with its VIP and instances, and the ASM instance
 * resources of a cluster.
 */
public class ClusterRegistrationTest
{
  private static final String[] NODES = {"node1", "node2"};
  private static final String[] ASM = {"+ASM1", "+ASM2"};
  private String home;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    home = StandInFixture.newHome("home");
    Properties props = new Properties();
    props.setProperty("local.node", "node1");
    props.setProperty("nodes", "node1,node2");
    // The alias is keyed by unique name: configuring as orcl finds it and gets a VIP, while
    // configuring as other finds none.
    props.setProperty("db.orcl.alias", "localhost");
    StandIn.saveRegistry(props);
  }

  /**
   * Reads the registry, changes one key and saves it all back, so keys from setUp survive.
   */
  private static void set(String key, String value)
  {
    Properties props = StandIn.registry();
    props.setProperty(key, value);
    StandIn.saveRegistry(props);
  }

  private static String get(String key)
  {
    return StandIn.registry().getProperty(key);
  }

  private void configure(String uniqueName, String[] nodes, boolean enable) throws StepExecutionException
  {
    // The database name is always orcl, with instances orcl1 and orcl2 and the spfile in the
    // home's dbs. Only the unique name, the nodes and the enable flag vary.
    CommonUtils.configureCluster(ClusterUtils.getInstance(), new ClusterDatabaseUtils(), uniqueName, "orcl",
                                 home, home + "/dbs/spfileorcl.ora", new String[] {"orcl1", "orcl2"}, nodes, enable);
  }

  @Test
  public void registersTheDatabaseWithItsVipAndInstances() throws Exception
  {
    configure("orcl", NODES, true);
    InetAddress addr = InetAddress.getByName("localhost");
    assertEquals(home, get("database.orcl.home"));
    assertEquals(home + "/dbs/spfileorcl.ora", get("database.orcl.spfile"));
    // The VIP is host name, address and netmask joined by slashes; for the loopback address
    // localhost resolves to, the netmask is 255.0.0.0.
    assertEquals(addr.getHostName() + "/" + addr.getHostAddress() + "/255.0.0.0", get("database.orcl.vip"));
    assertEquals("orcl1,orcl2", get("database.orcl.instances"));
    assertEquals("node1,node2", get("database.orcl.nodes"));
    assertEquals("true", get("database.orcl.enabled"));
  }

  @Test
  public void registersWithoutVipWhenThereIsNoAlias() throws Exception
  {
    configure("other", NODES, false);
    assertEquals(home, get("database.orcl.home"));
    assertNull(get("database.orcl.vip"));
    assertEquals("false", get("database.orcl.enabled"));
  }

  @Test
  public void anAddressNoInterfaceCarriesHasNoNetmask()
  {
    try
    {
      new ClusterDatabaseUtils().getIPNetmask("127.0.0.2");
      fail();
    }
    catch (VirtualIPException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.2"));
    }
  }

  @Test
  public void removesTheDatabaseWhenAnInstanceCannotBeAdded() throws Exception
  {
    try
    {
      // node3 is not among the cluster's nodes, so adding its instance fails.
      configure("orcl", new String[] {"node1", "node3"}, true);
      fail();
    }
    catch (StepExecutionException e)
    {
      assertEquals("Node node3 is not in the cluster", e.getMessage());
    }
    // The database registered just before that failure is removed along with its instances.
    assertNull(get("database.orcl.home"));
    assertNull(get("database.orcl.instances"));

    // A second registration of orcl fails with "Database orcl exists". The first one stays as it
    // was, enabled with both instances.
    configure("orcl", NODES, true);
    try
    {
      configure("orcl", NODES, false);
      fail();
    }
    catch (StepExecutionException e)
    {
      assertEquals("Database orcl exists", e.getMessage());
    }
    assertEquals("orcl1,orcl2", get("database.orcl.instances"));
    assertEquals("true", get("database.orcl.enabled"));
  }

  @Test
  public void createsAndStartsTheAsmInstanceResources() throws Exception
  {
    // Instances pair with nodes by index, +ASM1 on node1 and +ASM2 on node2. Starting them leaves
    // each resource running and each instance OPEN.
    CommonUtils.configureASMCluster(home, home + "/dbs/spfile+ASM.ora", ASM, NODES);
    CommonUtils.startASMCluster(home, ASM, NODES);
    for (int i = 0; i < 2; i++)
    {
      assertEquals(ASM[i], get("asm." + NODES[i]));
      assertEquals(home, get("asm." + ASM[i] + ".home"));
      assertEquals(NODES[i], get("asm." + ASM[i] + ".node"));
      assertEquals(home + "/dbs/spfile+ASM.ora", get("asm." + ASM[i] + ".spfile"));
      assertEquals("true", get("asm." + ASM[i] + ".running"));
      assertEquals("OPEN", Instance.open(ASM[i]).status());
    }
  }

  @Test
  public void stopsAtAnAsmInstanceThatExists() throws Exception
  {
    set("asm.node1", "+ASM1");
    try
    {
      // +ASM1 already registered on node1 makes configureASMCluster throw at the first node, so
      // node2 gets nothing.
      CommonUtils.configureASMCluster(home, null, ASM, NODES);
      fail();
    }
    catch (ASMInstanceExistException e)
    {
      assertNull(get("asm.node2"));
    }
  }

  @Test
  public void stopsAtAnAsmInstanceThatRuns() throws Exception
  {
    CommonUtils.configureASMCluster(home, null, ASM, NODES);
    // Starting +ASM1 by hand makes startASMCluster throw before +ASM2 is marked running.
    Instance.open("+ASM1").startup("");
    try
    {
      CommonUtils.startASMCluster(home, ASM, NODES);
      fail();
    }
    catch (ASMInstanceRunningException e)
    {
      assertNull(get("asm.+ASM2.running"));
    }
  }
}
