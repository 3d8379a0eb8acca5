/*
 * Covers how CommonUtils picks and describes a cluster listener: getRacListener's choice among
 * node1's listeners, filterList's masking and the version comparisons. pick turns compact
 * name:version:running specs into a registry and returns the chosen listener's prefix. Each
 * assertion therefore reads as a ranking of listeners.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import standin.StandIn;

/**
 * The rules behind setting up a cluster's listeners: which listener getRacListener picks, filterList
 * and the version comparisons.
 */
public class ListenerRulesTest
{
  private static final String[] NODES = {"node1", "node2"};

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
  }

  /**
   * The prefix getRacListener picks among node1's listeners, each given as name:version:running
   * (version "-" for a home the inventory doesn't know).
   */
  private static String pick(String[] preferred, String... listeners)
  {
    Properties reg = new Properties();
    reg.setProperty("local.node", "node1");
    // Names are joined with a leading comma, e.g. ",A_NODE1,B_NODE1".
    String names = "";
    for (String spec : listeners)
    {
      String[] f = spec.split(":");
      // Each listener gets its own home under the StandIn directory, named after the listener.
      String home = StandIn.dir() + "/home_" + f[0];
      names += "," + f[0];
      reg.setProperty("listener.node1." + f[0] + ".home", home);
      reg.setProperty("listener.node1." + f[0] + ".running", f[2]);
      // "-" leaves the home out of the inventory, so its version is unknown.
      if (!f[1].equals("-"))
        reg.setProperty("inventory." + home, f[1]);
    }
    reg.setProperty("listeners.node1", names);
    StandIn.saveRegistry(reg);
    CommonUtils.RACListener lsnr = CommonUtils.getRacListener(NODES, preferred);
    return lsnr == null ? null : lsnr.getLsnrPrefix();
  }

  @Test
  public void getRacListenerChoosesInOrder()
  {
    String[] none = {};
    assertNull(pick(none));
    // A stopped 10.2 listener beats a running 9.2 one. Next, at equal version 10.2, running C
    // beats stopped B.
    assertEquals("B", pick(none, "A_NODE1:9.2.0.1.0:true", "B_NODE1:10.2.0.1.0:false"));
    assertEquals("C", pick(none, "B_NODE1:10.2.0.1.0:false", "C_NODE1:10.2.0.1.0:true"));
    // With this preferred list, D_NODE1 at 11.1 is chosen over C_NODE1 at 10.2, both running.
    assertEquals("D", pick(new String[] {"X_NODE1", "d_node1", "C_NODE1"},
                           "C_NODE1:10.2.0.1.0:true", "D_NODE1:11.1.0.6.0:true"));
    // At equal version and state, the LISTENER prefix beats C. Among two equal stopped 9.2
    // listeners, the first listed, C, wins.
    assertEquals("LISTENER", pick(none, "C_NODE1:10.2.0.1.0:true", "LISTENER_NODE1:10.2.0.1.0:true"));
    assertEquals("C", pick(none, "C_NODE1:9.2.0.1.0:false", "D_NODE1:9.2.0.1.0:false"));
    // Only listeners named for the local node, in a home of known version, are candidates.
    assertEquals("E", pick(none, "X_NODE2:10.2.0.1.0:true", "Y:10.2.0.1.0:true",
                           "Z_NODE1:-:true", "E_NODE1:9.2.0.1.0:false"));
    // With no candidate left, getRacListener returns null, and so does pick.
    assertNull(pick(none, "X_NODE2:10.2.0.1.0:true", "Z_NODE1:-:true"));
  }

  @Test
  public void aSingleOldListenerNeedsMigration()
  {
    // pick is used here only to save the registry; getRacListener is then called without a
    // preferred list.
    pick(new String[] {}, "E_NODE1:9.2.0.1.0:false");
    CommonUtils.RACListener lsnr = CommonUtils.getRacListener(NODES);
    assertTrue(lsnr.getNeedMigration());
    // E_NODE1 exists on node1 only. So node2 needs a listener, and the mask is true only at
    // node1's index.
    assertEquals(Arrays.asList("node1"), lsnr.getConfiguredNodes());
    assertEquals(Arrays.asList("node2"), lsnr.getNodesNeedingListener(NODES));
    assertTrue(Arrays.equals(new boolean[] {true, false}, lsnr.getConfiguredNodesMask(NODES)));
  }

  @Test
  public void filterListKeepsByMask()
  {
    String[] abc = {"a", "b", "c"};
    // A true entry marks a configured element. A third argument of true returns the unmarked
    // elements, and false returns the marked ones.
    assertEquals(Arrays.asList("b", "c"), CommonUtils.filterList(abc, new boolean[] {true, false, false}, true));
    assertEquals(Arrays.asList("a"), CommonUtils.filterList(abc, new boolean[] {true, false, false}, false));
    // {a,b,b} with only a marked and true yields a single b. {a,a,b} with both a marked and false
    // yields a twice.
    assertEquals(Arrays.asList("b"), CommonUtils.filterList(new String[] {"a", "b", "b"},
                                                            new boolean[] {true, false, false}, true));
    assertEquals(Arrays.asList("a", "a"), CommonUtils.filterList(new String[] {"a", "a", "b"},
                                                                 new boolean[] {true, true, false}, false));
    // A null mask, or here a one-entry mask of false, gives an empty list.
    assertTrue(CommonUtils.filterList(abc, null, true).isEmpty());
    assertTrue(CommonUtils.filterList(abc, new boolean[] {false}, true).isEmpty());
  }

  @Test
  public void versionComparisons()
  {
    assertEquals(0, CommonUtils.compareVersion("10.2.0.1.0", "10.2"));
    assertEquals(-1, CommonUtils.compareVersion("9.2.0.8", "10.2"));
    assertEquals(1, CommonUtils.compareVersion(" 11.1 ", "10.2.0.4"));
    assertTrue(CommonUtils.isV1HigherThanV2("10.2", "10.2.0.1"));
    assertFalse(CommonUtils.isV1HigherThanV2("10.1.0.5", "10.2"));
    assertTrue(CommonUtils.isVersion102orHigher("10.2.0.4.0"));
    assertTrue(CommonUtils.isVersion102orHigher("11.1.0.6.0"));
    assertFalse(CommonUtils.isVersion102orHigher("10.1.0.5.0"));
  }
}
