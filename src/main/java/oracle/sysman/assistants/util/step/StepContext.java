/*
 * Bundles what a step needs and hands it out through getters: the attribute objects and logging
 * settings given at construction, and a list of listener names that steps add to without
 * duplicates. Network and cluster helpers are fetched on each call. The SQL engine is created
 * once, from the SID and ORACLE_HOME variables, on its first request. Two helpers answer path
 * questions: whether ORACLE_HOME is shared across the cluster nodes, and whether an spfile path is
 * the SID's default one.
 */
package oracle.sysman.assistants.util.step;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.CloneDatabaseAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseFileAttributes;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLPlusEngine;

/**
 * What a configuration step works with: its attributes, its logging folder and message
 * handler, the listeners to update, and the SQL engine of its instance.
 */
public class StepContext
{
  private CommonAttributes m_commonAttributes;
  private InitParamAttributes m_initParamAttributes;
  private CloneDatabaseAttributes m_cloneDatabaseAttributes;
  private CloneDatabaseFileAttributes m_cloneDatabaseFileAttributes;
  private String m_loggingFolder;
  private MessageHandler m_messageHandler;
  private Vector m_listenersToUpdate = new Vector();
  private SQLEngine m_sqlEngine;

  public StepContext(CommonAttributes commonAttributes,
                     InitParamAttributes initParamAttributes,
                     CloneDatabaseAttributes cloneDatabaseAttributes,
                     CloneDatabaseFileAttributes cloneDatabaseFileAttributes,
                     String loggingFolder,
                     MessageHandler messageHandler)
  {
    m_commonAttributes = commonAttributes;
    m_initParamAttributes = initParamAttributes;
    m_cloneDatabaseAttributes = cloneDatabaseAttributes;
    m_cloneDatabaseFileAttributes = cloneDatabaseFileAttributes;
    m_loggingFolder = loggingFolder;
    m_messageHandler = messageHandler;
  }

  public CommonAttributes getCommonAttributes()
  {
    return m_commonAttributes;
  }

  public InitParamAttributes getInitParamAttributes()
  {
    return m_initParamAttributes;
  }

  public CloneDatabaseAttributes getCloneDatabaseAttributes()
  {
    return m_cloneDatabaseAttributes;
  }

  public CloneDatabaseFileAttributes getCloneDatabaseFileAttributes()
  {
    return m_cloneDatabaseFileAttributes;
  }

  public String getLoggingFolder()
  {
    return m_loggingFolder;
  }

  public MessageHandler getMessageHandler()
  {
    return m_messageHandler;
  }

  public String[] getListenersToUpdate()
  {
    // Returns a copy, so a caller changing the array does not change the stored list.
    String[] listeners = new String[m_listenersToUpdate.size()];
    m_listenersToUpdate.copyInto(listeners);
    return listeners;
  }

  public void addListenerToUpdate(String listener)
  {
    // The duplicate check uses equals, so names differing only in case are both kept.
    if (!m_listenersToUpdate.contains(listener))
      m_listenersToUpdate.addElement(listener);
  }

  public NetworkUtils getNetworkUtil() throws NetAPIException
  {
    // Built anew from the current ORACLE_HOME on each call.
    return new NetworkUtils(m_commonAttributes.getOracleHome());
  }

  public ClusterUtils getClusterUtils()
  {
    return ClusterUtils.getInstance();
  }

  /**
   * The SQL engine of the SID and ORACLE_HOME, started on first use.
   */
  public SQLEngine getStepSQLInterface() throws IOException
  {
    // Created once and then reused, so the SID and ORACLE_HOME read here are those set at the
    // first call; later changes to them are not picked up.
    if (m_sqlEngine == null)
      m_sqlEngine = new SQLPlusEngine(m_commonAttributes.getSID(), m_commonAttributes.getOracleHomeObject());
    return m_sqlEngine;
  }

  /**
   * Whether ORACLE_HOME is on storage all the cluster's nodes share.
   */
  public boolean validateShared()
  {
    // A configuration that is not a cluster returns false before isShared runs, which also keeps
    // getOPSAttributes from being dereferenced as null.
    return m_commonAttributes.isOPS()
           && ClusterUtils.isShared(m_commonAttributes.getOracleHome(),
                                    m_commonAttributes.getOPSAttributes().getNodeNames());
  }

  /**
   * Whether spfile is the default spfile of the SID in the home: dbs/spfile<sid>.ora, or
   * database\spfile<sid>.ora on Windows.
   */
  public static boolean isDefaultSpfile(String spfile, String sid, String oracleHome)
  {
    String folder = OsUtilsBase.isWindows() ? "database" : "dbs";
    File defaultSpfile = new File(new File(oracleHome, folder), "spfile" + sid + ".ora");
    // With sid orcl and home /u01/db on a platform that is not Windows, compares against
    // /u01/db/dbs/spfileorcl.ora. Paths are made absolute but not normalized, so
    // "dbs/../dbs/spfileorcl.ora" does not match.
    return defaultSpfile.getAbsoluteFile().equals(new File(spfile).getAbsoluteFile());
  }
}
