/*
 * Holds an ASM instance's init parameters as an ordered list of DBParameter. The constructor seeds
 * the defaults for a new instance, and loadASMParameters merges in what a running instance
 * reports. createInitFile then writes the included ones, markers expanded, to a pfile. The static
 * parseParameter and appendNparseParameter turn comma lists into the quoted form ALTER SYSTEM
 * takes.
 */
package oracle.sysman.assistants.util.asm;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

/**
 * The init parameters of an ASM instance: the defaults a new instance gets, or the values
 * a running instance has. Its pfile is init.ora under PFILE_DEST, its spfile the default
 * spfile of +ASM in the home until a running instance names another (or none).
 */
public class ASMParameters extends InitParamAttributes
{
  /**
   * Holds the ORACLE_BASE marker, not its value, so the path is only finished where markers are
   * replaced.
   */
  public static final String PFILE_DEST = CommonAttributes.getVariableWithMarkers("ORACLE_BASE")
      + CommonAttributes.FILE_SEPARATOR + "admin" + CommonAttributes.FILE_SEPARATOR + "+ASM"
      + CommonAttributes.FILE_SEPARATOR + "pfile";

  /**
   * Ends with a separator so the bdump, cdump and udump folder names can be appended directly.
   */
  private static final String DUMP_DEST = CommonAttributes.getVariableWithMarkers("ORACLE_BASE")
      + CommonAttributes.FILE_SEPARATOR + "admin" + CommonAttributes.FILE_SEPARATOR + ASMInstance.ASM_SID
      + CommonAttributes.FILE_SEPARATOR;

  /**
   * The net service name local_listener names; its address goes into tnsnames.ora.
   */
  private static final String LOCAL_LISTENER = "LISTENER_" + ASMInstance.ASM_SID;

  // the parameters, DBParameter each, in the order a new pfile lists them
  private Vector m_params = new Vector();

  public ASMParameters()
  {
    super(PFILE_DEST + CommonAttributes.FILE_SEPARATOR + "init.ora",
          CommonAttributes.getVariableWithMarkers("ORACLE_HOME") + CommonAttributes.FILE_SEPARATOR
          + (OsUtilsBase.isWindows() ? "database" : "dbs") + CommonAttributes.FILE_SEPARATOR
          + "spfile" + ASMInstance.ASM_SID + ".ora");
    // The parameters are written in this order; anything loaded later that isn't already here goes
    // after these.
    m_params.addElement(new DBParameter("instance_type", "asm", true));
    m_params.addElement(new DBParameter("large_pool_size", "12M", true));
    m_params.addElement(new DBParameter("remote_login_passwordfile", "exclusive", true));
    m_params.addElement(new DBParameter("background_dump_dest", DUMP_DEST + "bdump", true));
    m_params.addElement(new DBParameter("core_dump_dest", DUMP_DEST + "cdump", true));
    m_params.addElement(new DBParameter("user_dump_dest", DUMP_DEST + "udump", true));
    m_params.addElement(new DBParameter("asm_diskstring", "", false));
    m_params.addElement(new DBParameter("asm_diskgroups", "", false));
    // This entry is always present, which setLocalListenerEntry relies on when it changes whether
    // local_listener is written.
    m_params.addElement(new DBParameter("local_listener", LOCAL_LISTENER, false));
  }

