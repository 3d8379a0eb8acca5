/*
 * Tests how ASMInstance finds an ASM entry in the oratab and how validateASM and validateCSS rank
 * ASM and CSS states held in the css.present, css.running and css.version registry keys. It also
 * covers registration through emca and the quoting ASMParameters applies to list values.
 * getInstance hands out one shared object, so setUp and tearDown call cleanup and destroy on it,
 * and setUp also empties the state folder so the oratab and registry start blank. The static
 * helpers are imported by ASMInstanceTest as well.
 */
package oracle.sysman.assistants.util.asm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.Oratab;
import oracle.sysman.assistants.util.StandInFixture;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.OPSAttributes;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.emcp.exception.EMConfigException;
import standin.Instance;
import standin.StandIn;

/**
 * Finding ASM and CSS, registering with a central agent; and the rules of
 * validateASM, the version comparisons and the list values of ALTER SYSTEM.
 */
public class ASMFindTest
{
  /**
   * ORACLE_BASE lies in the state folder, so admin folders are removed by reset; ops adds a
   * two-node cluster with node1 local.
   */
  static StepContext context(String home, boolean ops)
  {
    CommonAttributes common = new CommonAttributes();
    common.setVariable("ORACLE_HOME", home);
    common.setVariable("ORACLE_BASE", new File(StandIn.dir(), "base").getPath());
    common.setVariable("SID", "orcl");
    common.setPassword(CommonAttributes.SYSDBA_USER_NAME, "secret");
    if (ops)
      common.setOPSAttributes(new OPSAttributes(new String[] {"node1", "node2"}, "node1", null));
    // The logging folder is the state folder itself.
    return new StepContext(common, new InitParamAttributes(null, null), null, null,
                           StandIn.dir().getPath(), new MessageHandler());
  }

