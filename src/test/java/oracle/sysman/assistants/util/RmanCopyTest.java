/*
 * Runs RmanCopy's control-file copy, datafile copy and file deletion against an instance seeded by
 * SourceDatabase. It then checks the generated SQL scripts, the statement log and the instance
 * status. seed builds the context with the instance OPEN, reads its file attributes, then applies
 * the status the test asks for; tearDown closes the context's SQL interface. The last tests show
 * that RmanCopy restarts the instance only into the mode its script needs, and turns a failing
 * script into a StepExecutionException.
 */
package oracle.sysman.assistants.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.sysman.assistants.util.attributes.CloneDatabaseAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseFileAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatafileAttributes;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Instance;

/**
 * Copying and deleting files on a seeded stand-in instance, and how RmanCopy puts the instance in the
 * mode a script needs.
 */
public class RmanCopyTest
{
  private static final String DIR = SourceDatabase.DIR;
  /**
   * Set through seed or SourceDatabase.seed. tearDown closes its SQL interface when one was made.
   */
  private StepContext m_context;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
  }

  @After
  public void tearDown() throws Exception
  {
    if (m_context != null)
      m_context.getStepSQLInterface().done();
  }

  private CloneDatabaseFileAttributes seed(String status, CloneDatabaseAttributes clone, String spfile) throws Exception
  {
    // Always seeded OPEN, whatever status is asked. The file attributes are read before setStatus
    // applies the requested status.
    m_context = SourceDatabase.seed("OPEN", clone, spfile);
    CloneDatabaseFileAttributes files = m_context.getCloneDatabaseFileAttributes();
    files.setDatabaseFileAttributes(m_context, false);
    SourceDatabase.setStatus(status);
    return files;
  }

  private String log() throws Exception
  {
    return SourceDatabase.statementLog();
  }

  private String script(String name) throws Exception
  {
    // Reads the named script or spool file that SourceDatabase.loggingFile finds for this context.
    return SourceDatabase.loggingFile(m_context, name);
  }

  @Test
  public void copiesControlFilesInNomount() throws Exception
  {
    CloneDatabaseFileAttributes files = seed("OPEN", new CloneDatabaseAttributes(false, false, false, true), "/dbs/spfile");
    // Control files keep their names but move under /u02/clone.
    files.setControlfileNames("/u02/clone");
    RmanCopy.copyControlfile(m_context);

    // The quote in control'02.ctl is doubled inside the SQL literal, and each copy is followed by
    // deleting the original.
    assertTrue(script("rmanCopyControlFile.sql").contains(
        "  dbms_backup_restore.COPYCONTROLFILE('" + DIR + "control''02.ctl', '/u02/clone/control''02.ctl', :recid, :stamp, :fullname);\n"
        + "  dbms_output.put_line(' Controlfile copy done.');\n"
        + "  dbms_output.put_line(' Deleting the original copy ... ');\n"
        + "  dbms_backup_restore.deletefile('" + DIR + "control''02.ctl');\n"));
    String log = log();
    // From OPEN, the instance is shut down and started NOMOUNT before the script runs, which
    // leaves it STARTED.
    assertTrue(log, log.startsWith("shutdown immediate\nstartup NOMOUNT\nvariable fullname varchar2(512)\n"));
    assertTrue(log.contains("COPYCONTROLFILE('" + DIR + "control03.ctl', '/u02/clone/control03.ctl'"));
    assertEquals("STARTED", Instance.open(SourceDatabase.SID).status());
    String spool = SourceDatabase.loggingFile(m_context, "RmanCopy.log");
    // The spool turns echo off and carries a timestamp line of eight digits, a space and hh:mm:ss.
    assertTrue(spool, spool.contains("set echo off;") && spool.matches("(?s).*\n\\d{8} \\d\\d:\\d\\d:\\d\\d\n.*"));
  }

  @Test
  public void copiesNamedDatafilesAndSwitchesToTheCopies() throws Exception
  {
    CloneDatabaseFileAttributes files = seed("MOUNTED", new CloneDatabaseAttributes(false, true, true, true), "/dbs/spfile");
    // OFA naming puts the datafiles under /u03/clone.
    files.OFAEnabling("/u03", "clone");
    // A copy recorded before, which the reset removes
    SourceDatabase.sqlplus(m_context.getCommonAttributes().getOracleHome(),
        "execute dbms_backup_restore.COPYDATAFILE(4, '/u09/users01.dbf', :fullname, :recid, :stamp)\n"
        + "update v$datafile_copy set recid = 50;\n");
    // From MOUNTED, no restart is logged. The switch uses the new copy of file 4, never the copy
    // with recid 50.
    RmanCopy.copyDatafiles(m_context);

    String copy = script("rmanCopyDatafile.sql");
    assertTrue(copy.contains("execute sys.dbms_backup_restore.resetCfileSection(dbms_backup_restore.RTYP_DFILE_COPY);\n"));
    assertTrue(copy.contains("  dbms_backup_restore.COPYDATAFILE(4, '/u03/clone/users01.dbf', :fullname, :recid, :stamp);\n"
                             + "  dbms_output.put_line(' Datafile copied: ' || :fullname);\n"
                             + "  dbms_output.put_line(' Deleting the original copy ... ');\n"
                             + "  dbms_backup_restore.deletefile('" + DIR + "users01.dbf');\n"));
    String log = log();
    assertFalse(log, log.contains("startup") || log.contains("shutdown") || log.contains("switchToCopy(50,"));
    assertTrue(script("rmanSwitchDatafile.sql").contains("  dbms_backup_restore.switchToCopy(4, "));
    // Each new name is the old one with the source directory replaced by /u03/clone/.
    for (CloneDatafileAttributes df : files.getDatafileAttributes())
      assertEquals(df.getName().replace(DIR, "/u03/clone/"), df.getNewName());
  }

  @Test
  public void copiesDatafilesToOmfNamesFromThePfile() throws Exception
  {
    CloneDatabaseFileAttributes files = seed("OPEN", new CloneDatabaseAttributes(true, false, true, false), null);
    // A v$parameter holding db_create_file_dest makes the script name copies with getOMFFileName.
    SourceDatabase.sqlplus(m_context.getCommonAttributes().getOracleHome(),
        "create table v$parameter (name varchar2(80), value varchar2(512));\n"
        + "insert into v$parameter values ('db_create_file_dest', '/u05/omf');\n");
    RmanCopy.copyDatafiles(m_context);

    String copy = script("rmanCopyDatafile.sql");
    assertTrue(copy.contains("declare\n  oracle_version number;\n  tbsName varchar2(30);\n  omfname varchar2(512) := NULL;\nbegin \n"));
    // Each file's tablespace is looked up and the copy runs only when an OMF name comes back.
    assertTrue(copy.contains("  SELECT ts.name INTO tbsName FROM V$DATAFILE df, V$TABLESPACE ts WHERE df.file# = 3 and df.ts# = ts.ts#;\n"
                             + "  dbms_backup_restore.getOMFFileName(tbsName, omfname);\n"
                             + "  IF (omfname is NOT NULL)\n  THEN\n"
                             + "    dbms_backup_restore.COPYDATAFILE(3, omfname, :fullname, :recid, :stamp);\n  END IF;\n"));
    // OMF copies neither reset copy records nor delete the originals.
    assertFalse(copy.contains("resetCfileSection") || copy.contains("deletefile"));
    String home = m_context.getCommonAttributes().getOracleHome();
    // With no spfile, the instance mounts with the home's initORCL.ora.
    assertTrue(log().startsWith("shutdown immediate\nstartup MOUNT pfile='" + home + "/dbs/initORCL.ora'\n"));
    // New names start with the OMF directory, o1_mf_ and the lower-cased tablespace name.
    for (CloneDatafileAttributes df : files.getDatafileAttributes())
      assertTrue(df.getNewName(), df.getNewName().startsWith("/u05/omf/o1_mf_" + df.m_tblSpace.toLowerCase() + "_"));
  }

  @Test
  public void deletesEveryFileOfTheMountedDatabase() throws Exception
  {
    seed("OPEN", new CloneDatabaseAttributes(false, false, false, false), "/dbs/spfile");
    RmanCopy.deleteDatabaseFiles(m_context);

    String delete = script("rmanDeleteDatabaseFiles.sql");
    StringBuffer expected = new StringBuffer("  dbms_output.put_line(' Delete datafiles');\n");
    // Expected order is datafiles, control files, temp files, then log files, each group after its
    // put_line header. A leading # marks a header in the list.
    for (String name : new String[] { "system01.dbf", "undotbs01.dbf", "sysaux01.dbf", "users01.dbf", "#controlfiles",
                                      "control01.ctl", "control''02.ctl", "control03.ctl", "#tempfiles", "temp01.dbf",
                                      "#logfiles", "redo01a.log", "redo01b.log", "redo02.log" })
      expected.append(name.startsWith("#") ? "  dbms_output.put_line(' Delete " + name.substring(1) + "');\n"
                      : "  dbms_backup_restore.deletefile('" + DIR + name + "');\n");
    assertTrue(delete, delete.contains("begin \n" + expected + "end;\n/\n"));
    // Deletion shuts down, mounts, aborts and starts NOMOUNT before running its block.
    assertTrue(log().startsWith("shutdown immediate\nstartup MOUNT\nshutdown abort\nstartup NOMOUNT\nbegin \n"));
  }

  @Test
  public void restartsTheInstanceOnlyWhenNotInTheScriptsMode() throws Exception
  {
    // Seeded with no status, so each case sets its own.
    m_context = SourceDatabase.seed(null, new CloneDatabaseAttributes(false, false, false, false), "/dbs/spfile");
    // Restart per status: none just starts NOMOUNT, OPEN shuts down immediate first, MOUNTED
    // aborts first, and STARTED needs nothing.
    String[][] cases = { { null, "startup NOMOUNT\n" }, { "OPEN", "shutdown immediate\nstartup NOMOUNT\n" },
                         { "MOUNTED", "shutdown abort\nstartup NOMOUNT\n" }, { "STARTED", "" } };
    for (String[] c : cases)
    {
      SourceDatabase.setStatus(c[0]);
      RmanCopy.copyControlfile(m_context);
      assertTrue(c[0] + ": " + log(), log().startsWith(c[1] + "variable fullname"));
    }
  }

  @Test
  public void failedScriptIsAStepExecutionException() throws Exception
  {
    m_context = SourceDatabase.seed(null, new CloneDatabaseAttributes(false, false, false, false), "/dbs/spfile");
    // Another connection holds the instance's tables, so the script's queries fail
    try (Connection held = DriverManager.getConnection("jdbc:h2:file:"
             + new File(Instance.open(SourceDatabase.SID).folder(), "db").getAbsolutePath()))
    {
      // The failed query surfaces as a StepExecutionException whose message starts with the
      // database's error text.
      RmanCopy.copyControlfile(m_context);
      fail();
    }
    catch (StepExecutionException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-90020: "));
    }
    // The NOMOUNT startup is logged even though the script then failed.
    assertTrue(log().startsWith("startup NOMOUNT\n"));
  }
}
