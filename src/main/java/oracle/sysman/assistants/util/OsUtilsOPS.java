/*
 * Declares the cross-node file copying and linking that OsUtilsBaseOPS carries out.
 */
package oracle.sysman.assistants.util;

/**
 * File operations on another node of the cluster.
 */
public interface OsUtilsOPS
{
  void copyFileFromNode(String node, String remoteFile, String localFile);

  void copyFileToNode(String node, String localFile, String remoteFile);

  /**
   * Makes the link on the node point at the target.
   */
  void createSymLink(String node, String target, String link);
}
