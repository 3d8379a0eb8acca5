/*
 * Runs a clone-planning flow from start to finish. It builds the common attributes and a step
 * context, then runs the seed script through the context's SQL engine. It then fills the clone
 * file attributes and gives every file a new name with OFAEnabling. Each control file, datafile,
 * tempfile and redo member is printed beside its new name. After RmanCopy handles the control
 * files and datafiles, the program prints rmanCopyControlFile.sql and rmanCopyDatafile.sql from
 * the logs folder, then the instance's statements.log. Order matters: the attributes are read only
 * after the script has run, and the printed names are the ones OFAEnabling set.
 */
import java.io.File;
import java.nio.file.Files;

import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.RmanCopy;
import oracle.sysman.assistants.util.attributes.CloneControlfileAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseFileAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatafileAttributes;
import oracle.sysman.assistants.util.attributes.CloneRedoLogGr;
import oracle.sysman.assistants.util.attributes.CloneTempfileAttributes;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.step.StepContext;

/**
 * Reads a source database's files from its instance, plans their names in a clone with
 * OFAEnabling, copies the control files and datafiles, and prints what was generated.
 * Arguments: the Oracle home, the seed script of the source database. The instance is the
 * stand-in of stubs/ (STANDIN_DIR names its state folder).
 */
public class CopyDatabaseFiles
{
  public static void main(String[] args) throws Exception
  {
    CommonAttributes common = new CommonAttributes();
    // The home is stored as an absolute path. The spfile path given to InitParamAttributes below
    // names it only through the {ORACLE_HOME} placeholder.
    common.setVariable("ORACLE_HOME", new File(args[0]).getAbsolutePath());
    common.setVariable("SID", "orcl");
    common.setPassword(CommonAttributes.SYSDBA_USER_NAME, "secret");
    // With STANDIN_DIR unset, the parent is null and this is a plain relative "logs" folder.
    // mkdirs creates the folder before the context is handed its path.
    File logs = new File(System.getenv("STANDIN_DIR"), "logs");
    logs.mkdirs();
    StepContext context = new StepContext(common,
                                          new InitParamAttributes(null, "{ORACLE_HOME}/dbs/spfileorcl.ora"),
                                          new CloneDatabaseAttributes(false, false, false, false),
                                          new CloneDatabaseFileAttributes(), logs.getPath(), new MessageHandler());
    SQLEngine engine = context.getStepSQLInterface();
    // The seed script must run before the file attributes are read, so that the source database
    // and its files exist when they are listed below.
    engine.executeScript(new File(args[1]).getAbsolutePath());

    CloneDatabaseFileAttributes files = context.getCloneDatabaseFileAttributes();
    files.setDatabaseFileAttributes(context, true);
    // From here on, getNewName and newMemberAt return the names OFAEnabling planned under
    // /u02/oradata.
    files.OFAEnabling("/u02/oradata", "clone");
    System.out.println("== Files of the source database and their names in the clone");
    for (CloneControlfileAttributes cf : files.getControlfileAttributes())
      System.out.println("control  " + cf.getName() + " -> " + cf.getNewName());
    for (CloneDatafileAttributes df : files.getDatafileAttributes())
      System.out.println("datafile " + df.getName() + " (" + df.m_tblSpace + ", " + df.m_size + " MB) -> " + df.getNewName());
    for (CloneTempfileAttributes tf : files.getTempfileAttributes())
      System.out.println("tempfile " + tf.getName() + " (" + tf.m_tblSpace + ", " + tf.m_size + " MB) -> " + tf.getNewName());
    for (CloneRedoLogGr group : files.getRedoLogGrAttributes())
      for (int j = 0; j < group.countMembers(); j++)
        System.out.println("redo " + group.m_group + "   " + group.memberAt(j) + " (" + group.m_size + " KB) -> " + group.newMemberAt(j));

    RmanCopy.copyControlfile(context);
    RmanCopy.copyDatafiles(context);
    engine.done();
    for (String name : new String[] { "rmanCopyControlFile.sql", "rmanCopyDatafile.sql" })
      print(new File(logs, name));
    print(new File(System.getenv("STANDIN_DIR"), "instances/orcl/statements.log"));
  }

  /**
   * Prints a heading with the file's name, then its bytes decoded in the platform charset. A
   * missing file throws, which ends main before later files are printed.
   */
  private static void print(File file) throws Exception
  {
    System.out.println("== " + file.getName());
    System.out.print(new String(Files.readAllBytes(file.toPath())));
  }
}
