package oracle.sysman.assistants.util.asm;

import static oracle.sysman.assistants.util.asm.ASMFindTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.sysman.assistants.util.Oratab;
import oracle.sysman.assistants.util.StandInFixture;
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
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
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
}
