/*
 * Opens and uses a SYSDBA session against an ASM instance for an assistant step. Connecting runs
 * in three stages. First the step context supplies cluster utilities. Next the instance's home and
 * listener port are looked up, falling back to the step's listeners and then a default port. Last,
 * a host:port:sid URL and SYS credentials open an auto-commit session from the static factory.
 * That session, kept in m_session, backs executeDDL and executeQuery, so getConnection must come
 * first and releaseSession closes it. updateASMParameter chains these per node, issuing ALTER
 * SYSTEM SET for each parameter and releasing the session after each node.
 */
package oracle.sysman.assistants.util.asm;

import java.util.Locale;
import java.util.Vector;

import oracle.ops.mgmt.asm.ASM;
import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterDatabaseUtils;
import oracle.sysman.assistants.util.CommonUtils;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtils;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.vdb.VdbAutoCommitSession;
import oracle.sysman.vdb.VdbLostConnectionException;
import oracle.sysman.vdb.VdbSQLException;
import oracle.sysman.vdb.VdbSessionFactory;
import oracle.sysman.vxx.VxxTargetCredentials;

/**
 * Class encapsulates a connection for an interface to an ASM instance
 */
public class ASMAttributes
{
   // to create session
   String m_url = null;
   StepContext m_host = null;
   /**
    * Static, yet assigned in every constructor, so all instances share whichever factory was built
    * last.
    */
   static VdbSessionFactory s_sessionFactory;

   // session object shared by clients
   VdbAutoCommitSession m_session = null;  
   
   /**
   * Construct an ASM Attributes
   */
   public ASMAttributes(StepContext context)
   {
      m_host = context;
      s_sessionFactory = new VdbSessionFactory (false, false);
      s_sessionFactory.setSessionPoolDepth(0);
      s_sessionFactory.setSessionSharing(false);
      s_sessionFactory.allowOSAuthentication(true);
   }

  /**
   * Connects to an ASM instance running on given node
   */
  public void getConnection(String instance, String node) 
                                    throws VdbLostConnectionException, VdbSQLException
  {
    // Use the clustering utilities
    ClusterDatabaseUtils cdbUtils = m_host.getCommonAttributes().getOPSAttributes().getClustdbUtils();
    // Same as the overload below, with the cluster utilities taken from the step context's OPS
    // attributes.
    getConnection(instance, node, cdbUtils);
  }
  
  /**
   * Connects to an ASM instance running on given node
   */
  public void getConnection(String instance, String node, ClusterDatabaseUtils cdbUtils) 
                                    throws VdbLostConnectionException, VdbSQLException
  {
    // port stays null unless the listener lookup yields a three-element result; the finally block
    // then fills it, so a port is always set before connecting.
    String port = null;
    String oracleHome = null;
    try 
    {
      oracleHome = ASM.getOracleHome(instance, node, new Version());
      String [] nodeList = {node};
      String[] listeners = null;
      String[] listenerProps = null;
      
      // Determine the ASM home for this instance and then try and get the listener for 
      // that specific ASM home
      listeners = getASMListeners(oracleHome, cdbUtils);
      // A non-empty list narrows the property lookup to ASM-registered listeners; a null or empty
      // one falls back to the lookup without a listener list.
      if (listeners != null && listeners.length > 0)
      {
        Trace.out("Registered listeners found for ASM " + listeners.length);
        listenerProps = CommonUtils.getListenerProperties(oracleHome, nodeList, 
                                                          cdbUtils, listeners);
      }
      else
      {
        Trace.out("No registered listeners found for ASM");
        listenerProps = CommonUtils.getListenerProperties(oracleHome, nodeList, 
                                                          cdbUtils);
      }
      
      // Set the oracle home for the database
      if (listenerProps != null && listenerProps.length == 3)
      {
        // Only a three-element result is used: index 0 is the port and index 2 replaces the home;
        // any other length leaves port null for the fallback.
        oracleHome = listenerProps[2];
        port = listenerProps[0];
      }
    }
    catch (ASMConfigurationException e)
    {
      // Lookup failures are only traced, so the connection is still attempted with fallback port
      // values.
      Trace.out(e);
    }
    catch (ASMInstanceException e)
    {
      Trace.out(e);
    }
    catch (Exception e)
    {
      Trace.out(e.getMessage());
      // If the exception is encountered, don't halt.
      Trace.out(e);
    }
    finally
    {
      // Runs even after an exception. Example: no listener properties leave port null, so the port
      // of the step's listeners to update is tried; if that throws or returns null,
      // NetworkUtils.DEFAULT_PORT is used.
      if (port == null)
      {
        Trace.out("getting port using fallback...");
        try 
        {
          port = m_host.getNetworkUtil().getPortNum(m_host.getListenersToUpdate());
        } 
        catch (NetAPIException e) 
        {
          Trace.out(e);
        }
      }
      if (port == null)
        port = NetworkUtils.DEFAULT_PORT;
    }
    Trace.out("oracleHome=" + oracleHome);
    Trace.out("port=" + port);
    // The node becomes the host and the ASM instance name becomes the SID in the connect URL.
    getConnection(node, port, instance);
  }

  /**
   * Connects to an ASM instance running on given node, port, and sid
   */
  public void getConnection(final String host, final String port, String sid) 
                                    throws VdbLostConnectionException, VdbSQLException 
  {
    // Example: host nodeA, port 1521 and sid inst give nodeA:1521:inst, which getConnectURL later
    // returns.
    m_url = host+":"+port+":"+sid;    
    Trace.out("Connect url = " + m_url);
    // connect as sysdba
    VxxTargetCredentials credentials = 
         new VxxTargetCredentials("SYS", ASMInstance.getInstance(m_host).getPassword(), 
                                  m_url, "SYSDBA", Locale.getDefault().toString());
           // Connects as SYS with the SYSDBA role, using the password held by the step's
           // ASMInstance; the resulting session is what executeDDL, executeQuery and
           // releaseSession act on.
           m_session = s_sessionFactory.getAutoCommitSession(credentials, sid);
      
    Trace.out("Connected to instance = " + sid);
  }


