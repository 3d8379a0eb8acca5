/*
 * Shared by the stand-ins of stubs/: the state folder that STANDIN_DIR names, the cluster
 * registry file in it, the command log, and where a path of another node lives.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StandIn
{
  public static final String REGISTRY = "cluster.properties";
  public static final String COMMAND_LOG = "commands.log";

  /**
   * The state folder: the environment variable STANDIN_DIR, else the system property standin.dir.
   */
  public static File dir()
  {
    String dir = System.getenv("STANDIN_DIR");
    if (dir == null)
      dir = System.getProperty("standin.dir");
    if (dir == null)
      throw new IllegalStateException("STANDIN_DIR is not set");
    File folder = new File(dir);
    folder.mkdirs();
    return folder;
  }

  /**
   * The cluster registry; empty when the run wrote none.
   */
  public static synchronized Properties registry()
  {
    Properties props = new Properties();
    File file = new File(dir(), REGISTRY);
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        props.load(in);
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return props;
  }

  public static synchronized void saveRegistry(Properties props)
  {
    try (OutputStream out = new FileOutputStream(new File(dir(), REGISTRY)))
    {
      props.store(out, null);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The comma-separated values of a registry key, trimmed; none when the key is absent.
   */
  public static List<String> list(Properties props, String key)
  {
    List<String> values = new ArrayList<String>();
    for (String value : props.getProperty(key, "").split(","))
    {
      if (value.trim().length() > 0)
        values.add(value.trim());
    }
    return values;
  }

  /**
   * Whether the path is under a path that all nodes share.
   */
  public static boolean isShared(String path)
  {
    String absolute = new File(path).getAbsolutePath();
    for (String shared : list(registry(), "shared"))
    {
      if (absolute.equals(shared) || absolute.startsWith(shared + File.separator))
        return true;
    }
    return false;
  }

  /**
   * Where a path of a node lives: the path itself on the local node or under a shared
   * path, else STANDIN_DIR/nodes/<node>/<path>.
   */
  public static File nodeFile(String node, String path)
  {
    if (node == null || node.equalsIgnoreCase(registry().getProperty("local.node", "")) || isShared(path))
      return new File(path);
    return new File(new File(dir(), "nodes" + File.separator + node), new File(path).getAbsolutePath());
  }

  /**
   * Appends a program's command line to the command log.
   */
  public static synchronized void logCommand(String line)
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir(), COMMAND_LOG), true)))
    {
      out.println(line);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
