/*
 * Reads and rewrites listener.ora and tnsnames.ora under the home's network/admin folder as plain
 * text. getEntries splits a file into top-level entries and records where each starts and ends.
 * putEntry uses those offsets to splice a new entry over an old one or append it, so the rest of
 * the file, comments included, is kept verbatim. clauses and param pull (KEY = ...) pieces out of
 * a value with a regex and parenthesis matching. The listener, port and alias methods are built on
 * these. Every call rereads the file; nothing is cached.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.net.config.ServiceAliasException;
import oracle.ops.mgmt.trace.Trace;

/**
 * The listeners and net service names of a home: listener.ora and tnsnames.ora under
 * network/admin, and the home's lsnrctl. Each file holds entries NAME = value, the value a
 * nest of (KEY = value) clauses; names are compared ignoring case.
 */
public class NetworkUtils
{
  static final String LISTENER_ORA = "listener.ora";
  static final String TNSNAMES_ORA = "tnsnames.ora";
  /**
   * Port 1521. needLocalListener treats a listener on this port as needing no local_listener, and
   * NetworkUtilsOPS gives its default listeners this port.
   */
  public static final String DEFAULT_PORT = "1521";

  protected String m_oracleHome;

  public NetworkUtils(String oracleHome) throws NetAPIException
  {
    if (oracleHome == null)
      throw new NetAPIException("No Oracle home is given for the network configuration.");
    m_oracleHome = oracleHome;
  }

  /**
   * One NAME = value entry of a file, and where it stands in the file's text.
   */
  static class Entry
  {
    String name;
    String value;
    int start;
    int end;
  }

  File netFile(String name)
  {
    // For example, home /u01/h gives /u01/h/network/admin/listener.ora on Unix.
    return new File(m_oracleHome, "network" + File.separator + "admin" + File.separator + name);
  }

