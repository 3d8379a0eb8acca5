/*
 * Runs sqlplus in silent, unconnected mode with the instance's SID and home, and keeps it open
 * across calls. run is the one path every call takes: it writes the commands plus a numbered
 * prompt, then reads lines until that prompt is echoed back. Along the way it sorts error lines
 * from output and leaves the stream ready for the next call. If the client exits, it is noted when
 * the stream ends, and the next call starts a fresh one.
 */
package oracle.sysman.assistants.util.sqlEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.step.StepErrorHandler;

/**
 * The SQL engine of an instance, driving the home's sqlplus client. Each call writes its
 * commands and a prompt marker to the client, and reads the client's output up to the
 * marker. A client that exits (a script's exit) is started again on the next call.
 */
public class SQLPlusEngine implements SQLEngine
{
  /**
   * getResultFromQuery splits rows on this separator, which start sets as sqlplus colsep.
   */
  private static final String COLSEP = "~|~";
  /**
   * A call counter is appended, so each call waits for its own marker.
   */
  private static final String MARKER = "--SQLPlusEngine-done-";
  private static final String[] SHUTDOWN_MODES = { "normal", "immediate", "transactional", "abort" };
  /**
   * After trimming, matches a line beginning with, for example, ORA-01507 or SP2-0310. group()
   * yields that code, which is looked up in the error handler.
   */
  private static final Pattern ERROR = Pattern.compile("^(ORA|SP2)-\\d+");

  private String m_sid;
  private OracleHome m_home;
  private Process m_process;
  private PrintWriter m_input;
  private BufferedReader m_output;
  private int m_calls;
  private StepErrorHandler m_errorHandler;

  public SQLPlusEngine(String sid, OracleHome home) throws IOException
  {
    m_sid = sid;
    m_home = home;
    start();
  }

  /**
   * Starts the client, with query output of one line a row, columns joined by COLSEP.
   */
  private void start() throws IOException
  {
    Trace.out("Starting " + m_home.getSqlplus() + " for " + m_sid);
    // Error output is merged into the output stream so error lines reach the same reader. Without
    // the merge, a full unread error pipe could stall the client.
    ProcessBuilder builder = new ProcessBuilder(m_home.getSqlplus(), "-S", "/nolog").redirectErrorStream(true);
    builder.environment().put("ORACLE_SID", m_sid);
    builder.environment().put("ORACLE_HOME", m_home.getHome());
    m_process = builder.start();
    // Autoflush sends each println to the client at once; without it, run would wait for a marker
    // that was never sent.
    m_input = new PrintWriter(m_process.getOutputStream(), true);
    m_output = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
    m_input.println("set heading off");
    m_input.println("set feedback off");
    // No headers, feedback or page breaks, and a wide line, so each query row arrives as one
    // output line and result lines hold only data.
    m_input.println("set pagesize 0");
    m_input.println("set linesize 32767");
    m_input.println("set colsep '" + COLSEP + "'");
  }

