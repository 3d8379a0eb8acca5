/*
 * Tests ASMAttributes against two ASM instances, +ASM1 and +ASM2, which the registry maps to node1
 * and node2 and which share one ASM home. setUp resets state, makes separate ASM and database
 * homes, and builds a StepContext whose handler stores every shown message in messages so tests
 * can assert on warnings. listeners writes a listener.ora into a chosen home, and set writes
 * registry keys such as listener.<name>.services. Together these decide which listener, and so
 * which port, ends up in the connect URL.
 */
package oracle.sysman.assistants.util.asm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.assistants.util.ClusterDatabaseUtils;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.StandInFixture;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.OPSAttributes;
import oracle.sysman.assistants.util.step.StepContext;
import org.junit.Before;
import org.junit.Test;
import standin.Instance;
import standin.StandIn;

/**
 * ASM on each node reached over a session, its port from its listeners.
 */
public class ASMAttributesTest
{
  /**
   * Filled only by the context's handler, so its size counts the messages a call showed.
   */
  private final Vector<String> messages = new Vector<String>();
  private String asmHome;
  private String dbHome;
  private StepContext context;
  private ASMAttributes attrs;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    asmHome = StandInFixture.newHome("asm");
    dbHome = StandInFixture.newHome("db");
    set("local.node", "node1", "nodes", "node1,node2", "asm.node1", "+ASM1", "asm.node2", "+ASM2",
        "asm.+ASM1.home", asmHome, "asm.+ASM2.home", asmHome);
    CommonAttributes common = new CommonAttributes();
    common.setVariable("ORACLE_HOME", dbHome);
    common.setPassword("SYS", "secret");
    common.setOPSAttributes(new OPSAttributes(new String[] {"node1", "node2"}, "node1", new ClusterDatabaseUtils()));
    // The anonymous handler overrides showMessage to record the text instead of displaying it.
    context = new StepContext(common, null, null, null, null, new MessageHandler()
      {
        public void showMessage(String msg, int type)
        {
          messages.add(msg);
        }
      });
    attrs = new ASMAttributes(context);
    // Both instances get a full startup so sessions to either node can connect.
    Instance.open("+ASM1").startup("");
    Instance.open("+ASM2").startup("");
  }

  /**
   * Arguments are read as key, value pairs and merged into the loaded registry before it is saved;
   * an odd count throws on the last key.
   */
  private static void set(String... pairs)
  {
    Properties props = StandIn.registry();
    for (int i = 0; i < pairs.length; i += 2)
      props.setProperty(pairs[i], pairs[i + 1]);
    StandIn.saveRegistry(props);
  }

  private static void listeners(String home, String... namesAndPorts) throws Exception
  {
    StringBuffer ora = new StringBuffer();
    // Each name and port becomes one line, e.g. A_NODE1 and 1601 give A_NODE1 = (ADDRESS =
    // (PROTOCOL = TCP)(HOST = node1)(PORT = 1601)); the host is always node1.
    for (int i = 0; i < namesAndPorts.length; i += 2)
      ora.append(namesAndPorts[i]).append(" = (ADDRESS = (PROTOCOL = TCP)(HOST = node1)(PORT = ")
         .append(namesAndPorts[i + 1]).append("))\n");
    // The folders are created first so writeString has a parent to write into.
    new File(home, "network/admin").mkdirs();
    Files.writeString(new File(home, "network/admin/listener.ora").toPath(), ora);
  }

  private static String log(String sid) throws Exception
  {
    // Unlike SourceDatabase.statementLog, this throws when the instance has logged nothing.
    return Files.readString(Instance.open(sid).statementLog().toPath());
  }

  @Test
  public void changesTheParametersOfAsmOnEachNode() throws Exception
  {
    listeners(asmHome, "LISTENER_NODE1", "1526");
    set("listener.LISTENER_NODE1.services", "+ASM");
    DBParameter[] params = {new DBParameter("asm_diskstring", "/dev/raw/*", true),
                            new DBParameter("asm_power_limit", "3", true)};
    // node3 has no ASM entry, so the update is still expected to succeed on node1 and node2 and to
    // show exactly one message that names node3.
    assertTrue(attrs.updateASMParameter(new String[] {"node1", "node3", "node2"}, params));
    for (String sid : new String[] {"+ASM1", "+ASM2"})
      assertEquals("startup\nALTER SYSTEM SET asm_diskstring = '/dev/raw/*'\n"
                   + "ALTER SYSTEM SET asm_power_limit = '3'\n", log(sid));
    // The URL reflects the last node visited, node2, with port 1526 from the ASM home's listener
    // that serves +ASM.
    assertEquals("node2:1526:+ASM2", attrs.getConnectURL());
    assertEquals(1, messages.size());
    assertTrue(messages.get(0), messages.get(0).contains("node3"));
    // A null or empty node list is rejected with false.
    assertFalse(attrs.updateASMParameter(null, params));
    assertFalse(attrs.updateASMParameter(new String[0], params));
  }

  @Test
  public void runsStatementsAndShowsAFailingRelease() throws Exception
  {
    // Opens a session to +ASM1 on node1; executeQuery returns rows of strings, so 42 comes back as
    // "42".
    attrs.getConnection("+ASM1", "node1");
    attrs.executeDDL("create table t (n number)");
    attrs.executeDDL("insert into t values (42)");
    assertEquals("42", attrs.executeQuery("select n from t")[0][0]);
    // Aborting under an open session makes the release report ORA-03113 through the handler as the
    // only message.
    Instance.open("+ASM1").shutdown("abort");
    attrs.releaseSession();
    assertEquals("[ORA-03113: end-of-file on communication channel]", messages.toString());
  }

  @Test
  public void portComesFromAsmsRegisteredListener() throws Exception
  {
    // Two running listeners on node1 share the ASM home, which the inventory records at
    // 10.2.0.1.0. While neither declares services, the first one, A_NODE1 on 1601, is expected;
    // once B_NODE1 serves +ASM, its port 1602 wins.
    listeners(asmHome, "A_NODE1", "1601", "B_NODE1", "1602");
    set("listeners.node1", "A_NODE1,B_NODE1", "inventory." + asmHome, "10.2.0.1.0",
        "listener.node1.A_NODE1.home", asmHome, "listener.node1.A_NODE1.running", "true",
        "listener.node1.B_NODE1.home", asmHome, "listener.node1.B_NODE1.running", "true");
    attrs.getConnection("+ASM1", "node1");
    assertEquals("node1:1601:+ASM1", attrs.getConnectURL());
    set("listener.B_NODE1.services", "+ASM");
    attrs.getConnection("+ASM1", "node1");
    assertEquals("node1:1602:+ASM1", attrs.getConnectURL());
  }

  @Test
  public void portFallsBackToTheListenersToUpdateThen1521() throws Exception
  {
    // This listener sits in the database home, so it is ignored and the port falls back to 1521.
    // It is used only after being added to the context's listeners to update, which gives 1530.
    listeners(dbHome, "LISTENER_NODE1", "1530");
    attrs.getConnection("+ASM2", "node2");
    assertEquals("node2:1521:+ASM2", attrs.getConnectURL());
    context.addListenerToUpdate("LISTENER_NODE1");
    attrs.getConnection("+ASM2", "node2");
    assertEquals("node2:1530:+ASM2", attrs.getConnectURL());
  }

  @Test
  public void keepsTheListenersNamedForThisNodeThatServeAsm() throws Exception
  {
    // Of the five entries, only LISTENER_NODE1 both has the LISTENER_<node> form for node1 and
    // serves +ASM. NODE1 and LISTENER lack that form, LSNR_NODE1 serves orcl, and LISTENER_NODE2
    // belongs to another node.
    listeners(asmHome, "LISTENER_NODE1", "1", "NODE1", "2", "LISTENER", "3", "LSNR_NODE1", "4",
              "LISTENER_NODE2", "5");
    set("listener.LISTENER_NODE1.services", "+ASM", "listener.NODE1.services", "+ASM",
        "listener.LISTENER.services", "+ASM", "listener.LSNR_NODE1.services", "orcl",
        "listener.LISTENER_NODE2.services", "+ASM");
    assertArrayEquals(new String[] {"LISTENER_NODE1"},
                      ASMAttributes.getASMListeners(asmHome, new ClusterDatabaseUtils()));
  }
}
