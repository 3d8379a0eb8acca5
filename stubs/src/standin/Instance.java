/*
 * Stand-in for a database instance: one SID's state in STANDIN_DIR/instances/<SID>/,
 * its status file (STARTED, MOUNTED or OPEN; absent while down), its tables in an H2 database
 * and its statement log. SELECT, INSERT, UPDATE, DELETE and CREATE/DROP TABLE or SCHEMA run
 * on the tables; every other statement goes to the statement log and is answered as done.
 * Errors come as SQLException whose message is one ORA- line.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
    if (status() != null)
      throw new SQLException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    String status = "OPEN";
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
    if (!sql.trim().toLowerCase().matches("(?s)create\\s+spfile\\b.*"))
      down();
    if (!TABLE_SQL.matcher(sql).matches())
    {
      log(sql.trim());
      return new String[0][];
    }
    try (Connection conn = DriverManager.getConnection("jdbc:h2:file:" + new File(m_dir, "db").getAbsolutePath()
                                                       + ";MODE=Oracle;NON_KEYWORDS=VALUE");
         Statement stmt = conn.createStatement())
    {
      stmt.execute("SET SCHEMA_SEARCH_PATH PUBLIC, SYS");
      syncStatus(conn);
      List<String[]> rows = new ArrayList<String[]>();
      if (stmt.execute(h2Sql(sql)))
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
    catch (SQLException e)
    {
      String message = e.getMessage().split("\n")[0].replaceFirst(";? *SQL statement:$", "");
      throw new SQLException(String.format("ORA-%05d: %s", e.getErrorCode(), message));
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
