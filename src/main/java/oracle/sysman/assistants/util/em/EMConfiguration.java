/*
 * Runs the emca program of a given home with the arguments built by each public method. runEmca
 * turns the outcome into EMConfigException: a launch that throws IOException is never a warning,
 * and an exit code of 2 is reported as a warning carrying emca's trimmed output. doASMCentralOnly
 * needs the step context passed to the constructor; migrateListener is static and needs no
 * context.
 */
package oracle.sysman.assistants.util.em;

import java.io.File;
import java.io.IOException;

import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.asm.ASMInstance;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.emcp.exception.EMConfigException;

/**
 * Enterprise manager configuration, through a home's emca. An emca exit code of 2 is a
 * warning, any other non-zero code a failure.
 */
public class EMConfiguration
{
  private static final int WARNING_EXIT_CODE = 2;

  private StepContext m_context;

  public EMConfiguration(StepContext context)
  {
    m_context = context;
  }

  private static void runEmca(String home, String[] args) throws EMConfigException
  {
    // The emca path goes first and the caller's arguments follow, so { "-config", "asm" } becomes
    // <home>/bin/emca -config asm.
    String[] cmd = new String[args.length + 1];
    cmd[0] = home + File.separator + "bin" + File.separator + "emca";
    System.arraycopy(args, 0, cmd, 1, args.length);
    StringBuffer output = new StringBuffer();
    int exitCode;
    try
    {
      exitCode = OsUtilsBase.runProgram(cmd, null, output);
    }
    catch (IOException e)
    {
      throw new EMConfigException(e.getMessage(), false);
    }
    // Exit code 2 throws with the warning flag set to true, and exit code 1 throws with it set to
    // false; in both cases the message is emca's trimmed output.
    if (exitCode != 0)
      throw new EMConfigException(output.toString().trim(), exitCode == WARNING_EXIT_CODE);
  }

  /**
   * Registers the step's ASM instance with the central agent of the given home.
   */
  public void doASMCentralOnly(String centralHome) throws EMConfigException
  {
    ASMInstance asm = ASMInstance.getInstance(m_context);
    runEmca(centralHome, new String[] {"-config", "asm", "-sid", asm.getSID(),
                                       "-asm_home", asm.getASMOracleHome()});
  }

  /**
   * Moves the listener's EM target from one home to another on the nodes.
   */
  public static void migrateListener(String lsnrPrefix, String fromHome, String toHome,
                                     boolean cluster, String[] nodeNames) throws EMConfigException
  {
    // Node names are joined with commas, so { "n1", "n2" } gives "-nodes n1,n2". The listener
    // target is migrated by the emca of the destination home.
    runEmca(toHome, new String[] {"-migrate", "listener", "-name", lsnrPrefix, "-from", fromHome,
                                  "-to", toHome, cluster ? "-cluster" : "-local",
                                  "-nodes", String.join(",", nodeNames)});
  }
}
