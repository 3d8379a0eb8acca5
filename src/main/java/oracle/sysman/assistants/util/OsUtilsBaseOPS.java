/*
 * Copies files and makes symbolic links on another cluster node by resolving each node-side name
 * to a local File through Cluster.getNodeFile. Each operation first creates the parent folders it
 * needs. Failures are only traced, so callers get no signal that the operation failed.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.trace.Trace;

/**
 * File operations on another node of the cluster, on the node's files the cluster gives.
 * A failure is traced.
 */
public class OsUtilsBaseOPS implements OsUtilsOPS
{
  public static OsUtilsOPS getOsUtilsOPS()
  {
    return new OsUtilsBaseOPS();
  }

  private static void copy(File source, File destination)
  {
    try
    {
      // getAbsoluteFile ensures a relative name still has a parent, so the destination folder
      // exists before the copy; an existing destination is overwritten.
      destination.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }

  public void copyFileFromNode(String node, String remoteFile, String localFile)
  {
    copy(Cluster.getNodeFile(node, remoteFile), new File(localFile));
  }

  public void copyFileToNode(String node, String localFile, String remoteFile)
  {
    copy(new File(localFile), Cluster.getNodeFile(node, remoteFile));
  }

  public void createSymLink(String node, String target, String link)
  {
    File linkFile = Cluster.getNodeFile(node, link);
    try
    {
      linkFile.getAbsoluteFile().getParentFile().mkdirs();
      Files.deleteIfExists(linkFile.toPath());
      // The target is also resolved through the node, so the link holds the node-side path of the
      // target.
      Files.createSymbolicLink(linkFile.toPath(), Cluster.getNodeFile(node, target).toPath());
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }
}