  private String read(String file) throws NetAPIException
  {
    File f = netFile(file);
    try
    {
      // An absent file reads as empty text, so getEntries returns no entries and putEntry creates
      // the file. Bytes are decoded in the platform charset.
      return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
    catch (IOException e)
    {
      throw new NetAPIException("Can't read " + f + ": " + e.getMessage());
    }
  }

  /**
   * The entries of a file, in their order; none when the file is absent.
   */
  Vector getEntries(String file) throws NetAPIException
  {
    String text = read(file);
    Vector entries = new Vector();
    int i = 0;
    // The scan skips whitespace and comment lines. Any other character starts an entry whose name
    // runs up to the next '='.
    while (i < text.length())
    {
      char c = text.charAt(i);
      // '#' counts as a comment only where a name could start. A '#' inside a value lies within
      // that entry's range and is never examined here.
      if (c == '#')
      {
        int eol = text.indexOf('\n', i);
        i = (eol < 0) ? text.length() : eol + 1;
        continue;
      }
      if (Character.isWhitespace(c))
      {
        i++;
        continue;
      }
      int eq = text.indexOf('=', i);
      if (eq < 0)
        throw new NetAPIException("Bad entry in " + netFile(file) + " at: " + text.substring(i).trim());
      Entry entry = new Entry();
      entry.start = i;
      entry.name = text.substring(i, eq).trim();
      int j = eq + 1;
      while (j < text.length() && Character.isWhitespace(text.charAt(j)))
        j++;
      // A parenthesised value runs to its matching ')', so it may span many lines. "L = (A = (B =
      // 1))" ends just past the last ')'. A plain value ends at its newline, or at the end of the
      // text.
      if (j < text.length() && text.charAt(j) == '(')
        entry.end = closing(text, j) + 1;
      else
        entry.end = (text.indexOf('\n', j) < 0) ? text.length() : text.indexOf('\n', j);
      // Only closing can make this true: it returns -1 for unbalanced parentheses, which makes end
      // 0. A plain value always ends after the '='.
      if (entry.end <= 0)
        throw new NetAPIException("Unbalanced parentheses in " + netFile(file) + " for " + entry.name);
      entry.value = text.substring(j, entry.end).trim();
      entries.addElement(entry);
      // Scanning resumes right after the closing ')', so any text left on that line is read as the
      // start of the next entry.
      i = entry.end;
    }
    return entries;
  }

  /**
   * The index of the parenthesis that closes the one at open, or -1.
   */
  private static int closing(String text, int open)
  {
    // Depth counting starts at open, which must be '('. Quotes and comments get no special
    // handling, so a parenthesis inside either shifts the match.
    int depth = 0;
    for (int k = open; k < text.length(); k++)
    {
      if (text.charAt(k) == '(')
        depth++;
      else if (text.charAt(k) == ')' && --depth == 0)
        return k;
    }
    return -1;
  }

  static Entry find(Vector entries, String name)
  {
    // This is a linear search, so when two entries share a name the first one wins.
    for (int i = 0; i < entries.size(); i++)
    {
      if (((Entry)entries.elementAt(i)).name.equalsIgnoreCase(name))
        return (Entry)entries.elementAt(i);
    }
    return null;
  }

  /**
   * Each (KEY = ...) clause of a value, whole.
   */
  static Vector clauses(String value, String key)
  {
    Vector found = new Vector();
    // key goes into the regex unescaped. The match starts at the clause's '(', which closing
    // needs. Because '=' must follow the key, ADDRESS does not match ADDRESS_LIST, but it does
    // match ADDRESS clauses nested inside ADDRESS_LIST.
    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=", Pattern.CASE_INSENSITIVE).matcher(value);
    while (m.find())
    {
      int end = closing(value, m.start());
      // Unbalanced clauses are dropped, not returned in part.
      if (end > 0)
        found.addElement(value.substring(m.start(), end + 1));
    }
    return found;
  }

  /**
   * The first plain (KEY = v) value within a value, or null.
   */
  static String param(String value, String key)
  {
    // The captured value may not contain parentheses, so only leaf clauses match. In "(ADDRESS =
    // (PROTOCOL = TCP)(HOST = h)(PORT = 1521))", PORT gives "1521", but ADDRESS gives null. Blanks
    // around the value are excluded.
    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()]*?)\\s*\\)", Pattern.CASE_INSENSITIVE)
                       .matcher(value);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Puts the entry in the file, in place of one of the same name, else at its end.
   */
  void putEntry(String file, String name, String value) throws NetAPIException
  {
    String text = read(file);
    // The offsets from getEntries index into this same file content, read again here, so the
    // splice lands on the old entry's exact range.
    Entry old = find(getEntries(file), name);
    // Written entries always take the form "NAME =", a newline, then the value indented two
    // spaces.
    String entry = name + " =\n  " + value;
    if (old != null)
      text = text.substring(0, old.start) + entry + text.substring(old.end);
    else
      text = text + (text.length() == 0 || text.endsWith("\n") ? "" : "\n") + entry + "\n\n";
    File f = netFile(file);
    try
    {
      // Creates network/admin on the first write. Its result is not checked; a failure surfaces
      // from Files.write instead.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes());
    }
    catch (IOException e)
    {
      throw new NetAPIException("Can't write " + f + ": " + e.getMessage());
    }
  }

  /**
   * The first port of the listener in listener.ora, or null.
   */
  private String getPort(Vector entries, String listener)
  {
    Entry entry = find(entries, listener);
    // Takes the first leaf PORT anywhere in the entry, so a listener with several addresses
    // reports the port of the first one.
    return (entry == null) ? null : param(entry.value, "PORT");
  }

  /**
   * The names of the listeners in listener.ora: the entries that hold an address.
   */
  public String[] getListeners() throws NetAPIException
  {
    Vector entries = getEntries(LISTENER_ORA);
    Vector names = new Vector();
    for (int i = 0; i < entries.size(); i++)
    {
      Entry entry = (Entry)entries.elementAt(i);
      // Only entries that hold an ADDRESS clause count as listeners. This leaves out SID_LIST_
      // entries and settings with plain values.
      if (clauses(entry.value, "ADDRESS").size() > 0)
        names.addElement(entry.name);
    }
    String[] listeners = new String[names.size()];
    names.copyInto(listeners);
    return listeners;
  }

  /**
   * The listener's name when lsnrctl shows it serving the service, else null.
   */
  public String checkListenerStatus(String listener, String service, String oracleHome)
  {
    String[] cmd = {oracleHome + File.separator + "bin" + File.separator + "lsnrctl", "status", listener};
    StringBuffer output = new StringBuffer();
    try
    {
      // The exit code is ignored; only the captured output is searched. An IOException means
      // lsnrctl couldn't run, and it is reported as null.
      OsUtilsBase.runProgram(cmd, null, output);
    }
    catch (IOException e)
    {
      Trace.out(e);
      return null;
    }
    // Searches case-insensitively for the text Service "<service>" in the status output.
    if (output.toString().toUpperCase().indexOf(("Service \"" + service + "\"").toUpperCase()) >= 0)
      return listener;
    return null;
  }

  /**
   * The port of the first of the listeners that has one.
   */
  public String getPortNum(String[] listeners) throws NetAPIException
  {
    // listener.ora is read once and the listeners are checked in order. A listener missing from
    // the file, or one without PORT, is skipped.
    Vector entries = getEntries(LISTENER_ORA);
    for (int i = 0; i < listeners.length; i++)
    {
      String port = getPort(entries, listeners[i]);
      if (port != null)
        return port;
    }
    return null;
  }

  /**
   * Whether an instance must name its listeners in local_listener: none of them is on the
   * default port.
   */
  public boolean needLocalListener(String[] listeners)
  {
    try
    {
      // If listener.ora can't be read, the error is traced and true is returned, the same as when
      // no listener uses 1521. An empty listener array also returns true.
      Vector entries = getEntries(LISTENER_ORA);
      for (int i = 0; i < listeners.length; i++)
      {
        if (DEFAULT_PORT.equals(getPort(entries, listeners[i])))
          return false;
      }
    }
    catch (NetAPIException e)
    {
      Trace.out(e);
    }
    return true;
  }

  /**
   * Writes the tnsnames.ora alias whose address list holds the listeners' addresses.
   */
  public void addLocalListenerEntry(String[] listeners, String localListener) throws NetAPIException
  {
    Vector entries = getEntries(LISTENER_ORA);
    StringBuffer addresses = new StringBuffer();
    // Collects every ADDRESS clause of each listener, in listener order, one per line with a
    // four-space indent. A listener missing from listener.ora adds nothing.
    for (int i = 0; i < listeners.length; i++)
    {
      Entry entry = find(entries, listeners[i]);
      Vector found = (entry == null) ? new Vector() : clauses(entry.value, "ADDRESS");
      for (int j = 0; j < found.size(); j++)
        addresses.append("    ").append(found.elementAt(j)).append('\n');
    }
    if (addresses.length() == 0)
      throw new NetAPIException("None of the listeners " + String.join(", ", listeners)
                                + " has an address in " + netFile(LISTENER_ORA));
    // putEntry replaces any older alias of the same name in tnsnames.ora.
    putEntry(TNSNAMES_ORA, localListener, "(ADDRESS_LIST =\n" + addresses + "  )");
  }

  /**
   * Adds a SID_DESC of the SID to the listener's SID_LIST in listener.ora.
   */
  public void addSidToListener(String listener, String globalName, String oracleHome, String sid)
      throws NetAPIException
  {
    Vector entries = getEntries(LISTENER_ORA);
    Entry lsnr = find(entries, listener);
    if (lsnr == null)
      throw new NetAPIException("The listener " + listener + " is not in " + netFile(LISTENER_ORA));
    // The description ends with an extra ')' that closes the SID_LIST itself. That is why it is
    // always placed last in the list's value.
    String desc = "(SID_DESC =\n      (GLOBAL_DBNAME = " + globalName + ")\n      (ORACLE_HOME = " + oracleHome
                  + ")\n      (SID_NAME = " + sid + ")\n    )\n  )";
    // The list's name uses the listener's name as written in listener.ora, not as passed in.
    Entry list = find(entries, "SID_LIST_" + lsnr.name);
    if (list == null)
    {
      putEntry(LISTENER_ORA, "SID_LIST_" + lsnr.name, "(SID_LIST =\n    " + desc);
      return;
    }
    Vector descs = clauses(list.value, "SID_DESC");
    for (int i = 0; i < descs.size(); i++)
    {
      // A SID_DESC whose SID_NAME matches, ignoring case, leaves the file unchanged, so repeated
      // calls add the SID only once. GLOBAL_DBNAME and ORACLE_HOME are not compared.
      if (sid.equalsIgnoreCase(param((String)descs.elementAt(i), "SID_NAME")))
        return;
    }
    // Drops the list's final ')' and any trailing whitespace, then appends desc, whose last ')'
    // closes the list again. "(SID_LIST = (SID_DESC = a))" becomes "(SID_LIST = (SID_DESC = a)", a
    // newline, the new SID_DESC, and a closing ')'.
    String value = list.value.substring(0, list.value.lastIndexOf(')')).replaceAll("\\s+$", "");
    putEntry(LISTENER_ORA, list.name, value + "\n    " + desc);
  }

  /**
   * The port a local_listener value names: an address, or a tnsnames alias of one.
   */
  public String getPortFromLocalListenerParam(String localListener)
      throws NetAPIException, ServiceAliasException
  {
    // A value starting with '(' is an address and is read directly. Anything else is looked up as
    // a tnsnames.ora alias. Either way the result is null when there is no PORT clause.
    if (localListener.trim().startsWith("("))
      return param(localListener, "PORT");
    Entry alias = find(getEntries(TNSNAMES_ORA), localListener.trim());
    if (alias == null)
      throw new ServiceAliasException("The alias " + localListener + " is not in " + netFile(TNSNAMES_ORA));
    return param(alias.value, "PORT");
  }

  public String getHostName()
  {
    return localHostName();
  }

  /**
   * This machine's host name, or null when it has none.
   */
  static String localHostName()
  {
    try
    {
      // ClusterDatabaseUtils also uses this as its fallback for the local node name.
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      Trace.out(e);
      return null;
    }
  }
}
