/*
 * Implements instance entries for Windows. Adding and removing an instance runs the home's
 * oradim.exe, and the presence check and service dependencies use sc. Commands that must succeed
 * go through run, which turns a failed launch or a non-zero exit into an InstanceAccessException
 * carrying the program's output. Password file and IFile paths are built under <home>\database,
 * and the inherited createIFile and deleteIFile use getIFileName.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;

import oracle.ops.mgmt.trace.Trace;

/**
 * The Windows instance entries: the instance's services, made with the home's oradim, and
 * the SID's password file (PWD<SID>.ora) and IFile under the home's database folder.
 */
public class Oradim implements InstanceEntryManipulator
{
  private String m_oracleHome;

  public Oradim(String oracleHome)
  {
    m_oracleHome = oracleHome;
  }

  /**
   * Runs the program; a failure or a non-zero exit code throws, with what it printed.
   */
  private static void run(String[] cmd) throws InstanceAccessException
  {
    StringBuffer output = new StringBuffer();
    try
    {
      // Success depends only on the exit code; the output is kept solely to explain a failure.
      if (OsUtilsBase.runProgram(cmd, null, output) != 0)
        throw new InstanceAccessException(output.toString().trim());
    }
    catch (IOException e)
    {
      throw new InstanceAccessException(e.getMessage());
    }
  }

  private String getOradim()
  {
    return m_oracleHome + File.separator + "bin" + File.separator + "oradim.exe";
  }

  private static String sidOption(String sid)
  {
    // A SID starting with '+' is passed with -ASMSID, any other with -SID.
    return sid.startsWith("+") ? "-ASMSID" : "-SID";
  }

  /**
   * Makes the instance's service, started by hand.
   */
  public void addOSMEntry(String sid, boolean useSPFile, String serviceUser, String servicePassword,
                          boolean isOPS) throws InstanceAccessException
  {
    Trace.out("Creating the service of " + sid);
    // Both variants create a service started by hand; useSPFile only adds -SPFILE. serviceUser,
    // servicePassword and isOPS are not passed to oradim.
    if (useSPFile)
      run(new String[] {getOradim(), "-NEW", sidOption(sid), sid, "-STARTMODE", "manual", "-SPFILE"});
    else
      run(new String[] {getOradim(), "-NEW", sidOption(sid), sid, "-STARTMODE", "manual"});
  }

  public void removeOSMEntry(String sid) throws InstanceAccessException
  {
    run(new String[] {getOradim(), "-DELETE", sidOption(sid), sid});
  }

  /**
   * Whether the SID's service exists.
   */
  public boolean isSIDPresent(String sid) throws InstanceAccessException
  {
    // A zero exit from sc query counts as present. Any other exit code reads as absent, not as an
    // error. Only a failed launch throws.
    String service = OsUtilsWindows.serviceOf(sid);
    StringBuffer output = new StringBuffer();
    try
    {
      return OsUtilsBase.runProgram(new String[] {"sc", "query", service}, null, output) == 0;
    }
    catch (IOException e)
    {
      throw new InstanceAccessException(e.getMessage());
    }
  }

  private String getDatabaseFile(String name)
  {
    return m_oracleHome + File.separator + "database" + File.separator + name;
  }

  public String getPasswordFile(String sid)
  {
    // For SID orcl this gives <home>\database\PWDorcl.ora, and getIFileName gives initorcl.ora in
    // the same folder.
    return getDatabaseFile("PWD" + sid + ".ora");
  }

  public String getIFileName(String sid)
  {
    return getDatabaseFile("init" + sid + ".ora");
  }

  /**
   * Makes a service depend on others, on the given machine (null: this one).
   */
  public void createServiceDep(String service, String[] dependencies, String machine) throws InstanceAccessException
  {
    // Dependencies are joined with '/' as sc's depend= value, and depend= and its value are passed
    // as separate arguments. A remote machine is named as \\machine ahead of config.
    String depend = String.join("/", dependencies);
    if (machine == null)
      run(new String[] {"sc", "config", service, "depend=", depend});
    else
      run(new String[] {"sc", "\\\\" + machine, "config", service, "depend=", depend});
  }
}
