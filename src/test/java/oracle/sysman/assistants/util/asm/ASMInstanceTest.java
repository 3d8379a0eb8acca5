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
 * Jobs 11, 12, 13 and 15 on a stand-in ASM instance.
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
    base = new File(StandIn.dir(), "base").getPath();
    instance = Instance.open("+ASM");
  }

  @After
  public void tearDown()
  {
    ASMInstance.cleanup();
    ASMInstance.destroy();
  }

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
    seed("+ASM", "10.2.0.1.0", "").shutdown("immediate");
    write(Oratab.DEFAULT_ORATAB_FILE, "+ASM:" + home + ":N\n");
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    asm.detectASMInstance();
    assertTrue(asm.isASMRunning());
    assertTrue(asm.m_isStartedInThisSession);
    assertEquals("OPEN", instance.status());
    assertEquals("10.2.0.1.0", asm.getASMVersion());
    assertEquals("/dev/raw/*", asm.getASMParameters().getDBParameter("ASM_DISKSTRING").getStringValue());
    assertFalse(asm.getASMParameters().getDBParameter("core_dump_dest").isInclude());
    assertTrue(asm.getASMParameters().getDBParameter("db_unique_name").isInclude());
    assertFalse(asm.getASMParameters().useSPFile());
    assertEquals("shutdown immediate\nstartup\n", log(instance));
  }

  StepContext withListener(int port) throws Exception
  {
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
    assertEquals("+ASM:" + home + ":N\n", read(Oratab.DEFAULT_ORATAB_FILE));
    assertTrue(new File(home, "dbs/orapw+ASM").exists());
    assertTrue(read(StandIn.dir() + "/" + StandIn.COMMAND_LOG).startsWith("orapwd force=y file=" + home + "/dbs/orapw+ASM"));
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
    ASMInstance asm = detected("10.2.0.1.0", "");
    asm.recreateASMInitfile();
    String pfile = base + "/admin/+ASM/pfile/init.ora";
    assertTrue(read(pfile).contains("asm_diskstring=/dev/raw/*\n"));
    assertEquals("IFILE='" + pfile + "'\n", read(home + "/dbs/init+ASM.ora"));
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
    String spfile = base + "/spfile+ASM.ora";
    ASMInstance asm = detected("10.2.0.1.0", spfile);
    new File(home, "dbs").mkdirs();
    asm.recreateASMInitfile();
    assertEquals("SPFILE='" + spfile + "'\n", read(home + "/dbs/init+ASM.ora"));
    assertTrue(log(instance).startsWith("create spfile='" + spfile + "' FROM pfile="));
    assertFalse(new File(base, "admin/+ASM/pfile/init.ora").exists());
  }
}
