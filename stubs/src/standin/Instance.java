/*
 * Stand-in for a database instance: one SID's state in STANDIN_DIR/instances/<SID>/,
 * its status file (STARTED, MOUNTED or OPEN; absent while down), its tables in an H2 database
 * and its statement log. SELECT, INSERT, UPDATE, DELETE and CREATE/DROP TABLE or SCHEMA run
 * on the tables; every other statement goes to the statement log and is answered as done. The
 * backup-restore calls of a PL/SQL block or an execute line are carried out (see backupRestore).
 * Errors come as SQLException whose message is one ORA- line.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Instance
{
  public static final String STATUS = "status";
  public static final String STATEMENT_LOG = "statements.log";

  private static final Pattern TABLE_SQL =
      Pattern.compile("(?is)\\s*(select|insert|update|delete)\\b.*|\\s*(create|drop)\\s+(table|schema)\\b.*");
  // A quoted literal or identifier, or a word holding $ or #, as v$logfile or group#
  private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_$#]*");
  // One statement of a block (quoted literals kept whole), a select into a variable, a guard
  // on a variable, a backup-restore call and one of its arguments
  private static final Pattern PLSQL_STATEMENT = Pattern.compile("(?:'[^']*'|[^';])+");
  private static final Pattern SELECT_INTO = Pattern.compile("(?is)select\\s+(.*?)\\s+into\\s+(\\w+)\\s+(from\\b.*)");
  private static final Pattern IF_NOT_NULL = Pattern.compile("(?is)if\\s*\\(\\s*(\\w+)\\s+is\\s+not\\s+null\\s*\\)\\s*then\\b(.*)");
  private static final Pattern CALL = Pattern.compile("(?is).*?\\bdbms_backup_restore\\.(\\w+)\\s*\\((.*)\\)");
  private static final Pattern ARGUMENT = Pattern.compile("'(?:[^']|'')*'|[^,\\s][^,]*");

  private final File m_dir;

  private Instance(File dir)
  {
    m_dir = dir;
  }

  /**
   * The instance of a SID, its folder made if needed.
   */
  public static Instance open(String sid)
  {
    File dir = new File(StandIn.dir(), "instances" + File.separator + sid);
    dir.mkdirs();
    return new Instance(dir);
  }

  public File folder()
  {
    return m_dir;
  }

  public File statementLog()
  {
    return new File(m_dir, STATEMENT_LOG);
  }

  /**
   * STARTED, MOUNTED or OPEN; null while the instance is down.
   */
  public String status()
  {
    try
    {
      File file = new File(m_dir, STATUS);
      return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : null;
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * startup [nomount|mount|open] [pfile=...]: OPEN unless a mode is named.
   */
  public void startup(String options) throws SQLException
  {
    // Any startup of a running instance fails here, STARTUP FORCE included, while Oracle's STARTUP
    // FORCE aborts the running instance and starts it again.
    if (status() != null)
      throw new SQLException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    String status = "OPEN";
    // A pfile= option only reaches the statement log: Oracle reads the instance's parameters from
    // that file, but this stub takes nothing from it.
    for (String word : options.trim().split("\\s+"))
    {
      if (word.equalsIgnoreCase("nomount"))
        status = "STARTED";
      else if (word.equalsIgnoreCase("mount"))
        status = "MOUNTED";
    }
    write(STATUS, status + "\n", false);
    log(("startup " + options.trim()).trim());
  }

  /**
   * shutdown [normal|immediate|transactional|abort]
   */
  public void shutdown(String mode) throws SQLException
  {
    // Every mode ends the instance at once by deleting the status file, while a real NORMAL or
    // TRANSACTIONAL shutdown first waits for sessions or transactions to end.
    down();
    new File(m_dir, STATUS).delete();
    log(("shutdown " + mode.trim()).trim());
  }

  /**
   * Runs one statement, without its terminator. Returns the rows of a query, each value as
   * text (numbers in plain notation, null as empty); no rows for any other statement.
   * CREATE SPFILE is taken while the instance is down too: an spfile is made before startup.
   */
  public String[][] run(String sql) throws SQLException
  {
    // Any status passes this check, so a query also runs in STARTED or MOUNTED state, whereas a
    // real instance that is not mounted refuses views such as v$datafile that need a mounted
    // database.
    if (!sql.trim().toLowerCase().matches("(?s)create\\s+spfile\\b.*"))
      down();
    boolean table = TABLE_SQL.matcher(sql).matches();
    if (!table)
      log(sql.trim());
    if (!table && !sql.toLowerCase().contains("dbms_backup_restore."))
      return new String[0][];
    try (Connection conn = DriverManager.getConnection("jdbc:h2:file:" + new File(m_dir, "db").getAbsolutePath()
                                                       + ";MODE=Oracle;NON_KEYWORDS=VALUE");
         Statement stmt = conn.createStatement())
    {
      stmt.execute("SET SCHEMA_SEARCH_PATH PUBLIC, SYS");
      syncStatus(conn);
      if (!table)
      {
        backupRestore(conn, sql);
        return new String[0][];
      }
      return query(conn, h2Sql(sql));
    }
    catch (SQLException e)
    {
      String message = e.getMessage().split("\n")[0].replaceFirst(";? *SQL statement:$", "");
      // An error raised by H2 carries H2's own error code as its ORA- number, not the number
      // Oracle gives for the same fault.
      throw new SQLException(e.getMessage().startsWith("ORA-") ? message
                             : String.format("ORA-%05d: %s", e.getErrorCode(), message));
    }
  }

  /**
   * Runs a statement with its parameters; the rows of a query, each value as text.
   */
  private static String[][] query(Connection conn, String sql, String... values) throws SQLException
  {
    try (PreparedStatement stmt = conn.prepareStatement(sql))
    {
      for (int i = 0; i < values.length; i++)
        stmt.setString(i + 1, values[i]);
      List<String[]> rows = new ArrayList<String[]>();
      if (stmt.execute())
      {
        ResultSet rs = stmt.getResultSet();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          String[] row = new String[columns];
          for (int i = 0; i < columns; i++)
          {
            Object value = rs.getObject(i + 1);
            row[i] = value == null ? "" : value instanceof BigDecimal
                     ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
          }
          rows.add(row);
        }
      }
      return rows.toArray(new String[0][]);
    }
  }

  /**
   * Carries out the backup-restore calls of a PL/SQL block or an execute line, in order:
   * COPYDATAFILE(file#, name, ...) records a copy in v$datafile_copy and copies the datafile's
   * file; COPYCONTROLFILE(from, to, ...) copies a file; deletefile(name) deletes one; both only
   * when the file exists. resetCfileSection removes the copy records; switchToCopy(recid, stamp)
   * gives the copy's datafile the copy's name in v$datafile; getOMFFileName(tablespace, var)
   * names a file in db_create_file_dest (no name when it is not set). A select into a variable
   * runs on the tables, and IF (var is NOT NULL) THEN guards what follows it.
   */
  private void backupRestore(Connection conn, String block) throws SQLException
  {
    query(conn, "CREATE TABLE IF NOT EXISTS \"V$DATAFILE_COPY\" (RECID NUMBER(10), STAMP NUMBER(10), \"FILE#\" NUMBER(10),"
                + " NAME VARCHAR2(513), STATUS VARCHAR2(1), \"CHECKPOINT_CHANGE#\" NUMBER(10))");
    Map<String, String> variables = new HashMap<String, String>();
    Matcher statements = PLSQL_STATEMENT.matcher(block);
    while (statements.find())
    {
      String statement = statements.group().trim().replaceFirst("(?is)^(execute|exec|begin)\\s+", "");
      Matcher guard = IF_NOT_NULL.matcher(statement);
      if (guard.matches())
      {
        if (variables.get(guard.group(1).toLowerCase()) == null)
          continue;
        statement = guard.group(2).trim();
      }
      Matcher select = SELECT_INTO.matcher(statement);
      if (select.matches())
      {
        String[][] rows = query(conn, h2Sql("select " + select.group(1) + " " + select.group(3)));
        if (rows.length == 0)
          throw new SQLException("ORA-01403: no data found");
        variables.put(select.group(2).toLowerCase(), rows[0][0]);
        continue;
      }
      Matcher call = CALL.matcher(statement);
      if (!call.matches())
        continue;
      // Each argument's value: a literal unquoted, a variable's value, else the argument as written
      List<String> words = new ArrayList<String>();
      List<String> args = new ArrayList<String>();
      Matcher argument = ARGUMENT.matcher(call.group(2));
      while (argument.find())
      {
        String arg = argument.group().trim();
        words.add(arg.toLowerCase());
        args.add(arg.startsWith("'") ? arg.substring(1, arg.length() - 1).replace("''", "'")
                 : variables.containsKey(arg.toLowerCase()) ? variables.get(arg.toLowerCase()) : arg);
      }
      String name = call.group(1).toLowerCase();
      if (name.equals("copydatafile"))
      {
        String[][] source = query(conn, "SELECT NAME FROM \"V$DATAFILE\" WHERE \"FILE#\" = ?", args.get(0));
        if (source.length == 0)
          throw new SQLException("ORA-01516: nonexistent log file, data file, or temporary file \"" + args.get(0) + "\"");
        copy(source[0][0], args.get(1));
        query(conn, "INSERT INTO \"V$DATAFILE_COPY\" SELECT COALESCE(MAX(RECID), 0) + 1, ?, ?, ?, 'A', 1 FROM \"V$DATAFILE_COPY\"",
              String.valueOf(System.currentTimeMillis() / 1000), args.get(0), args.get(1));
      }
      else if (name.equals("copycontrolfile"))
        copy(args.get(0), args.get(1));
      else if (name.equals("deletefile"))
        new File(args.get(0)).delete();
      else if (name.equals("resetcfilesection"))
        query(conn, "DELETE FROM \"V$DATAFILE_COPY\"");
      else if (name.equals("switchtocopy"))
        query(conn, "UPDATE \"V$DATAFILE\" SET NAME = (SELECT c.NAME FROM \"V$DATAFILE_COPY\" c WHERE c.RECID = ? AND c.STAMP = ?)"
                    + " WHERE \"FILE#\" IN (SELECT c.\"FILE#\" FROM \"V$DATAFILE_COPY\" c WHERE c.RECID = ? AND c.STAMP = ?)",
              args.get(0), args.get(1), args.get(0), args.get(1));
      else if (name.equals("getomffilename"))
      {
        String[][] dest = conn.getMetaData().getTables(null, "PUBLIC", "V$PARAMETER", null).next()
            ? query(conn, "SELECT VALUE FROM \"V$PARAMETER\" WHERE NAME = 'db_create_file_dest' AND VALUE IS NOT NULL")
            : new String[0][];
        // The name lies directly in db_create_file_dest, with System.nanoTime as its unique part,
        // while Oracle's own managed file names sit in a <db_unique_name>/datafile folder under
        // that destination.
        variables.put(words.get(1), dest.length == 0 ? null
                      : dest[0][0] + File.separator + "o1_mf_" + args.get(0).toLowerCase() + "_" + System.nanoTime() + "_.dbf");
      }
    }
  }

  /**
   * Copies a file to a new name when it exists.
   */
  private static void copy(String from, String to) throws SQLException
  {
    try
    {
      if (new File(from).isFile())
        Files.copy(Paths.get(from), Paths.get(to));
    }
    catch (IOException e)
    {
      throw new SQLException("ORA-19504: failed to create file \"" + to + "\"");
    }
  }

  private void down() throws SQLException
  {
    if (status() == null)
      throw new SQLException("ORA-01034: ORACLE not available");
  }

  /**
   * v$instance.status, when the run made that table, shows the instance's status.
   */
  private void syncStatus(Connection conn) throws SQLException
  {
    ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", "V$INSTANCE", "STATUS");
    if (rs.next())
    {
      try (PreparedStatement update = conn.prepareStatement("UPDATE \"V$INSTANCE\" SET STATUS = ?"))
      {
        update.setString(1, status());
        update.executeUpdate();
      }
    }
  }

  /**
   * Oracle's SQL as H2 reads it: names holding $ or # quoted in upper case, select unique(
   * as select distinct(.
   */
  static String h2Sql(String sql)
  {
    StringBuffer out = new StringBuffer();
    Matcher m = TOKEN.matcher(sql.replaceAll("(?i)\\bselect\\s+unique\\s*\\(", "select distinct("));
    while (m.find())
    {
      String token = m.group();
      boolean quote = !token.startsWith("'") && !token.startsWith("\"")
                      && (token.indexOf('$') >= 0 || token.indexOf('#') >= 0);
      m.appendReplacement(out, Matcher.quoteReplacement(quote ? "\"" + token.toUpperCase() + "\"" : token));
    }
    return m.appendTail(out).toString();
  }

  /**
   * Appends a statement to the statement log.
   */
  public void log(String statement)
  {
    write(STATEMENT_LOG, statement + "\n", true);
  }

  private synchronized void write(String name, String text, boolean append)
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(new File(m_dir, name), append)))
    {
      out.print(text);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
