/*
 * Reads a pfile into a list that keeps each line's place: a parsed parameter, an IFILE entry, or
 * the raw text of any line that does not parse. Getters filter that list by type. setParameter and
 * addIFile edit it and mark the file changed, and save writes the list back in order, only when
 * something changed unless forced. Parsed lines are rebuilt by format rather than copied, so
 * spacing around "=" and IFILE quoting are normalized on save, while raw lines come back verbatim.
 */
package oracle.sysman.assistants.util.initParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import oracle.sysman.assistants.util.attributes.DBParameter;

/**
 * A pfile: "name=value" lines (a "sid." prefix names the instance), comment lines, and
 * IFILE entries that include another file. A parameter or IFILE line behind "#" is kept as
 * commented. Lines are written back in the order read, new parameters at the end.
 */
public class InitParameterFile
{
  private static final String IFILE = "ifile";

  private String m_name;
  // each entry is a DBParameter, an IFile or a String (a line kept as it is)
  private Vector m_lines = new Vector();
  /**
   * Starts true for a created file, so its first save writes it even while it is empty.
   */
  private boolean m_changed = false;

  /**
   * @param create true for a new, empty file; false reads the existing one
   */
  public InitParameterFile(String name, boolean create) throws IOException
  {
    m_name = name;
    if (create)
    {
      m_changed = true;
      return;
    }
    // FileReader throws FileNotFoundException for a missing file, and the constructor passes that
    // on.
    BufferedReader in = new BufferedReader(new FileReader(name));
    try
    {
      String line;
      while ((line = in.readLine()) != null)
        m_lines.addElement(parseLine(line));
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Traces "  #prod.db_block_size = 8192": trimmed, marked commented and stripped of "#", split at
   * "=" into "prod.db_block_size" and "8192", then split at the last dot into instance "prod" and
   * name "db_block_size".
   */
  private static Object parseLine(String line)
  {
    String text = line.trim();
    boolean commented = text.startsWith("#");
    if (commented)
      text = text.substring(1).trim();
    int eq = text.indexOf('=');
    // A line with no "=", or one starting with "=", gets an empty name. That fails the pattern, so
    // comments, blank lines and other text are kept as raw lines.
    String name = eq > 0 ? text.substring(0, eq).trim() : "";
    if (!name.matches("[A-Za-z0-9_+*.$#]+"))
      return line;
    String value = text.substring(eq + 1).trim();
    String instance = null;
    // The last dot is used, so "a.b.c=1" gives instance "a.b" and name "c". A leading dot (dot 0)
    // is not split.
    int dot = name.lastIndexOf('.');
    if (dot > 0)
    {
      instance = name.substring(0, dot);
      name = name.substring(dot + 1);
    }
    // IFILE is matched ignoring case. Its instance prefix is dropped, and its value loses one pair
    // of matching quotes.
    if (name.equalsIgnoreCase(IFILE))
      return new IFile(unquote(value), commented);
    DBParameter param = new DBParameter(name, value, instance, true);
    param.setCommented(commented);
    return param;
  }

  private static String unquote(String value)
  {
    // "'x.ora'" gives x.ora. A value with unmatched quotes ('x.ora") or a lone quote character is
    // kept as it is.
    if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))
        && value.endsWith(value.substring(0, 1)))
      return value.substring(1, value.length() - 1);
    return value;
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * The IFILE entries, commented ones included, in file order.
   */
  public Enumeration getIFiles()
  {
    Vector ifiles = new Vector();
    for (int i = 0; i < m_lines.size(); i++)
    {
      if (m_lines.elementAt(i) instanceof IFile)
        ifiles.addElement(m_lines.elementAt(i));
    }
    return ifiles.elements();
  }

  /**
   * The parameters, commented ones included, in file order.
   */
  public Vector getParameters()
  {
    Vector params = new Vector();
    for (int i = 0; i < m_lines.size(); i++)
    {
      if (m_lines.elementAt(i) instanceof DBParameter)
        params.addElement(m_lines.elementAt(i));
    }
    return params;
  }

  /**
   * The first parameter of that name that is not commented, else the first commented one,
   * else null.
   */
  public DBParameter getParameter(String name)
  {
    // Remembers only the first commented match while it keeps looking for a live one. With
    // "#db_name=a" followed by "db_name=b", the second line is returned.
    DBParameter found = null;
    Vector params = getParameters();
    for (int i = 0; i < params.size(); i++)
    {
      DBParameter param = (DBParameter) params.elementAt(i);
      if (param.getName().equalsIgnoreCase(name))
      {
        if (!param.isCommented())
          return param;
        if (found == null)
          found = param;
      }
    }
    return found;
  }

  /**
   * Sets every line of that parameter to the value, uncommented; a parameter not in the
   * file is added at its end.
   */
  public void setParameter(String name, String value)
  {
    // Every parameter with that name is changed, whatever its instance prefix, and each keeps its
    // prefix. A commented line is reactivated in place rather than duplicated.
    boolean found = false;
    Vector params = getParameters();
    for (int i = 0; i < params.size(); i++)
    {
      DBParameter param = (DBParameter) params.elementAt(i);
      if (param.getName().equalsIgnoreCase(name))
      {
        param.setValue(value);
        param.setCommented(false);
        found = true;
      }
    }
    if (!found)
      m_lines.addElement(new DBParameter(name, value, true));
    // The file is marked changed even when the new value equals the old one, so save always writes
    // after a setParameter.
    m_changed = true;
  }

  public void addIFile(String initFileName)
  {
    m_lines.addElement(new IFile(initFileName, false));
    // The new entry goes at the end, after all the lines that were read.
    m_changed = true;
  }

  /**
   * Writes the file when a parameter was set since it was read.
   */
  public void save() throws IOException
  {
    save(false);
  }

  /**
   * @param force write the file even when nothing was set
   */
  public void save(boolean force) throws IOException
  {
    if (!force && !m_changed)
      return;
    // Creates missing parent folders first; the result of mkdirs is not checked, and a folder that
    // still cannot be written makes FileWriter throw.
    File parent = new File(m_name).getAbsoluteFile().getParentFile();
    if (parent != null)
      parent.mkdirs();
    // FileWriter replaces the file's whole content with the list as it stands now.
    PrintWriter out = new PrintWriter(new FileWriter(m_name));
    try
    {
      for (int i = 0; i < m_lines.size(); i++)
        out.println(format(m_lines.elementAt(i)));
    }
    finally
    {
      out.close();
    }
    // Reached only when writing did not throw, so a failed save leaves the file marked changed.
    m_changed = false;
  }

  private static String format(Object line)
  {
    if (line instanceof IFile)
    {
      IFile ifile = (IFile) line;
      // Always writes single quotes: a line read as IFILE="x.ora" is saved as IFILE='x.ora'.
      return (ifile.isCommented() ? "#" : "") + "IFILE='" + ifile.getInitFileName() + "'";
    }
    if (line instanceof DBParameter)
    {
      DBParameter param = (DBParameter) line;
      return (param.isCommented() ? "#" : "")
             + (param.isInstanceSpecific() ? param.getInstance() + "." : "")
             + param.getName() + "=" + param.getStringValue();
    }
    // Anything else is a raw line and is written exactly as it was read.
    return (String) line;
  }
}
