/*
 * Gives the Unix behaviour of OsUtils and a single shared instance chosen by platform. Instance
 * lookups read the oratab through Oratab.readEntries. Programs run through the static runProgram,
 * which OsUtilsWindows also uses to call its tools. File failures are traced rather than thrown.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;

/**
 * The Unix implementation of OsUtils, and the choice of implementation for this platform.
 */
public class OsUtilsBase implements OsUtils
{
  /**
   * Created on the first getOsUtils call and then shared; synchronization makes concurrent first
   * calls produce one instance.
   */
  private static OsUtils s_osUtils;

  public static synchronized OsUtils getOsUtils()
  {
    if (s_osUtils == null)
      s_osUtils = isWindows() ? new OsUtilsWindows() : new OsUtilsBase();
    return s_osUtils;
  }

  public static boolean isWindows()
  {
    // Any os.name that starts with "Windows" selects the Windows code, and every other platform
    // counts as Unix.
    return System.getProperty("os.name").startsWith("Windows");
  }

  public static boolean isUnix()
  {
    return !isWindows();
  }

  /**
   * Nothing needs starting on Unix.
   */
  public boolean isSidServiceStarted(String sid)
  {
    return true;
  }

  public void startSidService(String sid)
  {
  }

  public String[] enumerateASMSIDs()
  {
    Vector sids = new Vector();
    String[][] entries = Oratab.readEntries();
    for (int i = 0; i < entries.length; i++)
    {
      // Matches "+ASM" and "+ASM1" alike, keeping the oratab's order; comment lines are already
      // gone.
      if (entries[i][0].startsWith("+ASM"))
        sids.addElement(entries[i][0]);
    }
    String[] result = new String[sids.size()];
    sids.copyInto(result);
    return result;
  }

  public String getOracleHome(String sid)
  {
    String[][] entries = Oratab.readEntries();
    for (int i = 0; i < entries.length; i++)
    {
      // The first entry with exactly this SID wins, compared case-sensitively; with no oratab, or
      // no match, the result is null.
      if (entries[i][0].equals(sid))
        return entries[i][1];
    }
    return null;
  }

  public String getEnvironmentValue(String name)
  {
    return System.getenv(name);
  }

  public int execProg(String[] cmd, String[] env) throws IOException
  {
    return execProg(cmd, env, null);
  }

  public int execProg(String[] cmd, String[] env, String input) throws IOException
  {
    // The output is collected into a buffer that is then dropped, so callers get only the exit
    // code.
    return runProgram(cmd, env, input, new StringBuffer());
  }

  public static int runProgram(String[] cmd, String[] env, StringBuffer output) throws IOException
  {
    return runProgram(cmd, env, null, output);
  }

  /**
   * Runs a program and waits for it.
   * @param env the environment as name=value, or null for this process's
   * @param input written as a line to its standard input, or null for no input
   * @param output gets what the program printed, standard error included
   * @return its exit code
   */
  public static int runProgram(String[] cmd, String[] env, String input, StringBuffer output) throws IOException
  {
    Trace.out("Running " + cmd[0]);
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (env != null)
    {
      // A given environment replaces the inherited one completely. Each entry must contain '=' and
      // splits at the first one, so "PATH=/a=b" sets PATH to "/a=b".
      builder.environment().clear();
      for (int i = 0; i < env.length; i++)
        builder.environment().put(env[i].substring(0, env[i].indexOf('=')), env[i].substring(env[i].indexOf('=') + 1));
    }
    Process proc = builder.start();
    if (input != null)
      proc.getOutputStream().write((input + "\n").getBytes());
    // Standard input is always closed, even with no input, so a program that reads it sees end of
    // input instead of waiting for more.
    proc.getOutputStream().close();
    // Standard error is merged, so this single read to end of stream drains everything before
    // waitFor and cannot leave the child blocked on a full pipe.
    output.append(new String(proc.getInputStream().readAllBytes()));
    Trace.out(output.toString());
    try
    {
      return proc.waitFor();
    }
    catch (InterruptedException e)
    {
      // An interrupted wait is reported as an IOException, so callers handle one kind of failure.
      throw new IOException(e.getMessage());
    }
  }

  public void deleteFile(String file)
  {
    new File(file).delete();
  }

  public void copyFile(String source, String destination)
  {
    try
    {
      Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }

  public void createSymLink(String link, String target)
  {
    try
    {
      // The old link is removed first because createSymbolicLink fails when the name already
      // exists.
      Files.deleteIfExists(Paths.get(link));
      Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }

  public String getUniqueFileName(String file)
  {
    try
    {
      // createTempFile reserves a fresh name and the file is then deleted, leaving only the name.
      // For "/x/init.ora" this gives something like tmp123_init.ora in the temporary folder; the
      // fallback makes the name unique with nanoTime.
      File unique = File.createTempFile("tmp", "_" + new File(file).getName());
      unique.delete();
      return unique.getPath();
    }
    catch (IOException e)
    {
      return System.getProperty("java.io.tmpdir") + File.separator + System.nanoTime() + "_" + new File(file).getName();
    }
  }

  public void setAdminPermissions(String file)
  {
  }

  public void writeCommandIntoFile(String file, String text) throws IOException
  {
    PrintWriter out = new PrintWriter(new FileWriter(file));
    out.println(text);
    out.close();
  }
}
