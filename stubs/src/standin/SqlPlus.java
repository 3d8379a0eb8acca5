/*
 * Stand-in for the sqlplus client, on the instance that ORACLE_SID names (see
 * Instance). Reads commands from standard input or from @script: connect, set (colsep, echo;
 * other settings are taken and change nothing), spool file [append] / spool off, prompt text,
 * startup, shutdown, exit. A statement ends with ; at the end of a line or with a lone /, a
 * declare/begin block only with /; variable and execute take one line. Query rows print one a
 * line, columns joined by the colsep; an error prints as its ORA- line. A line starting with --
 * between statements is a comment.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.SQLException;

public class SqlPlus
{
  private Instance m_instance;
  private PrintWriter m_spool;
  private boolean m_echo;
  private String m_colsep = " ";

  public static void main(String[] args) throws IOException
  {
    SqlPlus client = new SqlPlus();
    client.m_instance = Instance.open(System.getenv("ORACLE_SID"));
    client.run(new BufferedReader(new InputStreamReader(System.in)), false);
    client.spool(null, false);
    // The exit status is always 0, even after ORA- errors or exit with a code, unlike sqlplus,
    // where exit n sets the status.
    System.exit(0);
  }

  /**
   * Runs the commands of a reader; false once exit was read.
   */
  private boolean run(BufferedReader in, boolean script) throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    String line;
    while ((line = in.readLine()) != null)
    {
      if (script && m_echo)
        out(line);
      String text = line.trim();
      if (buffer.length() == 0)
      {
        if (text.length() == 0 || text.startsWith("--"))
          continue;
        String command = text.endsWith(";") ? text.substring(0, text.length() - 1).trim() : text;
        String word = command.split("\\s+")[0].toLowerCase();
        String rest = command.substring(word.length()).trim();
        if (word.startsWith("@"))
        {
          // The name is taken as given, with no .sql added, unlike sqlplus, which adds .sql to a
          // script name that has no extension.
          File file = new File(unquote(command.substring(1).trim()));
          if (!file.isFile())
            out("SP2-0310: unable to open file \"" + file + "\"");
          else
          {
            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
              if (!run(reader, true))
                return false;
            }
          }
          continue;
        }
        if (word.equals("exit") || word.equals("quit"))
          return false;
        // connect is taken and ignored, so no credentials are checked and no session changes,
        // unlike sqlplus, which logs in again.
        if (word.equals("connect"))
          continue;
        if (word.equals("set"))
        {
          set(rest);
          continue;
        }
        if (word.equals("spool"))
        {
          String[] parts = rest.split("\\s+(?=append$)");
          spool(rest.equalsIgnoreCase("off") ? null : unquote(parts[0]), parts.length > 1);
          continue;
        }
        if (word.equals("prompt"))
        {
          out(line.trim().substring(6).trim());
          continue;
        }
        if (word.equals("startup") || word.equals("shutdown"))
        {
          try
          {
            if (word.equals("startup"))
              m_instance.startup(rest);
            else
              m_instance.shutdown(rest);
          }
          catch (SQLException e)
          {
            out(e.getMessage());
          }
          continue;
        }
        if (word.matches("var|variable|exec|execute"))
        {
          statement(command);
          continue;
        }
      }
      if (text.equals("/"))
      {
        if (buffer.length() > 0)
          statement(buffer.toString());
        buffer.setLength(0);
        continue;
      }
      buffer.append(line).append('\n');
      if (text.endsWith(";") && !buffer.toString().trim().toLowerCase().matches("(?s)(declare|begin)\\b.*"))
      {
        statement(buffer.toString().trim().replaceFirst(";$", ""));
        buffer.setLength(0);
      }
    }
    return true;
  }

  private void statement(String sql)
  {
    try
    {
      for (String[] row : m_instance.run(sql))
        out(String.join(m_colsep, row));
    }
    catch (SQLException e)
    {
      out(e.getMessage());
    }
  }

  /**
   * set colsep 'text' and set echo on|off change the output; any other setting is taken.
   */
  private void set(String setting)
  {
    String[] parts = setting.split("\\s+", 2);
    if (parts[0].equalsIgnoreCase("colsep") && parts.length > 1)
      m_colsep = unquote(parts[1]);
    else if (parts[0].equalsIgnoreCase("echo") && parts.length > 1)
      m_echo = parts[1].equalsIgnoreCase("on");
  }

  /**
   * Ends the spooling in progress, then spools to the file if one is given.
   */
  private void spool(String file, boolean append)
  {
    if (m_spool != null)
      m_spool.close();
    m_spool = null;
    if (file != null)
    {
      try
      {
        m_spool = new PrintWriter(new FileWriter(file, append), true);
      }
      catch (IOException e)
      {
        out("SP2-0606: Cannot create SPOOL file \"" + file + "\"");
      }
    }
  }

  private void out(String text)
  {
    System.out.println(text);
    if (m_spool != null)
      m_spool.println(text);
  }

  private static String unquote(String text)
  {
    return text.length() > 1 && (text.startsWith("'") || text.startsWith("\"")) ? text.substring(1, text.length() - 1) : text;
  }
}
