package oracle.sysman.assistants.util.ha;

import oracle.sysman.assistants.util.ClusterUtils;

/**
 * Migrates a cluster's listeners to a home through that home's netca, and keeps its exit
 * code and output.
 */
public class HAMigrateListener
{
  private String m_oracleHome;
  private String[] m_nodeNames;
  private String m_lsnrPrefix;
  private int m_exitCode = -1;
  private String m_output = "";

  public HAMigrateListener(String oracleHome, String[] nodeNames, String lsnrPrefix, ClusterUtils clusterUtils)
  {
    m_oracleHome = oracleHome;
    m_nodeNames = nodeNames;
    m_lsnrPrefix = lsnrPrefix;
  }

  public void doProcessing()
  {
    throw new UnsupportedOperationException("not yet");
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
