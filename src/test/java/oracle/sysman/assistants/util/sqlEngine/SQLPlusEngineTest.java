/*
 * Runs SQLPlusEngine against the seeded source database SID; setUp connects as SYS with SYSDBA and
 * tearDown calls done. One test sends statements and queries and compares the statement log. The
 * other checks which errors become SQLFatalErrorException before and after an error handler is
 * set.
 */
package oracle.sysman.assistants.util.sqlEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.SourceDatabase;
import oracle.sysman.assistants.util.StandInFixture;
import oracle.sysman.assistants.util.step.StepErrorHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine on the stand-in instance: statements with or without ;, rows and columns, and
 * which errors throw.
 */
public class SQLPlusEngineTest
{
  private SQLPlusEngine m_engine;

  @Before
  public void setUp() throws Exception
  {
    StandInFixture.reset();
    m_engine = new SQLPlusEngine(SourceDatabase.SID, new OracleHome(StandInFixture.newHome("home")));
    m_engine.connect("SYS", "secret", "SYSDBA");
  }

  @After
  public void tearDown() throws Exception
  {
    m_engine.done();
  }

  @Test
  public void runsStatementsAndQueries() throws Exception
  {
    m_engine.startup("mount");
    // A trailing semicolon is accepted, and it may also be left off, as in the next statement.
    m_engine.executeSql("create table v$log (group# number, bytes number);");
    m_engine.executeSql("insert into v$log values (1, 1048576), (2, 2097152)");
    // executeQuery gives the first column of each row.
    assertArrayEquals(new String[] { "1", "2" }, m_engine.executeQuery("select group# from v$log order by 1"));
    // getResultFromQuery gives rows of columns; row 1 is group 2, whose 2097152 bytes / 1024 =
    // 2048.
    String[][] rows = m_engine.getResultFromQuery("select group#, bytes/1024 from v$log order by 1;");
    assertEquals("2 2048", rows[1][0] + " " + rows[1][1]);
    // A block with inner semicolons is sent whole, and the log shows it line for line.
    m_engine.executeSql("begin\n  null;\nend;");
    // Mode 3 is logged as shutdown abort. The log holds only startup, the block and shutdown, not
    // the table statements or queries.
    m_engine.shutdown(3);
    assertEquals("startup mount\nbegin\n  null;\nend;\nshutdown abort\n", SourceDatabase.statementLog());
  }

  @Test
  public void throwsOnlyForErrorsTheHandlerDoesNotIgnore() throws Exception
  {
    try
    {
      // Before startup the instance is not available, and with no handler set that error throws.
      m_engine.executeSql("alter system set processes=100");
      fail();
    }
    catch (SQLFatalErrorException e)
    {
      assertEquals("ORA-01034: ORACLE not available", e.getMessage());
    }
    StepErrorHandler handler = new StepErrorHandler();
    // Only ORA-01034 is made ignorable, so the same statement now passes while the error from a
    // second startup still throws.
    handler.addIgnorableError("ORA-01034");
    m_engine.setSQLErrorHandler(handler);
    m_engine.executeSql("alter system set processes=100");
    m_engine.startup();
    try
    {
      m_engine.startup();
      fail();
    }
    catch (SQLFatalErrorException e)
    {
      assertEquals("ORA-01081", e.getMessage().substring(0, 9));
    }
  }
}