  static void write(String file, String text) throws IOException
  {
    // getAbsoluteFile comes first so a bare relative name still has a parent folder to create.
    new File(file).getAbsoluteFile().getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file))
    {
      out.write(text);
    }
  }

  static void registry(String... pairs)
  {
    Properties props = StandIn.registry();
    for (int i = 0; i < pairs.length; i += 2)
      props.setProperty(pairs[i], pairs[i + 1]);
    StandIn.saveRegistry(props);
  }

  static String read(String file) throws IOException
  {
    File f = new File(file);
    // A missing file reads as an empty string, which lets tests assert that a file was removed or
    // never written.
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  /**
   * Starts the +ASM instance and gives it the tables ASM answers from.
   */
  static Instance seed(String sid, String version, String spfile) throws Exception
  {
    // A full startup opens the instance so the tables below can be created.
    Instance instance = Instance.open(sid);
    instance.startup("");
    // v$instance.version is the version ASM reports. The v$parameter rows give a two-item
    // diskgroup list, a null core_dump_dest, and a local_listener on port 1530.
    String[] sql = {
        "create table v$instance (instance_name varchar2(16), version varchar2(17), status varchar2(12))",
        "insert into v$instance values ('" + sid + "', '" + version + "', null)",
        "create table v$parameter (name varchar2(80), value varchar2(512))",
        "insert into v$parameter values ('instance_type', 'asm'), ('spfile', '" + spfile + "'),"
        + " ('asm_diskstring', '/dev/raw/*'), ('asm_diskgroups', 'DATA, FRA'), ('db_unique_name', '+ASM'),"
        + " ('core_dump_dest', null), ('local_listener', '(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1530))')"};
    for (int i = 0; i < sql.length; i++)
      instance.run(sql[i]);
    // Dropping the log leaves only the statements ASMInstance issues for later assertions.
    instance.statementLog().delete();
    return instance;
  }

  static String log(Instance instance) throws Exception
  {
    return read(instance.statementLog().getPath());
  }

  String home;

  @Before
  public void setUp() throws IOException
  {
    StandInFixture.reset();
    ASMInstance.cleanup();
    ASMInstance.destroy();
    home = StandInFixture.newHome("asmhome");
    // By default CSS is present, running and at 10.2.0.1.0, so each test changes only the key it
    // checks.
    registry("css.present", "true", "css.running", "true", "css.version", "10.2.0.1.0");
  }

  @After
  public void tearDown()
  {
    ASMInstance.cleanup();
    ASMInstance.destroy();
  }

  @Test
  public void findsTheFirstASMEntryAndValidatesIt() throws Exception
  {
    seed("+ASM", "10.2.0.1.0", "");
    // The comment line and the database entry are skipped, and +ASM is taken over the later +ASM2
    // because it comes first.
    write(Oratab.DEFAULT_ORATAB_FILE, "# entries\norcl:/db:Y\n+ASM:" + home + ":N\n+ASM2:/other:N\n");
    ASMInstance asm = ASMInstance.getInstance(context("/db", false));
    // The same object comes back for a new context, which is why the shared instance is destroyed
    // around each test.
    assertSame(asm, ASMInstance.getInstance(context("/db", false)));
    assertTrue(asm.isASMPresent());
    assertEquals("+ASM", asm.getSID());
    assertEquals(home, asm.getASMOracleHome());
    assertEquals(home, asm.getASMSourceOracleHome());
    // A present ASM still ranks as ASM_PRESENT once CSS stops.
    registry("css.running", "false");
    assertEquals(ASMInstance.ASM_PRESENT, asm.validateASM());
  }

  @Test
  public void withoutASMTheCSSStateDecides() throws Exception
  {
    // With no oratab there is no ASM, so the home falls back to the context's home and the port to
    // 1521.
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    assertFalse(asm.isASMPresent());
    assertEquals(home, asm.getASMOracleHome());
    assertEquals("1521", asm.getASMPort());
    assertEquals(ASMInstance.NO_ASM_PRESENT, asm.validateASM());
    registry("css.version", "10.1.0.3.0");
    // The checks rank in this order: an older CSS version gives CSS_NOT_COMPATIBLE, a stopped CSS
    // outranks that, and an absent CSS outranks both.
    assertEquals(ASMInstance.CSS_NOT_COMPATIBLE, asm.validateASM());
    registry("css.running", "false");
    assertEquals(ASMInstance.CSS_NOT_RUNNING, asm.validateASM());
    registry("css.present", "false");
    assertEquals(ASMInstance.CSS_NOT_PRESENT, asm.validateASM(false));
    assertEquals(ASMInstance.CSS_NOT_PRESENT, asm.validateCSS());
  }

  @Test
  public void anASMThatCannotStartYieldsToCSS() throws Exception
  {
    // The entry names a home that does not exist. While CSS runs this ranks as ASM_NOT_STARTABLE,
    // but a stopped CSS is reported instead.
    write(Oratab.DEFAULT_ORATAB_FILE, "+ASM:" + new File(StandIn.dir(), "nohome") + ":N\n");
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    assertEquals(ASMInstance.ASM_NOT_STARTABLE, asm.validateASM());
    registry("css.running", "false");
    assertEquals(ASMInstance.CSS_NOT_RUNNING, asm.validateASM());
  }

  @Test
  public void cssIsCheckedOnlyBelowTheCurrentVersion() throws Exception
  {
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    registry("css.version", "10.1.0.3.0");
    // With no ASM detected the version reads 10.1.0.2.0. At that version, CSS at 10.1.0.3.0 is not
    // compatible. Once ASM is set to 10.2.0.1.0 the same CSS passes. With ASM at 10.1, CSS 10.2
    // passes and 9.2.0.8.0 does not.
    assertEquals("10.1.0.2.0", asm.getASMVersion());
    assertFalse(asm.isCSSCompatible());
    asm.setVersion("10.2.0.1.0");
    assertTrue(asm.isCSSCompatible());
    asm.setVersion("10.1");
    registry("css.version", "10.2");
    assertTrue(asm.isCSSCompatible());
    registry("css.version", "9.2.0.8.0");
    assertFalse(asm.isCSSCompatible());
  }

  /**
   * OCR_DEVELOPER_ENV is read from the environment, so a child process checks it.
   */
  @Test
  public void ocrDeveloperEnvSkipsTheCSSChecks() throws Exception
  {
    registry("css.present", "false");
    // The child JVM gets the same classpath and oratab path and runs main with the home. The
    // environment variable is set only on the child because the current process cannot change its
    // own environment.
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "-Doratab.file=" + Oratab.DEFAULT_ORATAB_FILE,
        getClass().getName(), home);
    builder.environment().put("OCR_DEVELOPER_ENV", "yes");
    Process child = builder.redirectErrorStream(true).start();
    String output = new String(child.getInputStream().readAllBytes()).trim();
    assertEquals(0, child.waitFor());
    // Although css.present is false, the variable makes all three checks report a healthy CSS.
    assertEquals(ASMInstance.NO_ASM_PRESENT + " " + ASMInstance.CSS_OK + " true", output);
  }

  /**
   * Prints validateASM, validateCSS and isCSSCompatible separated by spaces, for the parent test
   * to compare.
   */
  public static void main(String[] args)
  {
    ASMInstance asm = ASMInstance.getInstance(context(args[0], false));
    System.out.println(asm.validateASM() + " " + asm.validateCSS() + " " + asm.isCSSCompatible());
  }

  @Test
  public void registersWithTheCentralAgentThroughEmca() throws Exception
  {
    // emca runs from the stubs/bin link in the central home, and the command log shows it was
    // called with the ASM SID and home.
    write(Oratab.DEFAULT_ORATAB_FILE, "+ASM:" + home + ":N\n");
    String central = StandInFixture.newHome("central");
    ASMInstance asm = ASMInstance.getInstance(context(home, false));
    asm.registerWithCentralAgent(central);
    assertEquals("emca -config asm -sid +ASM -asm_home " + home + "\n",
                 read(new File(StandIn.dir(), StandIn.COMMAND_LOG).getPath()));
    // A nonzero emca exit must surface as an EMConfigException that is not a warning.
    registry("emca.exit", "1");
    try
    {
      asm.registerWithCentralAgent(central);
      fail();
    }
    catch (EMConfigException e)
    {
      assertFalse(e.isWarning());
    }
  }

  @Test
  public void listValuesAreQuotedForAlterSystem()
  {
    // Items are split on commas and trimmed, their single or double quotes are stripped, and each
    // is rewrapped in single quotes, so an empty value gives ''. Appending treats a null or empty
    // list as no list and drops repeats: a, b plus b,c gives 'a','b','c'.
    assertEquals("'a','b'", ASMParameters.parseParameter("a, b"));
    assertEquals("'a','b'", ASMParameters.parseParameter("'a',\"b\""));
    assertEquals("'/dev/raw/*'", ASMParameters.parseParameter("/dev/raw/*"));
    assertEquals("''", ASMParameters.parseParameter(""));
    assertEquals("'DATA'", ASMParameters.appendNparseParameter(null, "DATA"));
    assertEquals("'/dev/a*','/dev/b*'", ASMParameters.appendNparseParameter("'/dev/a*'", "/dev/b*"));
    assertEquals("'a','b','c'", ASMParameters.appendNparseParameter("a, b", "b,c"));
    assertEquals("'a'", ASMParameters.appendNparseParameter("", "a"));
  }
}
