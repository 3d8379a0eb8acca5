/*
 * Stand-in for an Oracle home's tools: orapwd, lsnrctl, netca and emca. Each appends its
 * command line to the command log of the state folder and does the plain effect its caller
 * needs. Run as: Programs <tool> <path the tool was called by> <arguments>.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Programs
{
  // The first line of a listener.ora entry: its name at the start of the line, then =
  private static final Pattern ENTRY = Pattern.compile("([^\\s#=(][^=]*?)\\s*=");

  public static void main(String[] args) throws IOException
  {
    String tool = args[0];
    String home = new File(args[1]).getAbsoluteFile().getParentFile().getParent();
    String[] rest = new String[args.length - 2];
    System.arraycopy(args, 2, rest, 0, rest.length);
    StringBuilder line = new StringBuilder(tool);
    for (String arg : rest)
      line.append(' ').append(arg.startsWith("password=") ? "password=*" : arg);
    StandIn.logCommand(line.toString());
    int code = 0;
    if (tool.equals("orapwd"))
      code = orapwd(rest);
    else if (tool.equals("lsnrctl"))
      code = lsnrctl(rest);
    else if (tool.equals("netca"))
      code = netca(home, rest);
    else
    {
      // emca does nothing here but echo its arguments and exit with the registry's emca.exit, 0
      // when unset, unlike the real emca, which configures Enterprise Manager.
      code = Integer.parseInt(StandIn.registry().getProperty("emca.exit", "0"));
      System.out.println("emca " + String.join(" ", rest) + ": exit code " + code);
    }
    System.exit(code);
  }

  private static String value(String[] args, String name)
  {
    for (String arg : args)
    {
      if (arg.toLowerCase().startsWith(name + "="))
        return arg.substring(name.length() + 1);
    }
    return null;
  }

  /**
   * Writes the password file that file= names (no password in it); force=y replaces one.
   * Without password=, the password is read from standard input, and none is an error.
   */
  private static int orapwd(String[] args) throws IOException
  {
    if (value(args, "password") == null)
    {
      System.out.print("Enter password for SYS: ");
      String password = new BufferedReader(new InputStreamReader(System.in)).readLine();
      if (password == null || password.isEmpty())
      {
        System.out.println("no password given");
        return 1;
      }
    }
    File file = new File(value(args, "file"));
    if (file.exists() && !"y".equalsIgnoreCase(value(args, "force")))
    {
      System.out.println("OPW-00005: File with same name exists");
      return 1;
    }
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file))
    {
      // The file holds only this fixed line and the password is dropped, unlike the real orapwd,
      // which writes a binary password file holding the SYS password.
      out.write("password file\n");
    }
    return 0;
  }

  /**
   * status L: the services the registry says L serves, an instance SID only while that
   * instance is up; start L / stop L: marks L of the local node running or not.
   */
  private static int lsnrctl(String[] args)
  {
    String command = args.length > 0 ? args[0] : "status";
    String listener = args.length > 1 ? args[1] : "LISTENER";
    Properties props = StandIn.registry();
    if (command.equalsIgnoreCase("status"))
    {
      // status answers from the registry alone, not from a running listener process.
      if (props.getProperty("listener." + listener + ".services") == null)
      {
        System.out.println("TNS-12541: TNS:no listener");
        return 1;
      }
      System.out.println("Alias                     " + listener);
      for (String service : StandIn.list(props, "listener." + listener + ".services"))
      {
        File instance = new File(StandIn.dir(), "instances" + File.separator + service);
        if (!instance.isDirectory() || new File(instance, "status").exists())
          System.out.println("Service \"" + service + "\" has 1 instance(s).");
      }
      System.out.println("The command completed successfully");
      return 0;
    }
    String key = "listener." + props.getProperty("local.node", "") + "." + listener + ".running";
    // start and stop only flip a registry flag, with no listener process started or stopped as the
    // real lsnrctl does, and any command other than status or start counts as stop.
    props.setProperty(key, String.valueOf(command.equalsIgnoreCase("start")));
    StandIn.saveRegistry(props);
    System.out.println("The command completed successfully");
    return 0;
  }

  /**
   * Exits with the registry's netca.exit; on success, the listeners that -listener names
   * (as a name prefix) on the -nodes given move to the home netca runs from, in the registry
   * and with their listener.ora entries.
   */
  private static int netca(String home, String[] args) throws IOException
  {
    Properties props = StandIn.registry();
    int code = Integer.parseInt(props.getProperty("netca.exit", "0"));
    System.out.println("netca " + String.join(" ", args) + ": exit code " + code);
    String prefix = null;
    String nodes = "";
    for (int i = 0; i + 1 < args.length; i++)
    {
      if (args[i].equals("-listener"))
        prefix = args[i + 1];
      else if (args[i].equals("-nodes"))
        nodes = args[i + 1];
    }
    if (code != 0 || prefix == null)
      return code;
    for (String node : nodes.split(","))
    {
      String name = prefix + "_" + node.toUpperCase();
      String from = props.getProperty("listener." + node + "." + name + ".home");
      if (from != null)
      {
        props.setProperty("listener." + node + "." + name + ".home", home);
        String ora = File.separator + "network" + File.separator + "admin" + File.separator + "listener.ora";
        moveEntries(StandIn.nodeFile(node, from + ora), StandIn.nodeFile(node, home + ora), name);
      }
    }
    StandIn.saveRegistry(props);
    return 0;
  }

  /**
   * Moves a listener's entry and its SID_LIST_ entry from one listener.ora to another.
   */
  private static void moveEntries(File from, File to, String listener) throws IOException
  {
    if (!from.isFile() || from.getAbsoluteFile().equals(to.getAbsoluteFile()))
      return;
    StringBuilder kept = new StringBuilder();
    StringBuilder moved = new StringBuilder();
    boolean move = false;
    for (String line : Files.readAllLines(from.toPath()))
    {
      Matcher entry = ENTRY.matcher(line);
      if (entry.lookingAt())
        move = entry.group(1).equalsIgnoreCase(listener) || entry.group(1).equalsIgnoreCase("SID_LIST_" + listener);
      (move ? moved : kept).append(line).append('\n');
    }
    if (moved.length() == 0)
      return;
    Files.write(from.toPath(), kept.toString().getBytes());
    to.getParentFile().mkdirs();
    String text = to.isFile() ? new String(Files.readAllBytes(to.toPath())) : "";
    Files.write(to.toPath(), (text + moved).getBytes());
  }
}
