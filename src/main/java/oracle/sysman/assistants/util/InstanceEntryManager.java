/*
 * Picks the entry handler for the running platform: Oradim when OsUtilsBase reports Windows,
 * otherwise Oratab. Either one is bound to the given Oracle home.
 */
package oracle.sysman.assistants.util;

/**
 * Chooses the instance entries of this platform: the oratab on Unix, Windows services
 * through oradim on Windows.
 */
public class InstanceEntryManager
{
  public static InstanceEntryManipulator getInstanceEntryManipulator(String oracleHome)
  {
    if (OsUtilsBase.isWindows())
      return new Oradim(oracleHome);
    return new Oratab(oracleHome);
  }
}
