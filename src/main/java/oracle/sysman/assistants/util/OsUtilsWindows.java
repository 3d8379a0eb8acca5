/*
 * Maps Windows instance operations onto the sc tool. Every query runs sc through runProgram and
 * searches its text output for "NAME : value" lines with field. SIDs map to service names with
 * serviceOf. Starting a service is asynchronous in sc, so startSidService polls isServiceStarted
 * until the service runs. Tools that fail to run are traced and their empty output is treated as
 * "not found".
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;

/**
 * The Windows implementation of OsUtils: instances run as services, which the service
 * control tool (sc) queries, starts and describes. A database instance's service is
 * OracleService<SID>, an ASM instance's OracleASMService<SID>; the service's program is
 * <home>\bin\oracle.exe.
 */
public class OsUtilsWindows extends OsUtilsBase
{
  private static final String ASM_SERVICE = "OracleASMService";
  private static final String SID_SERVICE = "OracleService";
  /**
   * The number of one-second polls that waitForServiceOperation makes, so a wait lasts about a
   * minute.
   */
  private static final int WAIT_SECONDS = 60;

  /**
   * What sc prints for the arguments, or "" when it can't be run.
   */
  private static String sc(String[] args)
  {
    // The arguments follow "sc", and runProgram's null environment gives sc this process's
    // environment.
    String[] cmd = new String[args.length + 1];
    cmd[0] = "sc";
    System.arraycopy(args, 0, cmd, 1, args.length);
    StringBuffer output = new StringBuffer();
    try
    {
      runProgram(cmd, null, output);
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
    return output.toString();
  }

  /**
   * The value of a "NAME : value" line of sc's output, or null.
   */
  private static String field(String output, String name)
  {
    StringTokenizer lines = new StringTokenizer(output, "\r\n");
    while (lines.hasMoreTokens())
    {
      String line = lines.nextToken().trim();
      int colon = line.indexOf(':');
      // Only text before the first colon is compared, ignoring case. "STATE : 4  RUNNING" gives "4
      // RUNNING", while a line that starts with a colon never matches.
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
        return line.substring(colon + 1).trim();
    }
    return null;
  }

  static String serviceOf(String sid)
  {
    // "+ASM1" gives OracleASMService+ASM1, and "ORCL" gives OracleServiceORCL.
    return (sid.startsWith("+") ? ASM_SERVICE : SID_SERVICE) + sid;
  }

  public boolean isServiceStarted(String service)
  {
    String state = field(sc(new String[] {"query", service}), "STATE");
    // No STATE line, as when the service is unknown or sc couldn't run, counts as not started.
    return state != null && state.indexOf("RUNNING") != -1;
  }

  public void startService(String service)
  {
    Trace.out("Starting service " + service);
    sc(new String[] {"start", service});
  }

  /**
   * Waits until the service has started (or stopped), a minute at most.
   */
  public void waitForServiceOperation(String service, boolean start)
  {
    // Checks before each sleep, so a service already in the wanted state returns at once; an
    // interrupt ends the wait early without an error.
    for (int i = 0; i < WAIT_SECONDS && isServiceStarted(service) != start; i++)
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  public boolean isSidServiceStarted(String sid)
  {
    return isServiceStarted(serviceOf(sid));
  }

  public void startSidService(String sid)
  {
    startService(serviceOf(sid));
    waitForServiceOperation(serviceOf(sid), true);
  }

  /**
   * The SIDs of the ASM instance services, in the order sc lists them.
   */
  public String[] enumerateASMSIDs()
  {
    Vector sids = new Vector();
    // sc takes "type=" and "state=" as separate arguments from their values, and state= all lists
    // stopped services as well.
    StringTokenizer lines = new StringTokenizer(sc(new String[] {"query", "type=", "service", "state=", "all"}), "\r\n");
    while (lines.hasMoreTokens())
    {
      String line = lines.nextToken().trim();
      if (line.startsWith("SERVICE_NAME:"))
      {
        String service = line.substring("SERVICE_NAME:".length()).trim();
        // "SERVICE_NAME: OracleASMService+ASM1" becomes "+ASM1"; ASM services whose SIDs don't
        // begin with "+ASM" are skipped.
        if (service.startsWith(ASM_SERVICE + "+ASM"))
          sids.addElement(service.substring(ASM_SERVICE.length()));
      }
    }
    String[] result = new String[sids.size()];
    sids.copyInto(result);
    return result;
  }

  /**
   * The home whose bin holds the program of the SID's service, or null.
   */
  public String getOracleHome(String sid)
  {
    String path = field(sc(new String[] {"qc", serviceOf(sid)}), "BINARY_PATH_NAME");
    if (path == null)
      return null;
    // Found case-insensitively. For "C:\oh\bin\ORACLE.EXE +ASM1" the text before it is
    // "C:\oh\bin\", the quotes of a quoted path are removed, and the parent of bin gives C:\oh.
    int exe = path.toLowerCase().indexOf("oracle.exe");
    if (exe == -1)
      return null;
    File bin = new File(path.substring(0, exe).replace("\"", "")).getParentFile();
    return bin == null ? null : bin.getPath();
  }

  /**
   * Gives only the administrators and the system full access to the file.
   */
  public void setAdminPermissions(String file)
  {
    try
    {
      // /inheritance:r removes inherited entries and /grant:r replaces the existing grants, so
      // only these two accounts keep full (F) access.
      runProgram(new String[] {"icacls", file, "/inheritance:r", "/grant:r", "Administrators:F", "SYSTEM:F"},
                 null, new StringBuffer());
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }
}
