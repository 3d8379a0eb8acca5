/*
 * Lists the operating-system services that a step needs: instance services, lookups of instance
 * entries, running programs, and file handling. OsUtilsBase provides these for Unix and
 * OsUtilsWindows for Windows, and OsUtilsBase.getOsUtils picks which one a caller gets.
 */
package oracle.sysman.assistants.util;

import java.io.IOException;

/**
 * What a step asks of the operating system.
 */
public interface OsUtils
{
  /**
   * Whether the service an instance needs before a connection is running (Windows).
   */
  boolean isSidServiceStarted(String sid);

  /**
   * OsUtilsWindows starts the service and then waits up to a minute for it to run; on Unix it does
   * nothing.
   */
  void startSidService(String sid);

  /**
   * The ASM SIDs of the instance entries (+ASM...), in entry order.
   */
  String[] enumerateASMSIDs();

  /**
   * The home of a SID's instance entry, or null.
   */
  String getOracleHome(String sid);

  String getEnvironmentValue(String name);

  /**
   * Runs a program and waits for it.
   * @param env the environment as name=value, or null for this process's
   * @return its exit code
   */
  int execProg(String[] cmd, String[] env) throws IOException;

  /**
   * Runs a program, writes the input as a line to its standard input, and waits for it.
   */
  int execProg(String[] cmd, String[] env, String input) throws IOException;

  void deleteFile(String file);

  void copyFile(String source, String destination);

  void createSymLink(String link, String target);

  /**
   * A name in the temporary folder that no file has, ending like the given file's name.
   */
  String getUniqueFileName(String file);

  /**
   * Gives only administrators access to the file (Windows).
   */
  void setAdminPermissions(String file);

  /**
   * Writes the text as the file's only line.
   */
  void writeCommandIntoFile(String file, String text) throws IOException;
}
