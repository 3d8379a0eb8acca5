/*
 * Builds a netca command in the target home that migrates the listeners with the given prefix on
 * the given nodes. doProcessing runs it once and stores the exit code and output, which the
 * getters then report. A launch failure is recorded as exit code -1 with the exception message as
 * output, so doProcessing itself never throws.
 */
package oracle.sysman.assistants.util.ha;

import java.io.File;
import java.io.IOException;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OsUtilsBase;

/**
 * Migrates a cluster's listeners to a home through that home's netca, and keeps its exit
 * code and output.
 */
public class HAMigrateListener
{
  private String m_oracleHome;
  private String[] m_nodeNames;
  private String m_lsnrPrefix;
  /**
   * Stays -1 until doProcessing runs, which is also the value a failed launch leaves.
   */
  private int m_exitCode = -1;
  /**
   * Empty until doProcessing runs, so getOutput never returns null before then.
   */
  private String m_output = "";

  public HAMigrateListener(String oracleHome, String[] nodeNames, String lsnrPrefix, ClusterUtils clusterUtils)
  {
    m_oracleHome = oracleHome;
    m_nodeNames = nodeNames;
    m_lsnrPrefix = lsnrPrefix;
  }

  /**
   * Runs netca -silent -migrate for the listeners of the prefix on the nodes. A netca that
   * can't be run gives exit code -1 with the error as output.
   */
  public void doProcessing()
  {
    // The nodes are joined with commas, so { "n1", "n2" } gives "-nodes n1,n2".
    String[] cmd = {m_oracleHome + File.separator + "bin" + File.separator + "netca",
                    "-silent", "-migrate", "-listener", m_lsnrPrefix,
                    "-nodes", String.join(",", m_nodeNames)};
    StringBuffer output = new StringBuffer();
    try
    {
      m_exitCode = OsUtilsBase.runProgram(cmd, null, output);
      m_output = output.toString();
    }
    catch (IOException e)
    {
      Trace.out(e);
      m_exitCode = -1;
      m_output = e.getMessage();
    }
  }

  public int getExitCode()
  {
    return m_exitCode;
  }

  public String getOutput()
  {
    return m_output;
  }
}