  /**
   * Function to update the ASM Parameter.
   */
  public boolean updateASMParameter(String[] nodes, DBParameter[] paramList) 
  {
    // Becomes true once any ALTER SYSTEM statement succeeds on any node, so two nodes where only
    // the second works still return true; stays false for null or empty nodes or when nothing ran.
    boolean status = false;
    
    // sanity checking
    if (nodes == null || nodes.length == 0)
      return status;
      
    String sqlStmt = null;
    String [] instances = null;
    Version version = new Version();
    
    for (int i=0; i < nodes.length; i++)
    {
      try
      {
        // A configuration error is shown to the user and turned into an empty list, which skips
        // this node.
        instances = ASM.getInstances(nodes[i], version);
      }
      catch (ASMConfigurationException e)
      {
        Trace.out(e);
        m_host.getMessageHandler().showMessage(e.getMessage());
        instances = new String[0];
      }
      
      try
      {
        // Only the first ASM instance on each node is altered.
        if (instances.length > 0)
        {
          getConnection(instances[0], nodes[i]);
          Trace.out("Connected to instance = " + instances[0] );
          // A failing statement jumps to the catch, skipping the rest of this node's parameters
          // while later nodes are still tried.
          for (int j=0; j < paramList.length; j++)
          {
            sqlStmt =   "ALTER SYSTEM SET " + paramList[j].getName() + " = " + 
                        ASMParameters.parseParameter(paramList[j].getStringValue());
            Trace.out("Trying to execute sqlStmt = "+ sqlStmt );
            executeDDL(sqlStmt);
            status = true;
          }   
        }
      } 
      catch (Exception exp)
      {
          Trace.out(exp);
      }
      finally
      {
          // This is important.
          releaseSession();
      }
    }
    return status;
  }

  /**
   * Execute a ddl statement
   */
  public void executeDDL(String stmt) throws VdbLostConnectionException, VdbSQLException {
    // Needs a prior getConnection; m_session is null before that, which raises
    // NullPointerException.
    m_session.executeDDL(stmt);
  }

  /**
   * Execute a query statement
   */
  public String[][] executeQuery(String stmt) throws VdbLostConnectionException, VdbSQLException {
    return m_session.executeQuery(stmt);
  }


  /**
   * Returns connection url
   */
  public String getConnectURL() {
    // Null until getConnection(host, port, sid) has run.
    return m_url;
  }

  /**
  * Release the session from the session pool
  */
  public void releaseSession()
  {
    try {
      // Close errors are reported through the message handler instead of being thrown, so callers
      // in finally blocks are not interrupted.
      if (m_session != null)
      {
        m_session.close();
      }
    } 
    catch (VdbLostConnectionException e) {
      m_host.getMessageHandler().showMessage(e.reason);
    }
    catch (VdbSQLException e) {
      m_host.getMessageHandler().showMessage(e.reason);
    }
    
    return;
  }

  /**
   * Return ASM listeners from the ORACLE ASM HOME.
   * This method should be called with oracleHome=ASM HOME
   */
  public static String[] getASMListeners(String oracleHome, 
                                         ClusterDatabaseUtils cdbUtils)
  {
    // Returns null when the listener list cannot be read or is empty, otherwise a possibly empty
    // array of the names for which checkListenerStatus reports +ASM.
    String[] listeners = null;
    NetworkUtils networkUtils = null;
    
    // Use a NetworkUtils approach
    try
    {
      networkUtils = new NetworkUtils(oracleHome);
      listeners = networkUtils.getListeners();
    }
    catch (NetAPIException e)
    {
      Trace.out(e.getMessage());
      Trace.out(e);
      return null;
    }
    
    // Check to see if the associated services from these listeners contain +ASM
    if (networkUtils != null && listeners != null && listeners.length > 0)
    {
      Trace.out("Total number of listeners in ASM home " + listeners.length);
      Vector selectedLsnrsVec = new Vector();
      for (int i=0; i < listeners.length; i++)
      {
        Trace.out("Listener " + listeners[i]);
  
        // filter the listeners
        String localNodeName = cdbUtils.getLocalNodeName();
        // Keeps names whose uppercase form contains the local node name after position 0. Example:
        // LISTENER_NODE1 on node1 finds it at 9 and is kept; NODE1 finds it at 0 and a name
        // without it gives -1, so both are skipped.
        if (listeners[i].toUpperCase().lastIndexOf(localNodeName.toUpperCase()) <= 0)
        {
          Trace.out("Skipping listener: " + listeners[i]);
          continue;
        }
        
        // The name returned by the +ASM status check, not the original listener entry, is what
        // gets stored.
        String lsnrName = networkUtils.checkListenerStatus(listeners[i], "+ASM", oracleHome);
        if (lsnrName != null)
        {
          selectedLsnrsVec.addElement(lsnrName);
          Trace.out("Selecting listener: " + lsnrName + " as ASM registered listener");
        }
      }
      Trace.out("Total ASM registered listeners: " + selectedLsnrsVec.size());
      String[] selectedLsnrs = new String [selectedLsnrsVec.size()];
      if (selectedLsnrsVec.size() > 0)
      {
        selectedLsnrsVec.copyInto(selectedLsnrs);
      }
      return selectedLsnrs;
    }
    return null;
  }
}
