/*
 * Checks that createPasswordFile runs orapwd with force=y into the given path. It also checks that
 * createOPSPasswordFiles gives each instance an orapw<instance> file in its node's dbs directory.
 * Whether that file is a copy or a symbolic link depends on the arguments and on the registry's
 * shared key. setUp makes a home with dbs and a store directory, and registry sets node1 as local,
 * both nodes and the shared path.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import org.junit.Before;
import org.junit.Test;
import standin.StandIn;

/**
 * A password file made by orapwd, then one per cluster instance.
 */
public class PasswordFilesTest
{
  private static final String[] NODES = {"node1", "node2"};
  private static final String[] INSTS = {"orcl1", "orcl2"};
  private String home;
  private File dir;

  @Before
  public void setUp() throws Exception
  {
    dir = StandInFixture.reset();
    home = StandInFixture.newHome("home");
    new File(home, "dbs").mkdirs();
    new File(dir, "store").mkdirs();
  }

  private void registry(String shared)
  {
    Properties props = new Properties();
    props.setProperty("local.node", "node1");
    props.setProperty("nodes", "node1,node2");
    props.setProperty("shared", shared);
    StandIn.saveRegistry(props);
  }

  private File made(String name) throws Exception
  {
    // A name starting with / is used as given; any other lands in the store directory.
    File file = new File(name.startsWith("/") ? null : new File(dir, "store"), name);
    CommonUtils.createPasswordFile(new OracleHome(home), file.getPath(), "secret");
    return file;
  }

  private File onNode2(String inst)
  {
    // node2's instance file is resolved through StandIn.nodeFile, while node1's is checked
    // directly in the home.
    return StandIn.nodeFile("node2", home + "/dbs/orapw" + inst);
  }

  @Test
  public void copiesTheNewFileToEachNodeAndDeletesIt() throws Exception
  {
    registry("");
    File file = new File(new File(dir, "store"), "orapw");
    Files.writeString(file.toPath(), "old");
    // The old content is replaced because orapwd runs with force=y.
    made("orapw");
    assertEquals("password file\n", Files.readString(file.toPath()));
    assertTrue(Files.readString(new File(dir, "commands.log").toPath())
               .contains("orapwd file=" + file + " force=y\n"));

    CommonAttributes attrs = new CommonAttributes();
    attrs.setPasswordFile(file.getPath());
    // With an empty shared path, this attributes form gives each node a real copy, not a link, and
    // deletes the source afterwards.
    CommonUtils.createOPSPasswordFiles(home, false, NODES, INSTS, attrs, ClusterUtils.getInstance(), false);
    assertEquals("password file\n", Files.readString(new File(home, "dbs/orapworcl1").toPath()));
    assertEquals("password file\n", Files.readString(onNode2("orcl2").toPath()));
    assertFalse(Files.isSymbolicLink(onNode2("orcl2").toPath()));
    assertFalse(file.exists());
  }

  @Test
  public void keepsTheSourceWhenAskedTo() throws Exception
  {
    registry("");
    File file = made("orapw");
    // This form also copies to node2 but keeps the source file.
    CommonUtils.createOPSPasswordFiles(home, false, NODES, INSTS, file.getPath(), null, false, false);
    assertTrue(onNode2("orcl2").isFile());
    assertTrue(file.exists());
  }

  @Test
  public void linksEachInstanceInASharedHome() throws Exception
  {
    registry(home);
    File file = made(home + "/dbs/orapwORCL");
    // With shared set to the home and the second argument true, both instance files in the one dbs
    // directory link to the source.
    CommonUtils.createOPSPasswordFiles(home, true, NODES, INSTS, file.getPath(), null, false, true);
    assertEquals(file.toPath(), Files.readSymbolicLink(new File(home, "dbs/orapworcl1").toPath()));
    assertEquals(file.toPath(), Files.readSymbolicLink(new File(home, "dbs/orapworcl2").toPath()));
    assertTrue(file.exists());
  }

  @Test
  public void linksOnEachNodeToASharedFile() throws Exception
  {
    registry(dir + "/store");
    File file = made("orapw");
    CommonAttributes attrs = new CommonAttributes();
    attrs.setPasswordFile(file.getPath());
    // The file sits under the shared store path, so each node links to it instead of copying.
    CommonUtils.createOPSPasswordFiles(home, false, NODES, INSTS, attrs, null, false);
    assertEquals(file.toPath(), Files.readSymbolicLink(new File(home, "dbs/orapworcl1").toPath()));
    assertEquals(file.toPath(), Files.readSymbolicLink(onNode2("orcl2").toPath()));
    assertTrue(file.exists());
  }

  @Test
  public void linksOnEachNodeToARawDevice() throws Exception
  {
    registry("");
    File raw = made("raw_pwd");
    // With the seventh argument true, node1 links to the path itself.
    CommonUtils.createOPSPasswordFiles(home, false, NODES, INSTS, raw.getPath(), null, true, true);
    assertEquals(raw.toPath(), Files.readSymbolicLink(new File(home, "dbs/orapworcl1").toPath()));
    // node2 links to the same path as resolved on node2.
    assertEquals(StandIn.nodeFile("node2", raw.getPath()).toPath(),
                 Files.readSymbolicLink(onNode2("orcl2").toPath()));
    assertTrue(raw.exists());
  }
}
