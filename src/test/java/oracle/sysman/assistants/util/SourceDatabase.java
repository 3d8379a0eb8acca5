/*
 * Builds a database fixture for step tests. seed makes a fresh home and pipes SEED through that
 * home's sqlplus, which creates dictionary tables whose file names all sit under DIR. It then sets
 * the requested status and wraps the home in a StepContext that has a logs folder. setStatus,
 * statementLog and loggingFile let a test restart the instance and read back the statements and
 * log files a step produced. sqlplus always exports SID as ORACLE_SID, so every call reaches the
 * same instance.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import oracle.sysman.assistants.util.attributes.CloneDatabaseAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseFileAttributes;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.step.StepContext;
import standin.Instance;

/**
 * A stand-in instance seeded through its sqlplus client as a source database (three control
 * files, datafiles in four tablespaces, a tempfile, two redo groups), and a StepContext on it.
 */
public class SourceDatabase
{
  public static final String SID = "ORCL";
  public static final String DIR = "/u01/oradata/orcl/";

  /**
   * The script opens with startup so the tables can be created, and closes with exit plus an empty
   * element so the joined text ends in a newline. The doubled quote in the second control file
   * name is read by SQL as one quote, so the stored name is control'02.ctl. v$datafile and
   * v$tablespace reuse file_id as ts#, so file 4 maps to USERS. TEMP appears only in the
   * tablespace and tempfile tables. Sizes are whole MiB: 314572800 is 300, 5242880 is 5, and the
   * redo groups are 50 and 100.
   */
  private static final String SEED = String.join("\n",
      "startup",
      "create schema sys;",
      "create table v$instance (instance_name varchar2(16), status varchar2(12));",
      "insert into v$instance values ('orcl', null);",
      "create table v$controlfile (name varchar2(513));",
      "insert into v$controlfile values ('" + DIR + "control01.ctl'), ('" + DIR + "control''02.ctl'), ('" + DIR + "control03.ctl');",
      "create table sys.dba_tablespaces (tablespace_name varchar2(30), contents varchar2(9), block_size number);",
      "insert into sys.dba_tablespaces values ('SYSTEM', 'PERMANENT', 8192), ('UNDOTBS1', 'UNDO', 8192),",
      "  ('SYSAUX', 'PERMANENT', 8192), ('USERS', 'PERMANENT', 16384), ('TEMP', 'TEMPORARY', 8192);",
      "create table sys.dba_data_files (file_id number, file_name varchar2(513), tablespace_name varchar2(30),",
      "  bytes number, autoextensible varchar2(3));",
      "insert into sys.dba_data_files values (1, '" + DIR + "system01.dbf', 'SYSTEM', 314572800, 'YES'),",
      "  (2, '" + DIR + "undotbs01.dbf', 'UNDOTBS1', 26214400, 'YES'), (3, '" + DIR + "sysaux01.dbf', 'SYSAUX', 125829120, 'YES'),",
      "  (4, '" + DIR + "users01.dbf', 'USERS', 5242880, 'NO');",
      "create table sys.dba_temp_files (file_id number, file_name varchar2(513), tablespace_name varchar2(30), bytes number);",
      "insert into sys.dba_temp_files values (1, '" + DIR + "temp01.dbf', 'TEMP', 20971520);",
      "create table v$datafile (file# number, ts# number, name varchar2(513));",
      "insert into v$datafile select file_id, file_id, file_name from sys.dba_data_files;",
      "create table v$tablespace (ts# number, name varchar2(30));",
      "insert into v$tablespace select file_id, tablespace_name from sys.dba_data_files;",
      "create table v$tempfile (file# number, name varchar2(513));",
      "insert into v$tempfile select file_id, file_name from sys.dba_temp_files;",
      "create table v$log (group# number, thread# number, bytes number);",
      "insert into v$log values (1, 1, 52428800), (2, 1, 104857600);",
      "create table v$logfile (group# number, member varchar2(513));",
      "insert into v$logfile values (1, '" + DIR + "redo01a.log'), (1, '" + DIR + "redo01b.log'), (2, '" + DIR + "redo02.log');",
      "exit", "");

  /**
   * Seeds the instance in a new home and leaves it in a status (see setStatus).
   * @param spfile the spfile, or null to start from the pfile
   */
  public static StepContext seed(String status, CloneDatabaseAttributes clone, String spfile) throws Exception
  {
    // newHome creates a bin link, and a second seed without a reset of the state folder would
    // throw because that link already exists.
    String home = StandInFixture.newHome("home");
    sqlplus(home, SEED);
    // After SEED's startup the instance is open, so setStatus has to restart it into the requested
    // status and drop the seeding statements from the log.
    setStatus(status);

    CommonAttributes common = new CommonAttributes();
    common.setVariable("ORACLE_HOME", home);
    common.setVariable("SID", SID);
    common.setPassword(CommonAttributes.SYSDBA_USER_NAME, "secret");
    File logs = new File(home, "logs");
    logs.mkdirs();
    // The pfile path keeps the {ORACLE_HOME} placeholder, and its initORCL.ora name matches SID.
    return new StepContext(common, new InitParamAttributes("{ORACLE_HOME}/dbs/initORCL.ora", spfile), clone,
                           new CloneDatabaseFileAttributes(), logs.getPath(), new MessageHandler());
  }

  /**
   * Puts the instance in a status (STARTED, MOUNTED, OPEN, or null: down) and empties its
   * statement log.
   */
  public static void setStatus(String status) throws Exception
  {
    Instance instance = Instance.open(SID);
    // A null status means the instance is down, and only a running instance is aborted before the
    // restart.
    if (instance.status() != null)
      instance.shutdown("abort");
    if (status != null)
      instance.startup(status.equals("STARTED") ? "nomount" : status.equals("MOUNTED") ? "mount" : "");
    // Clearing the log means a later statementLog returns only what the code under test ran.
    instance.statementLog().delete();
  }

  /**
   * Runs commands through the home's sqlplus on the SID; its output.
   */
  public static String sqlplus(String home, String commands) throws IOException, InterruptedException
  {
    // -S silences banners and /nolog starts without a login; stderr is merged so the returned text
    // holds errors as well.
    ProcessBuilder builder = new ProcessBuilder(home + "/bin/sqlplus", "-S", "/nolog").redirectErrorStream(true);
    builder.environment().put("ORACLE_SID", SID);
    Process process = builder.start();
    try (OutputStream in = process.getOutputStream())
    {
      // Closing the stream ends sqlplus's input, so it stops even without an exit line; the bytes
      // use the platform charset.
      in.write(commands.getBytes());
    }
    // Output is read to the end before waitFor, so a full pipe cannot stall the child process.
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  public static String statementLog() throws IOException
  {
    File log = Instance.open(SID).statementLog();
    // The log is absent right after setStatus, and that case reads as an empty string.
    return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
  }

  public static String loggingFile(StepContext context, String name) throws IOException
  {
    // Throws if the step never wrote the named file in the context's logging folder.
    return new String(Files.readAllBytes(new File(context.getLoggingFolder(), name).toPath()));
  }
}