  /**
   * Writes the commands and returns the output lines, less the error lines; throws for an
   * error that the handler does not list as ignorable.
   */
  private String[] run(String commands) throws SQLFatalErrorException, InterruptedException
  {
    Vector lines = new Vector();
    String fatal = null;
    try
    {
      // A previous call saw the client exit, so a new one is started before these commands.
      if (m_process == null)
        start();
      String marker = MARKER + (++m_calls);
      m_input.println(commands);
      m_input.println("prompt " + marker);
      String line;
      // Stops at the marker or end of stream. Everything before it is this call's output, so the
      // next call does not read leftovers from this one.
      while ((line = m_output.readLine()) != null && !line.equals(marker))
      {
        Matcher error = ERROR.matcher(line.trim());
        if (!error.find())
          lines.addElement(line);
        else if (fatal == null && (m_errorHandler == null || !m_errorHandler.isIgnorable(error.group())))
          fatal = line.trim();
        else
          Trace.out("Ignored: " + line);
      }
      // A null line means the client's output ended, as when a script exits, so the process is
      // waited for and cleared.
      if (line == null)
      {
        // The client exited; the next call starts another.
        m_process.waitFor();
        m_process = null;
      }
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException(e.getMessage());
    }
    // The error is thrown only after the output has been read up to the marker, so the session
    // stays usable for the next call.
    if (fatal != null)
      throw new SQLFatalErrorException(fatal);
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * A statement as the client runs it: a block ended by /, any other with one ;.
   */
  private static String statement(String sql)
  {
    // "begin null; end;" gets "\n/" added, while "select 1 from dual;;" loses one ";" and gets one
    // back. Matching is done on lowercase text, with (?s) so a block can span lines; \b keeps
    // "beginning" from counting as a block.
    String text = sql.trim();
    if (text.toLowerCase().matches("(?s)(declare|begin)\\b.*"))
      return text + "\n/";
    return (text.endsWith(";") ? text.substring(0, text.length() - 1) : text) + ";";
  }

  public void connect(String user, String password, String role) throws SQLFatalErrorException, InterruptedException
  {
    // A null password gives "connect / as <role>", which uses the OS identity; otherwise the text
    // is "connect user/password as <role>".
    run("connect " + (password == null ? "/" : user + "/" + password) + " as " + role);
  }

  public String[] executeQuery(String sql) throws SQLFatalErrorException, InterruptedException
  {
    return run(statement(sql));
  }

  public String[][] getResultFromQuery(String sql) throws SQLFatalErrorException, InterruptedException
  {
    String[] rows = executeQuery(sql);
    String[][] result = new String[rows.length][];
    for (int i = 0; i < rows.length; i++)
    {
      // Pattern.quote is needed because "|" is a regex symbol, and the -1 limit keeps trailing
      // empty columns. For example, "7 ~|~ SCOTT ~|~ " gives ["7", "SCOTT", ""] after trimming.
      result[i] = rows[i].split(Pattern.quote(COLSEP), -1);
      for (int j = 0; j < result[i].length; j++)
        result[i][j] = result[i][j].trim();
    }
    return result;
  }

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException
  {
    run(statement(sql));
  }

  public void executeScript(String script) throws SQLFatalErrorException, InterruptedException
  {
    // The script is run with sqlplus's @ command, and is named as given.
    run("@" + script);
  }

  public void startup() throws SQLFatalErrorException, InterruptedException
  {
    run("startup");
  }

  public void startup(String mode) throws SQLFatalErrorException, InterruptedException
  {
    run("startup " + mode);
  }

  public void shutdown(String mode) throws SQLFatalErrorException, InterruptedException
  {
    run("shutdown " + mode);
  }

  public void shutdown(int mode) throws SQLFatalErrorException, InterruptedException
  {
    // The int is an index into SHUTDOWN_MODES, so 1 gives "shutdown immediate"; a value outside
    // 0..3 throws ArrayIndexOutOfBoundsException.
    shutdown(SHUTDOWN_MODES[mode]);
  }

  public void setEchoOn() throws SQLFatalErrorException, InterruptedException
  {
    run("set echo on");
  }

  public void setSpool(String file) throws SQLFatalErrorException, InterruptedException
  {
    setSpool(file, false);
  }

  public void setSpool(String file, boolean append) throws SQLFatalErrorException, InterruptedException
  {
    // The file name is put in double quotes, so a path containing spaces stays one argument.
    run("spool \"" + file + "\"" + (append ? " append" : ""));
  }

  public void spoolOff() throws SQLFatalErrorException, InterruptedException
  {
    run("spool off");
  }

  public void setSQLErrorHandler(StepErrorHandler handler)
  {
    m_errorHandler = handler;
  }

  /**
   * Ends the client: exit, then its output to the end.
   */
  public void done() throws IOException
  {
    // Does nothing once the client has exited or done has already run.
    if (m_process == null)
      return;
    m_input.println("exit");
    m_input.close();
    // Reads the output to its end, so the client can finish writing and exit.
    while (m_output.readLine() != null)
    {
    }
    // Clearing the process means a later call starts a new client rather than writing to the
    // closed one.
    m_process = null;
  }
}
