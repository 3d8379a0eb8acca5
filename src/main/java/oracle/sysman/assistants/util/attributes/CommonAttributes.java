/*
 * Keeps the settings that every step shares, in hashtables keyed by name: the variables, read back
 * by the ORACLE_HOME, ORACLE_BASE and SID getters, and one password per user. replaceVariables
 * expands marker text, as built by getVariableWithMarkers, by looking each name up in the same
 * variable table. A variable must therefore be set before any string that refers to it is
 * expanded. Whether the configuration is a cluster depends only on whether OPSAttributes were set.
 */
package oracle.sysman.assistants.util.attributes;

import java.io.File;
import java.util.Hashtable;

import oracle.sysman.assistants.util.OracleHome;

/**
 * The attributes every step shares: a table of variables (ORACLE_HOME, ORACLE_BASE, SID,
 * DB_NAME, ...) that strings refer to with {NAME} markers, the passwords per user, the
 * password file and, on a cluster, the cluster attributes.
 */
public class CommonAttributes
{
  public static final String FILE_SEPARATOR = File.separator;
  public static final String SYSDBA_USER_NAME = "SYS";

  private static final String MARKER_START = "{";
  private static final String MARKER_END = "}";

  /**
   * Hashtable rejects null keys and values, so setVariable or setPassword with a null name or
   * value throws NullPointerException.
   */
  private Hashtable m_variables = new Hashtable();
  private Hashtable m_passwords = new Hashtable();
  private String m_passwordFile;
  private String m_osServiceUserName;
  private String m_osServicePassword;
  private OPSAttributes m_opsAttributes;

  /**
   * Builds the marker that replaceVariables resolves, for example ORACLE_HOME gives {ORACLE_HOME}.
   */
  public static String getVariableWithMarkers(String name)
  {
    return MARKER_START + name + MARKER_END;
  }

  public void setVariable(String name, String value)
  {
    m_variables.put(name, value);
  }

  public String getVariable(String name)
  {
    return (String) m_variables.get(name);
  }

  /**
   * Expands every {NAME} marker with its variable's value, for example {ORACLE_BASE}/admin
   * gives /u01/app/admin. A value may hold markers of its own.
   */
  public String replaceVariables(String text) throws VariableNotFoundException, VariableFormatException
  {
    // A null text is passed back as null rather than treated as empty.
    if (text == null)
      return null;
    StringBuffer result = new StringBuffer();
    int from = 0;
    int start;
    // Each pass copies the literal text since the last marker and then the expanded value. For
    // example, with ORACLE_BASE=/u01/app, "{ORACLE_BASE}/admin" gives /u01/app plus "/admin" from
    // the final append.
    while ((start = text.indexOf(MARKER_START, from)) != -1)
    {
      // The closing brace is searched from the opening one, so "{SID" throws the format exception.
      // "{A{B}" looks up the name "A{B", which is not found.
      int end = text.indexOf(MARKER_END, start);
      if (end == -1)
        throw new VariableFormatException("Variable marker not closed in: " + text);
      String name = text.substring(start + 1, end);
      String value = getVariable(name);
      if (value == null)
        throw new VariableNotFoundException("Variable not found: " + name);
      // The value is expanded recursively before it is appended, so a value holding its own
      // markers resolves to its final text.
      result.append(text.substring(from, start)).append(replaceVariables(value));
      from = end + 1;
    }
    // Appends whatever follows the last marker; a text with no markers comes back unchanged.
    return result.append(text.substring(from)).toString();
  }

  public String getOracleHome()
  {
    return getVariable("ORACLE_HOME");
  }

  public OracleHome getOracleHomeObject()
  {
    return new OracleHome(getOracleHome());
  }

  public String getOracleBase()
  {
    return getVariable("ORACLE_BASE");
  }

  public String getSID()
  {
    return getVariable("SID");
  }

  public void setPassword(String user, String password)
  {
    m_passwords.put(user, password);
  }

  public String getPassword(String user)
  {
    return (String) m_passwords.get(user);
  }

  public void setPasswordFile(String passwordFile)
  {
    m_passwordFile = passwordFile;
  }

  public String getPasswordFile()
  {
    return m_passwordFile;
  }

  /**
   * The user and password that Windows services of an instance run as.
   */
  public void setOsServiceUser(String userName, String password)
  {
    m_osServiceUserName = userName;
    m_osServicePassword = password;
  }

  public String getOsServiceUserName()
  {
    return m_osServiceUserName;
  }

  public String getOsServicePassword()
  {
    return m_osServicePassword;
  }

  /**
   * Cluster attributes; setting them makes this a cluster (OPS) configuration.
   */
  public void setOPSAttributes(OPSAttributes opsAttributes)
  {
    m_opsAttributes = opsAttributes;
  }

  public OPSAttributes getOPSAttributes()
  {
    return m_opsAttributes;
  }

  public boolean isOPS()
  {
    return m_opsAttributes != null;
  }
}
