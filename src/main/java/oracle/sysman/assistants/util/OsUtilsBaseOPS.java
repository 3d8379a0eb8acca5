package oracle.sysman.assistants.util;

/**
 * File operations on another node of the cluster.
 */
public class OsUtilsBaseOPS implements OsUtilsOPS
{
  public static OsUtilsOPS getOsUtilsOPS()
  {
    return new OsUtilsBaseOPS();
  }

  public void copyFileFromNode(String node, String remoteFile, String localFile)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void copyFileToNode(String node, String localFile, String remoteFile)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void createSymLink(String node, String target, String link)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
