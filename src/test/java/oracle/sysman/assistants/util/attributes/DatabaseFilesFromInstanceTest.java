/*
 * Reads the files of a seeded source database in OPEN state into CloneDatabaseFileAttributes
 * through setDatabaseFileAttributes. It then writes every control file, datafile, tempfile and
 * redo group as one line of space-separated fields, so a single string comparison checks them all.
 */
package oracle.sysman.assistants.util.attributes;

import static org.junit.Assert.assertEquals;

import oracle.sysman.assistants.util.SourceDatabase;
import oracle.sysman.assistants.util.StandInFixture;
import oracle.sysman.assistants.util.step.StepContext;

import org.junit.Before;
import org.junit.Test;

/**
 * The source database's files, read from its instance.
 */
public class DatabaseFilesFromInstanceTest
{
  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
  }

  @Test
  public void readsFilesWithSizesRaisedForSystemSysauxUndoAndTemp() throws Exception
  {
    StepContext context = SourceDatabase.seed("OPEN", null, null);
    CloneDatabaseFileAttributes files = context.getCloneDatabaseFileAttributes();
    // The expected sizes show what this call with true yields: SYSTEM, UNDOTBS1, SYSAUX and TEMP
    // at 500, while USERS keeps 5.
    files.setDatabaseFileAttributes(context, true);
    context.getStepSQLInterface().done();

    String dir = SourceDatabase.DIR;
    StringBuffer found = new StringBuffer();
    for (CloneControlfileAttributes cf : files.getControlfileAttributes())
      found.append(cf.getName()).append('\n');
    for (CloneDatafileAttributes df : files.getDatafileAttributes())
      found.append(df.m_ID + " " + df.getName() + " " + df.m_tblSpace + " " + df.m_size + " " + df.m_contents
                   + " " + df.m_autoextend + " " + df.m_blockSize + "\n");
    for (CloneTempfileAttributes tf : files.getTempfileAttributes())
      found.append(tf.m_ID + " " + tf.getName() + " " + tf.m_tblSpace + " " + tf.m_size + " " + tf.m_contents + "\n");
    for (CloneRedoLogGr group : files.getRedoLogGrAttributes())
    {
      // Redo line: group, thread, size and size unit, then each member in order.
      found.append(group.m_group + " " + group.m_thread + " " + group.m_size + " " + group.m_sizeUnit);
      for (int j = 0; j < group.countMembers(); j++)
        found.append(" " + group.memberAt(j));
      found.append('\n');
    }
    // The control file whose name holds an apostrophe comes back intact; group 1 has two members
    // and group 2 has one.
    assertEquals(dir + "control01.ctl\n" + dir + "control'02.ctl\n" + dir + "control03.ctl\n"
                 + "1 " + dir + "system01.dbf SYSTEM 500 PERMANENT true 8192\n"
                 + "2 " + dir + "undotbs01.dbf UNDOTBS1 500 UNDO true 8192\n"
                 + "3 " + dir + "sysaux01.dbf SYSAUX 500 PERMANENT true 8192\n"
                 + "4 " + dir + "users01.dbf USERS 5 PERMANENT false 16384\n"
                 + "1 " + dir + "temp01.dbf TEMP 500 TEMPORARY\n"
                 + "1 1 51200 2 " + dir + "redo01a.log " + dir + "redo01b.log\n"
                 + "2 1 102400 2 " + dir + "redo02.log\n", found.toString());
  }
}
