/*
 * Checks how ASMInstance changes ASM parameters. Each test seeds an ASM instance, lists it in the
 * oratab and detects it through detected. It then calls the update methods and compares the
 * instance's statement log and the parameter files with exact expected text. With an spfile only
 * ALTER SYSTEM statements are issued; without one, the pfile reached through an IFILE is rewritten
 * as well. On a cluster every instance is altered by SID, and each node's pfile is edited or
 * copied.
 */
package oracle.sysman.assistants.util.asm;

import static oracle.sysman.assistants.util.asm.ASMFindTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.sysman.assistants.util.Oratab;
import oracle.sysman.assistants.util.StandInFixture;
import standin.Instance;
import standin.StandIn;

/**
 * Changing ASM parameters in the instance and, without an spfile, in the pfile
 * (following one IFILE), on one node and on a cluster.
 */
public class ASMParameterTest
{
  String home;
  String pfile;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    ASMInstance.cleanup();
    ASMInstance.destroy();
    home = StandInFixture.newHome("asmhome");
    // The pfile lies under StandIn.dir(), outside the home, so the IFILE test reaches a file in
    // another folder.
    pfile = new File(StandIn.dir(), "base/admin/+ASM/pfile/init.ora").getPath();
  }

  @After
  public void tearDown()
  {
    ASMInstance.cleanup();
    ASMInstance.destroy();
  }

  ASMInstance detected(String sid, String spfile, boolean ops) throws Exception
  {
    // Deletes the statement log that seeding left, so log() afterwards holds only what the test's
    // updates issue. An empty spfile argument gives an instance without an spfile, and ops true
    // yields an ASMInstanceRAC, as the cluster test asserts.
    seed(sid, "10.2.0.1.0", spfile).statementLog().delete();
    write(Oratab.DEFAULT_ORATAB_FILE, sid + ":" + home + ":N\n");
    ASMInstance asm = ASMInstance.getInstance(context(home, ops));
    asm.detectASMInstance();
    return asm;
  }

  @Test
  public void withAnSpfileOnlyTheInstanceChanges() throws Exception
  {
    ASMInstance asm = detected("+ASM", home + "/dbs/spfile+ASM.ora", false);
    asm.updateDiskString("/dev/sd*");
    asm.updateDiskGroupsParameter();
    // This pair issues nothing: the expected log holds no statement between asm_diskgroups and
    // asm_power_limit.
    asm.setDiskString("/a, /b");
    asm.updateDiskString("'/a','/b'");
    // A numeric value goes into the statement unquoted, as asm_power_limit=3.
    asm.updateASMParameter("asm_power_limit", "3");
    assertEquals("ALTER SYSTEM SET asm_diskstring='/dev/raw/*','/dev/sd*'\n"
                 + "ALTER SYSTEM SET asm_diskgroups='DATA','FRA'\nALTER SYSTEM SET asm_power_limit=3\n",
                 log(Instance.open("+ASM")));
    assertFalse(new File(home, "dbs/init+ASM.ora").exists());
  }

  @Test
  public void withoutAnSpfileThePfileBehindTheIFileChanges() throws Exception
  {
    ASMInstance asm = detected("+ASM", "", false);
    // The commented IFILE line comes first, so getInitFile must skip it and follow the uncommented
    // one to pfile.
    String ifile = "#IFILE='/old/init.ora'\nIFILE='" + pfile + "'\n";
    write(home + "/dbs/init+ASM.ora", ifile);
    write(pfile, "# ASM\nasm_diskstring=/dev/raw/*\nlarge_pool_size=12M\n");
    assertEquals(pfile, asm.getInitFile());
    asm.updateDiskString("/dev/sd*");
    assertEquals("ALTER SYSTEM SET asm_diskstring='/dev/raw/*','/dev/sd*'\n", log(Instance.open("+ASM")));
    // Only the asm_diskstring line is rewritten; the comment and large_pool_size keep their place,
    // and the file holding the IFILE stays as written.
    assertEquals("# ASM\nasm_diskstring='/dev/raw/*','/dev/sd*'\nlarge_pool_size=12M\n", read(pfile));
    assertEquals(ifile, read(home + "/dbs/init+ASM.ora"));
    // Without an IFILE, getInitFile gives the canonical path of init+ASM.ora itself, so the same
    // object reads the file again on each call.
    write(home + "/dbs/init+ASM.ora", "large_pool_size=12M\n");
    assertEquals(new File(home, "dbs/init+ASM.ora").getCanonicalPath(), asm.getInitFile());
  }

  @Test
  public void onAClusterEachInstanceAndEachNodesPfileChanges() throws Exception
  {
    // Two nodes, +ASM1 on node1 and +ASM2 on node2, both in this home; local.node makes node1 the
    // local one.
    registry("local.node", "node1", "nodes", "node1,node2", "asm.node1", "+ASM1", "asm.node2", "+ASM2",
             "asm.+ASM1.home", home, "asm.+ASM2.home", home);
    ASMInstance asm = detected("+ASM1", "", true);
    assertTrue(asm instanceof ASMInstanceRAC);
    String local = home + "/dbs/init+ASM1.ora";
    File remote = StandIn.nodeFile("node2", home + "/dbs/init+ASM2.ora");
    write(local, "asm_diskgroups=DATA\n");
    write(remote.getPath(), "+ASM2.instance_number=2\n");
    // Both instances are altered through +ASM1's session, each statement scoped by SID. Node1's
    // existing line is replaced, while node2's file, which lacks the parameter, gets it appended.
    asm.updateASMParameter("asm_diskgroups", "'DATA','FRA'");
    assertEquals("ALTER SYSTEM SET asm_diskgroups='DATA','FRA' SID='+ASM1'\n"
                 + "ALTER SYSTEM SET asm_diskgroups='DATA','FRA' SID='+ASM2'\n", log(Instance.open("+ASM1")));
    assertEquals("asm_diskgroups='DATA','FRA'\n", read(local));
    assertEquals("+ASM2.instance_number=2\nasm_diskgroups='DATA','FRA'\n", read(remote.getPath()));

    // With node2's pfile gone, the update copies the local pfile to node2 under the local path,
    // init+ASM1.ora.
    remote.delete();
    asm.updateASMParameter("asm_diskstring", "'/dev/a*'");
    String copied = "asm_diskgroups='DATA','FRA'\nasm_diskstring='/dev/a*'\n";
    assertEquals(copied, read(local));
    String copy = StandIn.nodeFile("node2", local).getPath();
    assertEquals(copied, read(copy));

    // Once the registry has shared set to this home, only the local pfile changes and node2's copy
    // keeps the older diskstring.
    registry("shared", home);
    asm.updateASMParameter("asm_diskstring", "'/dev/b*'");
    assertTrue(read(local).endsWith("'/dev/b*'\n"));
    assertEquals(copied, read(copy));

    // Pointing the spfile parameter at a shared path and detecting again turns the update into one
    // statement with SID='*'. The log is cleared first, so only that statement is compared.
    Instance.open("+ASM1").run("update v$parameter set value = '/shared/spfile+ASM.ora' where name = 'spfile'");
    asm.detectASMInstance();
    Instance.open("+ASM1").statementLog().delete();
    asm.updateASMParameter("asm_power_limit", "2");
    assertEquals("ALTER SYSTEM SET asm_power_limit=2 SID='*'\n", log(Instance.open("+ASM1")));
  }
}
