/*
 * Keeps the oratab's "SID:HOME:N" instance entries and gives the password file and init file paths
 * under a home's dbs folder. Reads go through readLines into readEntries, which OsUtilsBase also
 * uses. Writes go through replaceEntry, which rewrites the whole file. All of these work on
 * whatever file ORATAB_FILE names when they run.
 */
package oracle.sysman.assistants.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;

/**
 * The Unix instance entries: "SID:HOME:N" lines in the oratab, and the SID's password file
 * and IFile under the home's dbs folder.
 */
public class Oratab implements InstanceEntryManipulator
{
  /**
   * /etc/oratab, unless the system property oratab.file names another file.
   */
  public static final String DEFAULT_ORATAB_FILE = System.getProperty("oratab.file", "/etc/oratab");
  /**
   * A mutable static that every read and write uses; assigning it sends all later calls, from
   * every instance and from OsUtilsBase, to another file.
   */
  public static String ORATAB_FILE = DEFAULT_ORATAB_FILE;

  /**
   * The home written into new entries and used to build the dbs paths.
   */
  private String m_oracleHome;

  public Oratab(String oracleHome)
  {
    m_oracleHome = oracleHome;
  }

  /**
   * The oratab's entries as {SID, HOME, N}; comment and malformed lines are left out, and
   * an oratab that can't be read has none.
   */
  static String[][] readEntries()
  {
    // A file that can't be read is traced, and the collected entries are returned, so callers get
    // an empty array instead of an exception.
    Vector entries = new Vector();
    try
    {
      String[] lines = readLines();
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i].trim();
        // Splitting drops trailing empty fields. "ORCL:/u01/oh:Y" gives three fields,
        // "ORCL:/u01/oh:" gives two and so an empty third, and a blank line gives one field and is
        // skipped.
        String[] fields = line.split(":");
        if (!line.startsWith("#") && fields.length >= 2)
          entries.addElement(new String[] {fields[0], fields[1], fields.length > 2 ? fields[2] : ""});
      }
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
    String[][] result = new String[entries.size()][];
    entries.copyInto(result);
    return result;
  }

  private static String[] readLines() throws IOException
  {
    Vector lines = new Vector();
    // Always reads the whole file into memory; closing in finally releases the reader even when a
    // read fails.
    BufferedReader in = new BufferedReader(new FileReader(ORATAB_FILE));
    try
    {
      String line;
      while ((line = in.readLine()) != null)
        lines.addElement(line);
    }
    finally
    {
      in.close();
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Rewrites the oratab without the SID's line, adding newLine at the end unless it is null.
   */
  private static void replaceEntry(String sid, String newLine) throws InstanceAccessException
  {
    try
    {
      // All lines are read before the FileWriter opens, because opening it empties the file; a
      // missing oratab is created holding only the new line.
      String[] lines = new File(ORATAB_FILE).exists() ? readLines() : new String[0];
      PrintWriter out = new PrintWriter(new FileWriter(ORATAB_FILE));
      for (int i = 0; i < lines.length; i++)
      {
        // Matching "sid:" after trimming removes every line for exactly that SID: for "+ASM1" it
        // drops "+ASM1:..." but keeps "+ASM10:..." and a commented "#+ASM1:...".
        if (!lines[i].trim().startsWith(sid + ":"))
          out.println(lines[i]);
      }
      if (newLine != null)
        out.println(newLine);
      out.close();
    }
    catch (IOException e)
    {
      throw new InstanceAccessException(e.getMessage());
    }
  }

  /**
   * Adds "SID:HOME:N" (an ASM instance is not started with the system).
   */
  public void addOSMEntry(String sid, boolean useSPFile, String serviceUser, String servicePassword,
                          boolean isOPS) throws InstanceAccessException
  {
    // For SID "+ASM1" and home /u01/oh this writes "+ASM1:/u01/oh:N" as the last line, replacing
    // any earlier line for that SID.
    replaceEntry(sid, sid + ":" + m_oracleHome + ":N");
  }

  public void removeOSMEntry(String sid) throws InstanceAccessException
  {
    replaceEntry(sid, null);
  }

  public boolean isSIDPresent(String sid) throws InstanceAccessException
  {
    // Unlike readEntries, a missing oratab is reported as an error here, so false means the file
    // exists and has no exact, case-sensitive match.
    if (!new File(ORATAB_FILE).exists())
      throw new InstanceAccessException("Cannot read " + ORATAB_FILE);
    String[][] entries = readEntries();
    for (int i = 0; i < entries.length; i++)
    {
      if (entries[i][0].equals(sid))
        return true;
    }
    return false;
  }

  private String getDbsFile(String name)
  {
    // For home /u01/oh and SID ORCL, getPasswordFile gives /u01/oh/dbs/orapwORCL and getIFileName
    // gives /u01/oh/dbs/initORCL.ora.
    return m_oracleHome + File.separator + "dbs" + File.separator + name;
  }

  public String getPasswordFile(String sid)
  {
    return getDbsFile("orapw" + sid);
  }

  public String getIFileName(String sid)
  {
    return getDbsFile("init" + sid + ".ora");
  }
}