  /**
   * Takes the values of the running instance from v$parameter; a parameter with no value
   * is left out of a pfile. The instance's spfile parameter says which spfile it uses, if any.
   * On a cluster too, v$parameter gives the values of the instance the engine is on.
   */
  public void loadASMParameters(SQLEngine engine, boolean isOPS) throws SQLFatalErrorException, InterruptedException
  {
    // nvl turns a null value into DBCA_NULL, so the row always has a value after the bar. A row
    // like "asm_diskgroups|DATA, FRA" splits at the first bar, so a value containing a bar stays
    // whole.
    String[] rows = engine.executeQuery("select name||'|'||nvl(value, '" + ASMInstance.DBCA_NULL
                                        + "') from v$parameter");
    for (int i = 0; i < rows.length; i++)
    {
      int bar = rows[i].indexOf('|');
      if (bar == -1)
        continue;
      String name = rows[i].substring(0, bar).trim();
      String value = rows[i].substring(bar + 1).trim();
      if (value.equals(ASMInstance.DBCA_NULL))
        value = "";
      Trace.out("ASM parameter " + name + "=" + value);
      // A known name, in any case, is updated in place and keeps its position; an unknown one is
      // appended.
      DBParameter param = getDBParameter(name);
      if (param == null)
        m_params.addElement(new DBParameter(name, value, !value.equals("")));
      else
        param.setValue(value, !value.equals(""));
      if (name.equalsIgnoreCase("spfile"))
        m_spFile = value.equals("") ? null : value;
    }
  }

  /**
   * Whether a new pfile names the instance's listeners in local_listener.
   */
  public void setLocalListenerEntry(boolean needLocalListener)
  {
    getDBParameter("local_listener").setInclude(needLocalListener);
  }

  /**
   * Writes a new pfile with the included parameters, markers expanded; getInitParameterFile
   * gives it afterwards.
   */
  public void createInitFile(String fileName, CommonAttributes commonAttributes)
      throws IOException, VariableNotFoundException, VariableFormatException
  {
    InitParameterFile initFile = new InitParameterFile(fileName, true);
    for (int i = 0; i < m_params.size(); i++)
    {
      DBParameter param = (DBParameter) m_params.elementAt(i);
      // A parameter is written only when it is both included and not commented.
      if (param.isInclude() && !param.isCommented())
        initFile.setParameter(param.getName(), commonAttributes.replaceVariables(param.getStringValue()));
    }
    initFile.save();
    // Set only after save succeeds, so getInitParameterFile never returns a file that failed to
    // write.
    m_initParameterFile = initFile;
  }

  /**
   * The parameter of that name (in any case), or null.
   */
  public DBParameter getDBParameter(String name)
  {
    for (int i = 0; i < m_params.size(); i++)
    {
      DBParameter param = (DBParameter) m_params.elementAt(i);
      if (param.getName().equalsIgnoreCase(name))
        return param;
    }
    return null;
  }

  /**
   * A list value as ALTER SYSTEM takes it, each value single-quoted: "a, b" gives 'a','b'
   * (quotes a value already has are not doubled); no value gives ''.
   */
  public static String parseParameter(String value)
  {
    // "DATA, 'FRA'" gives 'DATA','FRA', and null or "" gives ''.
    return appendNparseParameter(null, value);
  }

  /**
   * The current list value with those of the new one it lacks added at its end, formatted
   * as parseParameter does: "a" and "b, a" give 'a','b'.
   */
  public static String appendNparseParameter(String current, String value)
  {
    Vector values = new Vector();
    // The current values come first, so the existing order is kept and only new values are added
    // after them.
    addValues(values, current);
    addValues(values, value);
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < values.size(); i++)
    {
      if (i > 0)
        result.append(",");
      result.append("'").append(values.elementAt(i)).append("'");
    }
    return values.isEmpty() ? "''" : result.toString();
  }

  private static void addValues(Vector values, String list)
  {
    if (list == null)
      return;
    StringTokenizer strTok = new StringTokenizer(list, ",");
    while (strTok.hasMoreTokens())
    {
      String value = strTok.nextToken().trim();
      // A value is unquoted only when it starts and ends with the same quote mark: 'a' and "a"
      // become a, while 'a" is kept as it is.
      if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))
          && value.endsWith(value.substring(0, 1)))
        value = value.substring(1, value.length() - 1).trim();
      // Duplicates are compared case-sensitively, so "a, A" keeps both, and empty items such as "
      // , " are dropped.
      if (value.length() > 0 && !values.contains(value))
        values.addElement(value);
    }
  }
}
