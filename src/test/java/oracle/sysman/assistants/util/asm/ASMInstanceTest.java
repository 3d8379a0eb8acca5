/*
 * Tests ASMInstance on the +ASM instance: detecting it whether it is running or stopped, creating
 * its oratab entry, password file, admin folders and spfile, and rewriting and deleting its init
 * files. It also checks disk group and disk listings, disk group statements, and facts read from
 * its views. Helpers seed tables through ASMFindTest.seed, and tests compare the instance's
 * statement log with the exact statements ASMInstance issued. setUp empties the state folder and
 * drops the shared ASMInstance, so oratab, registry and homes start fresh each time.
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
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepContext;
import standin.Instance;
import standin.StandIn;

/**
 * ASM detection, creation, disk groups and facts on a stand-in ASM instance.
 */
public class ASMInstanceTest
{
  String home;
  String base;
  Instance instance;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    ASMInstance.cleanup();
    ASMInstance.destroy();
    home = StandInFixture.newHome("asmhome");
    // Matches the ORACLE_BASE that ASMFindTest.context sets, so the admin/+ASM folders are
    // expected under it.
    base = new File(StandIn.dir(), "base").getPath();
    // Opened but not started, so each test decides whether the instance runs.
    instance = Instance.open("+ASM");
  }

  @After
  public void tearDown()
  {
    ASMInstance.cleanup();
    ASMInstance.destroy();
  }

  /**
   * Seeds a running ASM and lists it in the oratab, then detects it through a context whose
   * LISTENER is on port 1521.
   */
  ASMInstance detected(String version, String spfile) throws Exception
  {
    seed("+ASM", version, spfile);
    write(Oratab.DEFAULT_ORATAB_FILE, "+ASM:" + home + ":N\n");
    ASMInstance asm = ASMInstance.getInstance(withListener(1521));
    asm.detectASMInstance();
    return asm;
  }

  @Test
  public void detectStartsADownInstanceAndLoadsItsParameters() throws Exception
  {
    // The log is cleared by seed before this shutdown, so the expected log shows only this
    // shutdown and detect's own startup.
    seed("+ASM", "10.2.0.1.0", "").shutdown("immediate");
    write(Oratab.DEFAULT_ORATAB_FILE, "+ASM:" + home + ":N\n");
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    asm.detectASMInstance();
    assertTrue(asm.isASMRunning());
    assertTrue(asm.m_isStartedInThisSession);
    assertEquals("OPEN", instance.status());
    assertEquals("10.2.0.1.0", asm.getASMVersion());
    assertEquals("/dev/raw/*", asm.getASMParameters().getDBParameter("ASM_DISKSTRING").getStringValue());
    // A null value in v$parameter is excluded, while a set one such as db_unique_name is kept. The
    // empty seeded spfile means no spfile is used.
    assertFalse(asm.getASMParameters().getDBParameter("core_dump_dest").isInclude());
    assertTrue(asm.getASMParameters().getDBParameter("db_unique_name").isInclude());
    assertFalse(asm.getASMParameters().useSPFile());
    assertEquals("shutdown immediate\nstartup\n", log(instance));
  }

  StepContext withListener(int port) throws Exception
  {
    // Writes a single LISTENER on localhost, and adding it to the listeners to update lets
    // ASMInstance read its port.
    write(home + "/network/admin/listener.ora",
          "LISTENER =\n  (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = " + port + "))\n");
    StepContext context = context(home, false);
    context.addListenerToUpdate("LISTENER");
    return context;
  }

  @Test
  public void createMakesTheEntryFilesAndSpfileAndStartsTheInstance() throws Exception
  {
    StepContext context = withListener(1521);
    ASMInstance asm = ASMInstance.getInstance(context);
    asm.createInstance();
    // Creation writes the oratab entry, runs orapwd with force, and makes four admin folders. It
    // then builds the spfile from a temporary pfile, removes that pfile and starts the instance.
    // On port 1521 no local_listener is set, and asm_diskstring is left unset.
    assertEquals("+ASM:" + home + ":N\n", read(Oratab.DEFAULT_ORATAB_FILE));
    assertTrue(new File(home, "dbs/orapw+ASM").exists());
    assertTrue(read(StandIn.dir() + "/" + StandIn.COMMAND_LOG).startsWith("orapwd force=y file=" + home + "/dbs/orapw+ASM\n"));
    String[] dirs = {"bdump", "cdump", "udump", "pfile"};
    for (int i = 0; i < dirs.length; i++)
      assertTrue(new File(base, "admin/+ASM/" + dirs[i]).isDirectory());
    String pfile = base + "/admin/+ASM/pfile/init.ora";
    assertFalse(new File(pfile).exists());
    assertFalse(new File(home, "dbs/init+ASM.ora").exists());
    assertEquals("create spfile='" + home + "/dbs/spfile+ASM.ora' FROM pfile='" + pfile + "'\nstartup\n", log(instance));
    assertTrue(new File(context.getLoggingFolder(), ASMInstance.LOG_FILENAME).exists());
    InitParameterFile init = asm.getASMParameters().getInitParameterFile();
    assertEquals("asm", init.getParameter("instance_type").getStringValue());
    assertEquals(base + "/admin/+ASM/udump", init.getParameter("user_dump_dest").getStringValue());
    assertNull(init.getParameter("local_listener"));
    assertNull(init.getParameter("asm_diskstring"));
    assertTrue(asm.isASMRunning() && asm.getIsCreatedInThisSession());
    assertEquals(ASMInstance.CURRENT_VERSION, asm.getASMVersion());
  }

  @Test
  public void listenersOffTheDefaultPortGetALocalListener() throws Exception
  {
    // Port 1522 is off the default, so creation names LISTENER_+ASM as local_listener and writes a
    // matching tnsnames.ora entry.
    ASMInstance asm = ASMInstance.getInstance(withListener(1522));
    asm.createInstance();
    InitParameterFile init = asm.getASMParameters().getInitParameterFile();
    assertEquals("LISTENER_+ASM", init.getParameter("local_listener").getStringValue());
    assertTrue(read(home + "/network/admin/tnsnames.ora").startsWith("LISTENER_+ASM ="));
    assertEquals("1522", asm.getASMPort());
  }

  @Test
  public void aFailedStartupCancelsTheCreation() throws Exception
  {
    // The instance is already up, so the create's startup throws ORA-01081, and the oratab entry
    // and password file are expected to be gone afterward.
    instance.startup("");
    ASMInstance asm = ASMInstance.getInstance(withListener(1521));
    try
    {
      asm.createInstance();
      fail();
    }
    catch (SQLFatalErrorException e)
    {
      assertTrue(e.getMessage().startsWith("ORA-01081"));
    }
    assertEquals("", read(Oratab.DEFAULT_ORATAB_FILE));
    assertFalse(new File(home, "dbs/orapw+ASM").exists());
    assertNull(instance.status());
  }

  @Test
  public void recreateWritesThePfileAndIFileAndDeleteRemovesThem() throws Exception
  {
    // recreate writes the parameters as name=value lines to the pfile, and init+ASM.ora becomes a
    // single IFILE line pointing at it.
    ASMInstance asm = detected("10.2.0.1.0", "");
    asm.recreateASMInitfile();
    String pfile = base + "/admin/+ASM/pfile/init.ora";
    assertTrue(read(pfile).contains("asm_diskstring=/dev/raw/*\n"));
    assertEquals("IFILE='" + pfile + "'\n", read(home + "/dbs/init+ASM.ora"));
    // An empty password file exists so that deleteASM has one to remove along with the oratab
    // entry, init file and pfile.
    write(home + "/dbs/orapw+ASM", "");
    asm.deleteASM(false);
    assertNull(instance.status());
    assertEquals("", read(Oratab.DEFAULT_ORATAB_FILE));
    assertFalse(new File(home, "dbs/orapw+ASM").exists());
    assertFalse(new File(home, "dbs/init+ASM.ora").exists());
    assertFalse(new File(pfile).exists());
  }

  @Test
  public void aSpfileOffItsDefaultPathIsNamedInTheIFile() throws Exception
  {
    // The spfile lies outside home/dbs, so the init file names it with SPFILE=. The spfile is
    // rebuilt from a pfile that is removed afterward.
    String spfile = base + "/spfile+ASM.ora";
    ASMInstance asm = detected("10.2.0.1.0", spfile);
    // Detection does not create home/dbs, so it is made here before the init file is written.
    new File(home, "dbs").mkdirs();
    asm.recreateASMInitfile();
    assertEquals("SPFILE='" + spfile + "'\n", read(home + "/dbs/init+ASM.ora"));
    assertTrue(log(instance).startsWith("create spfile='" + spfile + "' FROM pfile="));
    assertFalse(new File(base, "admin/+ASM/pfile/init.ora").exists());
  }

  ASMInstance withDiskGroups(String version) throws Exception
  {
    ASMInstance asm = detected(version, "");
    // DATA is NORMAL and mounted, FRA is HIGH and dismounted, and ODD has no type. The disks in
    // group 0 are not members: FORMER has a null size, and PROVISIONED has a path with a bar.
    String[] sql = {
        "create table v$asm_diskgroup (group_number number, name varchar2(30), total_mb number(10), free_mb number(10),"
        + " usable_file_mb number(10), type varchar2(6), state varchar2(11))",
        "insert into v$asm_diskgroup values (1, 'DATA', 3000, 1200, 550, 'NORMAL', 'MOUNTED'),"
        + " (2, 'FRA', 1000, 900, 250, 'HIGH', 'DISMOUNTED'), (3, 'ODD', 600, 300, 300, null, 'MOUNTED')",
        "create table v$asm_template (group_number number, name varchar2(30))",
        "insert into v$asm_template values (1, 'DATAFILE'), (1, 'ONLINELOG'), (2, 'ARCHIVELOG')",
        "create table v$asm_disk (group_number number, path varchar2(256), header_status varchar2(12),"
        + " name varchar2(30), failgroup varchar2(30), total_mb number(10))",
        "insert into v$asm_disk values (0, '/dev/c', 'CANDIDATE', null, null, 500),"
        + " (0, '/dev/b', 'FORMER', null, null, null), (0, '/dev/x|y', 'PROVISIONED', null, null, 100),"
        + " (1, '/dev/a', 'MEMBER', 'DATA_0000', 'FG1', 1500), (0, '/dev/u', 'UNKNOWN', null, null, 10)"};
    for (int i = 0; i < sql.length; i++)
      instance.run(sql[i]);
    instance.statementLog().delete();
    return asm;
  }

  static String groups(ASMInstance asm)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < asm.getNumberOfDiskGroups(); i++)
    {
      DiskGroup dg = asm.getDiskGroupAt(i);
      text.append(dg + "|" + dg.getSize() + "|" + dg.getFreeSize() + "|" + dg.getType() + "|" + dg.getState() + " ");
    }
    return text.toString();
  }

  static String disks(ASMInstance asm, int mode)
  {
    asm.loadCandidateDisks(mode);
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < asm.m_candidateDiskList.size(); i++)
    {
      MemberDisk disk = (MemberDisk) asm.m_candidateDiskList.elementAt(i);
      text.append(disk.getPath() + "|" + disk.getHeaderStatus() + "|" + disk.getName() + "|" + disk.getFailGroup()
                  + "|" + disk.getSize() + " ");
    }
    return text.toString();
  }

  @Test
  public void listsDiskGroupsTheBestOneAndItsTemplates() throws Exception
  {
    ASMInstance asm = withDiskGroups("10.2.0.1.0");
    asm.loadDiskGroups();
    // At 10.2.0.1.0 free space is usable_file_mb (550, 250, 300). At 10.1.0.3.0 it is free_mb
    // divided by the mirror count: DATA 1200/2 = 600, FRA 900/3 = 300, and ODD 300/1 = 300. A null
    // type prints as empty.
    assertEquals("DATA|3000|550|NORMAL|MOUNTED FRA|1000|250|HIGH|DISMOUNTED ODD|600|300||MOUNTED ", groups(asm));
    // DATA is expected: it is mounted and has the most usable space, 550 against ODD's 300, while
    // FRA is dismounted.
    assertEquals("DATA", asm.getBestDiskgroup());
    // With no name, DATA's DATAFILE and ONLINELOG are returned. An unknown group name yields null,
    // and so does index 3, which is past the three groups.
    assertEquals("[DATAFILE, ONLINELOG]", asm.getTemplates().toString());
    assertEquals("[ARCHIVELOG]", asm.getTemplates("FRA").toString());
    assertNull(asm.getTemplates("NONE"));
    assertNull(asm.getDiskGroupAt(3));
    assertTrue(asm.isDiskGroupMounted("DATA") && !asm.isDiskGroupMounted("FRA"));
    asm.setVersion("10.1.0.3.0");
    asm.loadDiskGroups();
    assertEquals("DATA|3000|600|NORMAL|MOUNTED FRA|1000|300|HIGH|DISMOUNTED ODD|600|300||MOUNTED ", groups(asm));
  }

  @Test
  public void listsCandidateAllAndMemberDisks() throws Exception
  {
    ASMInstance asm = withDiskGroups("10.2.0.1.0");
    // Candidate mode keeps CANDIDATE and FORMER disks sorted by path and shows a null size as 0.
    // All mode adds MEMBER and UNKNOWN. The PROVISIONED disk appears in neither list.
    assertEquals("/dev/b|FORMER|||0 /dev/c|CANDIDATE|||500 ", disks(asm, ASMInstance.SHOW_CANDIDATE));
    assertEquals("/dev/a|MEMBER|DATA_0000|FG1|1500 /dev/b|FORMER|||0 /dev/c|CANDIDATE|||500 /dev/u|UNKNOWN|||10 ",
                 disks(asm, ASMInstance.SHOW_ALL));
    asm.setCurrentDiskGroupName("DATA");
    // Member mode lists only the disks of the current disk group, which must be set first.
    assertEquals("/dev/a|MEMBER|DATA_0000|FG1|1500 ", disks(asm, ASMInstance.SHOW_MEMBER));
  }

  @Test
  public void createsOrExtendsMountsAndDropsFiles() throws Exception
  {
    ASMInstance asm = withDiskGroups("10.2.0.1.0");
    // EXTERNAL and HIGH become a capitalised redundancy clause, while normal and null give none.
    // Several disks are joined with a comma and a newline. An existing group with no disks issues
    // nothing. An existing dismounted group is mounted, gets event 15195, and then has the disk
    // added.
    asm.setupInitialDiskGroup("/dev/b,/dev/c", "new", "external");
    asm.setupInitialDiskGroup("/dev/b", "n2", "HIGH");
    asm.setupInitialDiskGroup("/dev/b", "n3", "normal");
    asm.setupInitialDiskGroup("/dev/b", "n4", null);
    asm.setupInitialDiskGroup(null, "data", null);
    asm.setupInitialDiskGroup("/dev/c", "fra", "high");
    asm.loadDiskGroups();
    // Only the dismounted FRA is mounted one by one, and mountDiskGroup issues nothing for the
    // already mounted DATA; ALL MOUNT and the file drop follow.
    asm.iterateAndMountAllDiskGroups();
    asm.mountDiskGroup("DATA");
    asm.mountAllDiskGroups();
    asm.dropFileOnDiskGroup("DATA", "+DATA/orcl/users.dbf");
    assertEquals("create diskgroup new External REDUNDANCY DISK '/dev/b', \n'/dev/c'\n"
                 + "create diskgroup n2 High REDUNDANCY DISK '/dev/b'\n"
                 + "create diskgroup n3 DISK '/dev/b'\ncreate diskgroup n4 DISK '/dev/b'\n"
                 + "alter diskgroup fra MOUNT\nalter session set events '15195 trace name context forever, level 40'\n"
                 + "alter diskgroup fra ADD DISK '/dev/c'\nalter diskgroup FRA MOUNT\nalter diskgroup ALL MOUNT\n"
                 + "alter diskgroup DATA drop file '+DATA/orcl/users.dbf'\n", log(instance));
  }

  @Test
  public void answersItsFactsAndRunsTheInstance() throws Exception
  {
    ASMInstance asm = detected("10.2.0.1.0", "");
    instance.run("create table gv$asm_client (db_name varchar2(8), status varchar2(12), instance_name varchar2(16))");
    // Only CONNECTED clients count, whatever their instance, and names are listed once, so ORCL
    // appears once while TEST is left out; an empty view yields null.
    instance.run("insert into gv$asm_client values ('ORCL', 'CONNECTED', '+ASM2'), ('ORCL', 'CONNECTED', '+ASM3'),"
                 + " ('SALES', 'CONNECTED', '+ASM'), ('TEST', 'DISCONNECTED', '+ASM2'), ('HR', 'CONNECTED', '+ASM2')");
    String[] clients = asm.getASMClients();
    java.util.Arrays.sort(clients);
    assertArrayEquals(new String[] {"HR", "ORCL"}, clients);
    instance.run("delete from gv$asm_client");
    assertNull(asm.getASMClients());
    assertEquals("+ASM", asm.retrieveDBUniqueName());
    // The port comes from the seeded local_listener on 1530, and the null core_dump_dest gives a
    // null cDumpDest.
    assertEquals("1530", asm.getASMPort());
    assertEquals(java.net.InetAddress.getLocalHost().getHostName(), asm.getASMHost());
    assertEquals(base + "/admin/+ASM/bdump", asm.getbDumpDest());
    assertNull(asm.getcDumpDest());
    assertEquals(base + "/admin/+ASM/udump", asm.getuDumpDest());
    assertEquals(base + "/admin/+ASM/pfile", asm.getpFileDest());
    // Mode 1 logs shutdown immediate; mode 0 on the stopped instance adds nothing to the log.
    asm.shutdown(1);
    assertNull(instance.status());
    asm.shutdown(0);
    // ORA-01034 is not ignorable, so executeSQL on the stopped instance throws until startup mount
    // brings it to MOUNTED.
    assertFalse(asm.getStepErrorHandler().isIgnorable("ORA-01034"));
    assertTrue(asm.getStepErrorHandler().isIgnorable("ORA-15000"));
    try
    {
      asm.executeSQL("alter diskgroup DATA check all");
      fail();
    }
    catch (SQLFatalErrorException e)
    {
      assertTrue(e.getMessage().startsWith("ORA-01034"));
    }
    asm.startup("mount");
    assertEquals("MOUNTED", instance.status());
    asm.executeSQL("alter diskgroup DATA check all");
    assertEquals("shutdown immediate\nstartup mount\nalter diskgroup DATA check all\n", log(instance));
  }
}
