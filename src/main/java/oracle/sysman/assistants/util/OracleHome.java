/*
 * Builds program paths under <home>/bin and adds ".exe" on Windows. The home string is used as
 * given, so a relative home gives relative paths.
 */
package oracle.sysman.assistants.util;

import java.io.File;

/**
 * An Oracle home and the paths of the programs under its bin folder.
 */
public class OracleHome
{
  private String m_home;

  public OracleHome(String home)
  {
    m_home = home;
  }

  public String getHome()
  {
    return m_home;
  }

  private String getProgram(String name)
  {
    // For home /u01/h on Unix, getSqlplus gives /u01/h/bin/sqlplus.
    return m_home + File.separator + "bin" + File.separator + name
           + (OsUtilsBase.isWindows() ? ".exe" : "");
  }

  public String getOrapwd()
  {
    return getProgram("orapwd");
  }

  public String getSqlplus()
  {
    return getProgram("sqlplus");
  }
}
