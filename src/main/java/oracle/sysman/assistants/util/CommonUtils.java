package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.net.common.NetGetEnv;
import oracle.ops.mgmt.asm.ASMInstance;
import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.asm.ASMInstanceExistException;
import oracle.ops.mgmt.asm.ASMInstanceMode;
import oracle.ops.mgmt.asm.ASMInstanceRunningException;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.database.Credentials;
import oracle.ops.mgmt.database.DatabaseException;
import oracle.ops.mgmt.database.ListenerException;
import oracle.ops.mgmt.nodeapps.Listener;
import oracle.ops.mgmt.nodeapps.VIPAddress;
import oracle.ops.mgmt.nodeapps.VirtualIPException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.em.EMConfiguration;
import oracle.sysman.assistants.util.ha.HAMigrateListener;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.emcp.exception.EMConfigException;
import oracle.sysman.oii.oiic.OiicStandardInventorySession;
import oracle.sysman.oii.oiii.OiiiCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;

/**
 *  This class contains common RAC utility methods (or interfaces)
 *  that are shared by configuration assistants.
 *
 */
public class CommonUtils
{
  /**
   * Do whatever is necessary to configure listeners on a RAC node set.
   * This code will:
   *  1) Determine the listener configuration in the cluster
   *  2) Communicate with the user on what is necessary
   *  3) Perform any changes
   *
   * @param context The StepContext where the listeners were found
   * @param cdbUtils Associated ClusterDatabaseUtils instance
   * @param currOraHome The Oracle HOME we are installing in
   * @param nodeNames Nodeset on which node attach is required
   * @param bCurrOraHomeShared - flag indicating if the installation home is shared
   */
  public static boolean handleListeners(StepContext context,
                                        ClusterDatabaseUtils cdbUtils,
                                        String currOraHome,
                                        String [] nodeNames,
                                        boolean bCurrOraHomeShared) throws NetAPIException
  {
  
    return handleListeners(context, cdbUtils, currOraHome, nodeNames, bCurrOraHomeShared, new String[]{});
  }

  
  /**
   * Do whatever is necessary to configure listeners on a RAC node set.
   * This code will:
   *  1) Determine the listener configuration in the cluster
   *  2) Communicate with the user on what is necessary
   *  3) Perform any changes
   *
   * @param context The StepContext where the listeners were found
   * @param cdbUtils Associated ClusterDatabaseUtils instance
   * @param currOraHome The Oracle HOME we are installing in
   * @param nodeNames Nodeset on which node attach is required
   * @param bCurrOraHomeShared - flag indicating if the installation home is shared
   * @param selectedListeners - Listeners preferred by the user
   */
  public static boolean handleListeners(StepContext context,
                                        ClusterDatabaseUtils cdbUtils,
                                        String currOraHome,
                                        String [] nodeNames,
                                        boolean bCurrOraHomeShared,
                                        String [] selectedListeners) throws NetAPIException
  {
    // check if a listener exists in the cluster
    RACListener currListener = getRacListener(nodeNames, selectedListeners);

    // These defaults apply only when no cluster listener is found. Otherwise the listener's own
    // home and shared flag replace them below.
    String listenerHome = currOraHome;
    boolean bSharedOraHome = bCurrOraHomeShared;
    boolean bExtensionNeeded = false;
    String lsnrPrefix = null;
    boolean bStatus = true;
    ClusterUtils cUtils = context.getClusterUtils();

    if (currListener != null)
    {
      // If the user declines migration or NetCA fails, bStatus becomes false, which later blocks
      // extension. The listener is re-read because a migration can change its home and configured
      // nodes.
      Trace.out("Listener exists on cluster");
      // a listener exists: check if migration is needed
      if (currListener.getNeedMigration())
      {
        // call Net assistant to migrate the listeners
        bStatus = doListenerMigration(context, nodeNames, currOraHome, currListener, cUtils);

        // reload/refresh listener info
        currListener = getRacListener(nodeNames, selectedListeners);
      }

      // check if we need to extend the listener to new nodes.
      bExtensionNeeded = currListener.getNodesNeedingListener(nodeNames).size() != 0;
      // From here on, NetworkUtilsOPS works against the home the existing listener runs from, not
      // the home being installed into.
      listenerHome   = currListener.getOracleHome();
      bSharedOraHome = currListener.isShared();
      lsnrPrefix     = currListener.getLsnrPrefix();

      Trace.out("listenerPrefix = " + lsnrPrefix);
    }

    Trace.out("listenerHome=" + listenerHome
              + ", bSharedOraHome=" + bSharedOraHome
              + ", bExtensionNeeded=" + bExtensionNeeded);

    // Validate/Create a listener on all nodes in the specified cluster home
    NetworkUtilsOPS  netUtilOPS = new NetworkUtilsOPS(nodeNames, listenerHome, bSharedOraHome);
    netUtilOPS.setClustDbUtils(cdbUtils);

    // check if we have local listeners
    String [] localListeners = netUtilOPS.getListeners();
    
    // Set only when an existing local listener is extended. Those listeners are then started a
    // second time with the extra flag set.
    boolean bRestart = false;
    // If there is no listener in the cluster or
    // if we need to update the current listener
    if ((currListener == null) || (bExtensionNeeded && bStatus))
    {
      // Check if we have local listener(s) - if so, extend them to the other nodes,
      // otherwise create a new default listener.
      boolean bLocalListenerPresent = (localListeners != null) && (localListeners.length > 0);
      if (bLocalListenerPresent)
      {
        // Only the first local listener's name is used as the prefix for starting listeners.
        Trace.out("Local listener is present: " + localListeners[0]);
    	    
        // at this point, use the first listener to get the prefix
        lsnrPrefix = localListeners[0];
        
        // we need to extend the local listener to new nodes
        bStatus = doListenerExtension(context, nodeNames, netUtilOPS, currListener, cdbUtils);
        bRestart = true;
      }
      else
      {
        Trace.out("No local listener present.");

        // no listener in the cluster - create a new default listener.
        bStatus = doDefaultListenerCreation(context, nodeNames, netUtilOPS);
      }
    }
    
    // make sure the listeners are started
    netUtilOPS.startListeners(nodeNames, lsnrPrefix);
    // The plain start call always runs first; the second call happens only after an extension.
    if (bRestart)
       netUtilOPS.startListeners(nodeNames, lsnrPrefix, true);

    
    
    // Let's get the service install home if it differs from the current home
    if (!currOraHome.equals(listenerHome) && (currListener != null))
    {
      // copy all the service entries from cluster home to the local home
      netUtilOPS.copyListeners(currOraHome, bCurrOraHomeShared, currListener.getLsnrPrefix(), nodeNames);
      
      // Listener needs to be updated as part of the service registration step
      // NOTE:
      //    we will add our listener because we cannot determine what listener is
      //    running for this service as we might have copied all the listeners 
      //    entries including the listener that does not serve this service!!
      context.addListenerToUpdate(currListener.getLsnrPrefix() + "_" +  cdbUtils.getLocalNodeName());
    }

    // The result is false if migration was declined or failed, or if extension or creation failed.
    // The start calls above run in every case.
    Trace.out("Listener is validated/created on all nodes = " + bStatus);

    return bStatus;
  }
  
  
  /**
   * 
   * Performs listener migration as needed
   * @param context
   * @param nodeNames
   * @param currOraHome
   * @param currListener
   * @param cUtils
   * @return
   */
  public static boolean doListenerMigration(StepContext context,
                                            String [] nodeNames,
                                            String currOraHome,
                                            RACListener currListener,
                                            ClusterUtils cUtils)
  {
    // bStatus is never changed, so the method returns true whenever NetCA migration succeeded.
    boolean bStatus = true;
    // call Net assistant to migrate the listeners
    String [] args = {currListener.getOracleHome()};
    
    Trace.out("migrate listener from home=" + currListener.getOracleHome()
               + " to home=" + currOraHome);

    
    // Ask the user whether to migrate:
    int uiResult = context.getMessageHandler().showMessage(
        MessageFormat.format(UtilResource.getUtilResource().getMessageResource().
                    getString("LISTENER_MIGRATION_PROMPT"), args),
        1,
        3,
        4);
    
    // A result of 5 is taken as the user's refusal. Nothing is migrated and false is returned.
    if(uiResult == 5)
    {
      Trace.out("User chose not to migrate listeners.");
      return false;  // user chose not to migrate
    }
    
    // lsnr Prefix
    String lsnrPrefix  = currListener.getLsnrPrefix();
    Trace.out("migrating ilstener with prefix: " + lsnrPrefix);

    HAMigrateListener migLsnr = new HAMigrateListener(currOraHome, nodeNames, lsnrPrefix, cUtils);

    // migrate
    migLsnr.doProcessing();

    Trace.out("Exit code from NetCA migration: " + migLsnr.getExitCode());
    Trace.out("Output from NetCA migration = " + migLsnr.getOutput());

    // Exit code 0 means success. Code 1 shows the start-failure message, and any other non-zero
    // code shows the NetCA output. All failures return false before EM is touched.
    if (0 != migLsnr.getExitCode())
    {
      if (1 == migLsnr.getExitCode())
      {
          context.getMessageHandler().showMessage(
              UtilResource.getUtilResource().getMessageResource().
              getString("LISTENER_MIGRATION_START_FAILED"));
          
          return false;
      }
      else
      {
        String [] args2 = {migLsnr.getOutput()};
        context.getMessageHandler().showMessage(
            MessageFormat.format(UtilResource.getUtilResource().getMessageResource().
                  getString("LISTENER_MIGRATION_FAILED"), args2));
            
        return false;
      }
    }

    // The EM target is migrated only after NetCA succeeded. An EM failure is reported to the user
    // but does not change the result.
    try
    {
      EMConfiguration.migrateListener(currListener.getLsnrPrefix(), currListener.getOracleHome(),
                                      currOraHome, true, nodeNames);
    }
    catch (EMConfigException e)
    {
      Trace.out("Error while migrating EM target for listener: " + e);
      if(e.isWarning())
      {
        context.getMessageHandler().showMessage(
              "Enterprise manager configuration succeeded with the following warning -\n"
              + e.getWarningMessage(), 
              1);
      }
      else
      {
        context.getMessageHandler().showMessage(
              UtilResource.getUtilResource().getMessageResource().getString("EM_CONFIG_FAILURE")
              + "\n" + e.getMessage(),
              1);
      }
    }
    return bStatus;
  }


  /**
   * Performs listener extension as needed
   * @param context
   * @param nodeNames
   * @param netUtilOPS
   * @param currListener
   * @param cdbUtils
   * @return
   */
  public static boolean doListenerExtension(StepContext context,
                                            String [] nodeNames,
                                            NetworkUtilsOPS netUtilOPS,
                                            RACListener currListener, 
                                            ClusterDatabaseUtils cdbUtils)
  {
    String errMsg = null;
    boolean bStatus = true;
    boolean []bConfigured = null;

    boolean showPrompt = true;
    
    // get the list of local listener properties
    String []listenerProps = getListenerProperties(currListener,
                                                   netUtilOPS,
                                                   cdbUtils);

    // Without a cluster listener, each node is validated against port 1521. The prompt is
    // suppressed only when every node reports a configured listener.
    if (currListener == null)
    {
      try
      {
        bConfigured = netUtilOPS.validateListeners(null,
                                                   nodeNames,
                                                   NetworkUtils.DEFAULT_PORT,
                                                   false); 
      }
      catch (NetAPIException e)
      {
        Trace.out(e);
        errMsg = e.getMessage();
        bStatus = false;
      }

      // If validation threw, bConfigured stays null, the loop does nothing and showPrompt becomes
      // false. bStatus is already false, so the failure message is shown instead of a prompt.
      boolean allConfigured = true;
      // if all nodes are configured, do not show the dialog
      for (int i = 0; bConfigured != null && i < bConfigured.length; i++)
        allConfigured &= bConfigured[i];

      showPrompt = !allConfigured;
    }
    else
    {
      // find out which nodes don't have listeners and update as needed
      bConfigured = currListener.getConfiguredNodesMask(nodeNames);
    }
          
    // Nodes without a listener, used in the messages below.
    ArrayList nodesNeedListener = filterList(nodeNames, bConfigured, true);
    
    
    // Index 0 is the port and index 1 the listener name prefix, as laid out by
    // getListenerProperties.
    String port = listenerProps[0];
    String localListenerPrefix = listenerProps[1];

    Trace.out("local listener: port=" + port
              + ", name prefix=" + localListenerPrefix);
    Trace.out("nodes needing listener = " + nodesNeedListener.toString());

    if ((port != null) && (localListenerPrefix != null) && (bStatus))
    {
      if (showPrompt)
      {
        // Ask the user if they want us to do it:
        String           []extArgs = {port,
                                      localListenerPrefix,
                                      nodesNeedListener.toString()};

        String []nodeArgs = {nodesNeedListener.toString()};
        String validErr = MessageFormat.format( 
                            UtilResource.getUtilResource().getMessageResource().
                                         getString("LISTENER_VALIDATE_ERROR"),
                                         nodeArgs);


        int uiResult = context.getMessageHandler().showMessage(
            validErr + 
            MessageFormat.format(
                                 UtilResource.getUtilResource().getMessageResource().
                                 getString("LISTENER_EXTENSION_PROMPT"),
                                 extArgs),
                                 1,
                                 3,
                                 4);
        
        // A result of 5 is taken as a refusal, and false is returned before any listener is
        // created.
        if(uiResult == 5)
        {
          Trace.out("User chose not to extend listener.");
          return false;  // user chose not to extend
        }
      }

      // Extend Listener.
      try
      {
        Trace.out("Extending local listener.");
        // The full node list goes down together with the mask, not just nodesNeedListener.
        bStatus = netUtilOPS.createListeners(nodeNames, bConfigured,
                                             port, localListenerPrefix);
      }
      catch (NetAPIException e)
      {
        Trace.out(e);
        bStatus = false;
        errMsg = e.getMessage();
      }
      
    }
    
    // This is reached with bStatus false after a failed validation or a failed createListeners,
    // and errMsg holds that exception's message.
    if (!bStatus)
    {
      // Listener extension failed
      String [] args = {errMsg};
      context.getMessageHandler().showMessage(
          MessageFormat.format(UtilResource.getUtilResource().getMessageResource().
           getString("LISTENER_EXTENSION_FAILED"), args));
  
      Trace.out("Listener extension failed with error = " + errMsg);
      return false;
    }
    
    // This registers the local listener for the service registration step. Prefix "LISTENER" on
    // local node "node1" gives "LISTENER_node1".
    context.addListenerToUpdate(localListenerPrefix + "_" +  cdbUtils.getLocalNodeName());
    return true;
  }
  
  
  /**
   * Creates the default listener
   * @param context
   * @param nodeNames
   * @param netUtilOPS
   * @return
   */
  public static boolean doDefaultListenerCreation(StepContext context,
                                                  String [] nodeNames,
                                                  NetworkUtilsOPS netUtilOPS)
  {
    String errMsg = null;
    boolean bStatus = true;

        
    // If there is no listener - it could mean our listeners were
    // defined remotely.  In this case, we must ask the user to proceed.
    // if the user answers YES, we create a default listener (LISTENER).
    //
    // First validate if services are configured on all nodes...
    boolean []bConfigured = null;

    try
    {
      // As in extension, every node is validated against port 1521.
      bConfigured = netUtilOPS.validateListeners(null,
                                                 nodeNames,
                                                 NetworkUtils.DEFAULT_PORT,
                                                 false); 
    }
    catch (NetAPIException e)
    {
      Trace.out(e);
      errMsg = e.getMessage();
      bStatus = false;
    }
    
    // Nodes without a listener, used in the messages below.
    ArrayList nodesNeedListener = filterList(nodeNames, bConfigured, true);
    Trace.out("nodes needing listener = " + nodesNeedListener.toString());

    // The prompt is shown whenever validation succeeded, even when nodesNeedListener is empty.
    if (bStatus)
    {
      String []nodeArgs = {nodesNeedListener.toString() };
      String validErr = MessageFormat.format( 
                          UtilResource.getUtilResource().getMessageResource().
                                       getString("LISTENER_VALIDATE_ERROR"),
                                       nodeArgs);


      int uiResult = context.getMessageHandler().showMessage( validErr +
                                 MessageFormat.format(UtilResource.getUtilResource().getMessageResource().
                                              getString("LISTENER_DEFAULT_CREATE_PROMPT"),
                                              nodeArgs),
                                              1,
                                              3,
                                              4);
      
      // A result of 5 is taken as a refusal, and nothing is created.
      if(uiResult == 5)
      {
        Trace.out("User chose not to create default listener.");
        return false;  // user chose not to create default
      }

      // User chose to create default listener so create it!
      try
      {
        Trace.out("Creating default listener with prefix LISTENER and port 1521.");

        // The validation mask is passed along with the full node list.
        bStatus = netUtilOPS.createDefaultListeners(nodeNames, bConfigured);
      }
      catch (NetAPIException e)
      {
        Trace.out(e);
        bStatus = false;
        errMsg = e.getMessage();
      }
    }
      
    if (!bStatus)
    {
      // Listener creation failed 
      String [] args = {errMsg};
      context.getMessageHandler().showMessage(
          MessageFormat.format(UtilResource.getUtilResource().getMessageResource().
           getString("LISTENER_CREATE_FAILED"), args));
  
      Trace.out("Listener creation failed with error = " + errMsg);
      return false;
    }

    return true;
  }
  
  
  /**
   * Find a suitable listener in the cluster and return information
   * @param currOraHome
   * @param nodeList
   * @param cdbUtils
   * @return Array of listener properties
   */
  public static String[] getListenerProperties(String currOraHome,
                                               String [] nodeList,
                                               ClusterDatabaseUtils cdbUtils)
  {
    // An empty preferred list leaves listener selection to the version, running and default-name
    // rules.
    return getListenerProperties(currOraHome, nodeList, cdbUtils, new String [] {});
  }
  
  /**
   * Find a suitable listener in the cluster and return information
   * @param currOraHome
   * @param nodeList
   * @param cdbUtils
   * @param selectedListeners
   * @return
   */
  public static String[] getListenerProperties(String currOraHome,
                                               String [] nodeList,
                                               ClusterDatabaseUtils cdbUtils,
                                               String [] selectedListeners)
  {
    String      listenerHome = currOraHome;
    String [] listenerProps = null;
    // check if a listener exists in the cluster
    RACListener currListener = getRacListener(nodeList, selectedListeners);
    
    if (currListener != null)
      listenerHome = currListener.getOracleHome();
    
    try
    {
      // The home is always treated as shared here, whereas handleListeners uses the listener's own
      // shared flag.
      NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeList,
                                                       listenerHome,
                                                       true);
      
      netUtilOPS.setClustDbUtils(cdbUtils);
      
      // aggregate the listener properties of all nodes
      listenerProps = getListenerProperties(currListener,
                                            netUtilOPS,
                                            cdbUtils);
    }
    catch (NetAPIException e)
    {
      Trace.out(e);
      // On failure, an array of three nulls is returned instead of null, so callers can index it
      // but every property is null.
      listenerProps = new String[3];
    }
      
    return listenerProps;
  }
  
  
  /**
   * Get a list of listener properties
   * @param currListener
   * @param netUtilOPS
   * @param cdbUtils
   * @return Array of listener properties
   */
  public static String[] getListenerProperties(RACListener currListener,
                                               NetworkUtilsOPS netUtilOPS,
                                               ClusterDatabaseUtils cdbUtils)
  
  {
    // Layout: [0] port, [1] listener name prefix, [2] the Oracle Home of netUtilOPS, which
    // overwrites whatever the lookup put there.
    String []props = new String[3];
    if (currListener != null)
    {
      // get the local node name
      String localNode = cdbUtils.getLocalNodeName();
      // With a cluster listener, the local node's instance is looked up by name, e.g. "LISTENER"
      // and "node1" give "LISTENER_node1".
      props = netUtilOPS.getLocalListenerProperties(
                                currListener.getLsnrPrefix() + "_" +  localNode);
    }
    else
    {
      // get local listener properties
      props = netUtilOPS.getLocalListenerProperties();
    }
    
    // the third property is the listener's Oracle Home
    if (props != null)
      props[2] = netUtilOPS.getOracleHome();

    return props;
  }
  
  
  
  
  /**
   * A utility to filter a list of node names using the indicated mask
   *
   * @param nodeList List of node names
   * @param listMask Mask indicating which elements to keep
   * @param negateMask Flag indicating if the mask is negated
   *
   * @return ArrayList List of node names to keep
   */
  static public ArrayList filterList(String        []nodeList,
                                               boolean       []listMask,
                                               boolean       negateMask)
  {
    // A null mask, or one whose length differs from the node list, yields an empty list rather
    // than an error. The listener code relies on this when validation failed.
    if (listMask == null || nodeList.length != listMask.length)
    {
      return new ArrayList();
    }

    ArrayList nodes = new ArrayList();
    for (int i = 0; i < nodeList.length; i++)
    {
      // With negateMask set, unmasked nodes are kept and duplicates dropped. Without it, masked
      // nodes are kept and duplicates remain. For example, nodes [a, b, c] with mask [true, false,
      // false] and negateMask true give [b, c].
      if ((listMask[i] && !negateMask) ||
          (!listMask[i] && negateMask && !nodes.contains(nodeList[i])))
      {
        nodes.add(nodeList[i]);
      }
    }
    return nodes;
  }  

  /**
   * Create Password file
   * NOTE THIS ROUTINE OVERWRITES THE OLD PASSWORD FILE.  please create the backup before calling this.
   * @param oraHome
   * @param passFile
   * @param password
   */
  public static void createPasswordFile( OracleHome oraHome, String passFile, String password ) throws IOException{
    // Arguments are orapwd's name=value form, e.g. passFile "/tmp/orapw" gives "file=/tmp/orapw".
    // force=y makes orapwd replace an existing file, hence the backup note above. The password
    // goes to orapwd's prompt on its standard input, out of the process list.
    String[] progarray = new String[3];        
    progarray[0] = oraHome.getOrapwd();
    progarray[1] = "file=" + passFile;
    progarray[2] = "force=y";
    OsUtils osUtls = OsUtilsBase.getOsUtils(); 
    osUtls.execProg( progarray, null, password );
  }  

  /**
   *  Copy the newly created password file to all the other nodes.  
   *  
   * @param oracleHome
   * @param bShared IF true then password file is copied to a shared dir .
   * @param nodeNames
   * @param instNames
   * @param comnAtr
   * @param clusterUtil
   * @param isRawPwdFile
   */
  public static void createOPSPasswordFiles(String         oracleHome,
                                            boolean        bShared,
                                            String       []nodeNames,
                                            String       []instNames,
                                            CommonAttributes  comnAtr,
                                            ClusterUtils   clusterUtil,
                                            boolean        isRawPwdFile)
{
    // This delegates with deleteFile true, so the source file is removed afterwards unless it is
    // raw or on shared storage.
    createOPSPasswordFiles(oracleHome, bShared, nodeNames, instNames, comnAtr,
                 clusterUtil, isRawPwdFile, true);
}
  
  public static void createOPSPasswordFiles(String         oracleHome,
                                            boolean        bShared,
                                            String       []nodeNames,
                                            String       []instNames,
                                            CommonAttributes  comnAtr,
                                            ClusterUtils   clusterUtil,
                                            boolean        isRawPwdFile,
                                            boolean        deleteFile)
  {
    boolean sharedPwdFile = false;
  
    // Sharing is checked only on Unix for a file-system password file. On other platforms, and for
    // raw devices, sharedPwdFile stays false.
    if (OsUtilsBase.isUnix() && (!isRawPwdFile))
    {
      // see if the password file we just created is on shared storage or not
      File f = new File(comnAtr.getPasswordFile());
      String dir = f.getParent();
      sharedPwdFile = ClusterUtils.isShared(dir, nodeNames);
    }
  
    Trace.out("sharedPwdFile="+sharedPwdFile);
  
    // connect to the instance entry manipulator on this local node
    InstanceEntryManipulator  instanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator( oracleHome );
  
    OsUtils osUtils = OsUtilsBase.getOsUtils();

    OsUtilsOPS osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();
  
    // instNames is indexed in step with nodeNames and must have at least as many entries. Instance
    // i's password file is placed for node i.
    for (int node=0; node < nodeNames.length; node++)
    {
      // With a shared Oracle home, each instance's file is written in the local home: a symlink on
      // Unix, a copy elsewhere.
      if (bShared)
      {
        if (OsUtilsBase.isUnix())
        {
          osUtils.createSymLink( instanceEntryObj.getPasswordFile( instNames[node] ), comnAtr.getPasswordFile() );
        }
        else
        {
           osUtils.copyFile( comnAtr.getPasswordFile(),
                    instanceEntryObj.getPasswordFile( instNames[node] ) );
        }
      }
      else
      {
        // With a home per node, a remote symlink is used when the source is a raw device or on
        // storage shared by all nodes. Otherwise the file is copied to each node.
        if (OsUtilsBase.isUnix() && (isRawPwdFile || sharedPwdFile))
        {
          osUtilsOPS.createSymLink( nodeNames[node],
                                   comnAtr.getPasswordFile(),
                                   instanceEntryObj.getPasswordFile( instNames[node] ) );
        }
        else
        {
          osUtilsOPS.copyFileToNode( nodeNames[node],
                                   comnAtr.getPasswordFile(),
                                   instanceEntryObj.getPasswordFile( instNames[node]));
        }
      }
    }
  
    if (deleteFile)
    {
      // The source is kept when it is raw or on shared storage, since the remote symlinks made
      // above refer to it.
      if (!isRawPwdFile && !sharedPwdFile)
      {
        // Remove the old temp password file
        osUtils.deleteFile( comnAtr.getPasswordFile() );
      }
    }
    return;
  }  
  
  /**
   *  Copy the newly created password file to all the other nodes.
   *
   * @param oracleHome
   * @param bShared IF true then password file is copied to a shared dir .
   * @param nodeNames
   * @param instNames
   * @param passwordFile - complete path to the password file
   * @param clusterUtil
   * @param isRawPwdFile
   * @param deleteFile
   */
  public static void createOPSPasswordFiles(String   oracleHome,
                                            boolean  bShared,
                                            String []nodeNames,
                                            String []instNames,
                                            String   passwordFile,
                                            ClusterUtils clusterUtil,
                                            boolean  isRawPwdFile,
                                            boolean  deleteFile)
  {
    // Same steps as the CommonAttributes variant, with the password file path given directly.
    boolean sharedPwdFile = false;

    if (OsUtilsBase.isUnix() && (!isRawPwdFile))
    {
      // see if the password file we just created is on shared storage or not
      File f = new File(passwordFile);
      String dir = f.getParent();
      sharedPwdFile = ClusterUtils.isShared(dir, nodeNames);
    }

    Trace.out("sharedPwdFile="+sharedPwdFile);

    // connect to the instance entry manipulator on this local node
    InstanceEntryManipulator  instanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator( oracleHome );

    OsUtils osUtils = OsUtilsBase.getOsUtils();

    OsUtilsOPS osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();

    for (int node=0; node < nodeNames.length; node++)
    {
      if (bShared)
      {
        if (OsUtilsBase.isUnix())
        {
          osUtils.createSymLink( instanceEntryObj.getPasswordFile( instNames[node] ), passwordFile );
        }
        else
        {
           osUtils.copyFile( passwordFile,
                    instanceEntryObj.getPasswordFile( instNames[node] ) );
        }
      }
      else
      {
        if (OsUtilsBase.isUnix() && (isRawPwdFile || sharedPwdFile))
        {
          osUtilsOPS.createSymLink( nodeNames[node],
                                    passwordFile,
                                    instanceEntryObj.getPasswordFile( instNames[node] ) );
        }
        else
        {
          osUtilsOPS.copyFileToNode( nodeNames[node],
                                     passwordFile,
                                     instanceEntryObj.getPasswordFile( instNames[node]));
        }
      }
    }

    if (deleteFile)
    {
      if (!isRawPwdFile && !sharedPwdFile)
      {
        // Remove the old temp password file
        osUtils.deleteFile( passwordFile );
      }
    }
    return;
  }
  
  public static void configureCluster(ClusterUtils clusterUtils,
                                       ClusterDatabaseUtils clustdbUtils,
                                       String gdbUniqueName,
                                       String dbName, 
                                       String dbOracleHome,
                                       String dbSpfileName,
                                       String []instNames,
                                       String [] selectedNodeNames,
                                       boolean isNodeAppsEnable) throws StepExecutionException
  {
    // Get the cluster alias (vip) of this DB for starting up the db
    VIPAddress dbVIP = null;
    try
      {
        // A missing alias or a failed VIP lookup is only traced. dbVIP then stays null and the
        // database is registered without a VIP.
        String dbCluAlias = clusterUtils.getDBClusterAlias(gdbUniqueName);
        if (dbCluAlias != null)
          {
            //Create an Address struct.  We need to extract the IP, and Name of the IP address
            try
              {
                // The alias is resolved so that both the host name and the literal IP can be
                // passed to VIPAddress.
                InetAddress addr   = InetAddress.getByName(dbCluAlias);
                String      name   = addr.getHostName();
                String      ip     = addr.getHostAddress();
                String      netmask = clustdbUtils.getIPNetmask(dbCluAlias);
                
                Trace.out("vipAddr name    =" + name);
                Trace.out("vipAddr ip      =" + ip );
                Trace.out("vipAddr netmask =" + netmask );

                dbVIP = new VIPAddress(name,                             
                       ip,                             
                       netmask,
		       null);
                    
              }
            catch (UnknownHostException e)
              {
                Trace.out(e.getMessage());
              }
    
          }
    
      }
    catch (VirtualIPException e)
      {
        Trace.out(e.getMessage());
      }

    Trace.out("dbVIP = " + dbVIP);
    // Only DatabaseException and ConfigurationException set e. Any other exception propagates
    // without the cleanup below.
    Exception e = null;
    try
    {
      clustdbUtils.create(dbName, dbOracleHome, dbSpfileName, dbVIP);
      Trace.out("Created the cluster database shell, add instances next");
      // Instance names and node names are passed as parallel arrays.
      clustdbUtils.addInstance(instNames, selectedNodeNames);
      
      
      clustdbUtils.setEnableDisable(isNodeAppsEnable);
    }
    catch (DatabaseException de)
    {
      e = de;
      Trace.out("addInstance encounterred exception: " + e.getMessage());
      Trace.out(e);
    }
    catch (ConfigurationException ce)
    {
      e = ce;
      Trace.out("addInstance encounterred exception: " + e.getMessage());
      Trace.out(e);
    }
    finally
    {
      // On failure in create, addInstance or setEnableDisable, the partly registered database is
      // deleted and any error from the delete is ignored. The original message is then rethrown as
      // StepExecutionException.
      if (e != null)
      {
        try {clustdbUtils.delete();} catch (ConfigurationException ce){/* ignore */}
        throw new StepExecutionException(e.getMessage());
      }
    }
  }
  
  public static void configureASMCluster(String oraHome,
                                         String spfileName,
                                         String [] instances,
                                         String [] nodeNames)
                          throws StepExecutionException,
                                 ASMInstanceExistException,
                                 ASMInstanceException
  {
    ASMInstanceMode asmInstMode = new ASMInstanceMode(true);
    
    Version version = new Version();
    // instances[i] is created on nodeNames[i], so instances must be at least as long as nodeNames.
    // The first failure stops the loop and is rethrown, and resources already created for earlier
    // nodes are kept.
    for(int i = 0; i < nodeNames.length; i++){
	try 
        {
           ASMInstance asmInstance = 
                             new ASMInstance(instances[i],
                                             nodeNames[i], 
                                             oraHome,
                                             version);
           Trace.out("creating CRS resource for "+instances[i]+" on node "+nodeNames[i]);

           asmInstance.create(spfileName,                
                              asmInstMode,     
                              true,
                              null);
      }
      catch (ASMInstanceExistException e)
      {
        Trace.out("NO-OP:" + e);
        throw e;
      }
      catch (ASMInstanceException e)
      {
        Trace.out("NO-OP:" + e);
        throw e;
      }
    } //end for
  } //configureASMCluster method
  
  public static void startASMCluster(String oraHome,                                         
                                     String [] instances,
                                     String [] nodeNames)
                 throws ASMInstanceRunningException,
                        ASMInstanceException
  {
    ASMInstanceMode asmInstMode = new ASMInstanceMode(true);
    
    Credentials crds = new Credentials();
    Version version = new Version();
    // The pairing is the same as in configureASMCluster. An instance that is already running
    // raises ASMInstanceRunningException, which stops the remaining nodes from being started.
    for(int i = 0; i < nodeNames.length; i++){
       ASMInstance asmInstance = 
                             new ASMInstance(instances[i],
                                             nodeNames[i], 
                                             oraHome,
                                             version);
       try {
           Trace.out("starting CRS resource ...");
           asmInstance.start(asmInstMode,                
                              crds,    
                              null);    
           Trace.out("ASM Instance started:" +instances[i]);
      }
      catch (ASMInstanceRunningException e)
      {
        Trace.out("NO-OP:" + e);
        throw e;
      }
      catch (ASMInstanceException e)
      {
        Trace.out(e);
        throw e;
      }
    }
  } //startASMCluster method
  

  // ////////////////////////////////////////////////////////////////
  //
  //        CODE TO DETERMINE THE RAC LISTENER IN CLUSTER
  //
  // ////////////////////////////////////////////////////////////////

  
  /**
   *
   * The RACListener class is a static class to basically allow lsnr info to be
   * cached locally.
   *
   */
  public static class RACListener
  {
    private String    m_lsnrPrefix;     // listener prefix (LISTENER_ for example)
    private String    m_oracleHome;     //Oracle hOME for this listener
    private boolean   m_isShared;       // flag to specify if this home is a shared (network) home
    private boolean   m_needMigration;  // flag indicating if we need to migrate listeners
    private ArrayList m_configuredNodes;// list of configured nodes for this listener
    
    //////////////////////////////////////////////////////////////////
    //  Here is the code to create the listener class
    //
    /**
     * RACListener class contstructor
     * @param prefix  - the listener prefix
     * @param oh      - the Oracle Home build this listener with
     * @param isShared - flag indicating if the current Oracle Home is shared
     * @param needed  - flag indicating if we need to migrate the listeners
     * @param nodes   - list of configured nodes for this listener
     */
    public RACListener(String prefix, String oh, boolean isShared,
                       boolean needed, ArrayList nodes)
    {
      m_lsnrPrefix    = prefix;
      m_oracleHome    = oh;
      m_needMigration = needed;
      m_isShared      = isShared;

      m_configuredNodes = nodes;

      Trace.out("lsnrPrefix = " + m_lsnrPrefix);
      Trace.out("oracleHome = " + m_oracleHome);
      Trace.out("needMigration = " + m_needMigration);
      Trace.out("isShared = " + m_isShared);
      Trace.out("configuredNodes = " + m_configuredNodes);
    }

    /**
     * Get the prefix for this listener
     *
     * @return The listener prefix
     */
    public String getLsnrPrefix()
    {
      return this.m_lsnrPrefix;
    }

    /**
     * Get the Oracle Home used to create this listener
     *
     * @return The Oracle Home
     */
    public String getOracleHome()
    {
      return this.m_oracleHome;
    }

    /**
     * Flag indicating if the locale listener Oracle Home is a shared space 
     * @return true if  the listener Oracle Home is shared; false otherwise
     */
    public boolean isShared()
    {
      return m_isShared;
    }

    /**
     * Flag indicating if this listener needs to be migrated
     * @return TRUE if need migration; False if no migration needed
     */
    public boolean getNeedMigration()
    {
      return m_needMigration;
    }

    /**
     * Get a list of configured nodes with this listener
     *
     * @return ArrayList of nodes whose membership lt this listener has been configured for
     */
    public ArrayList getConfiguredNodes()
    {
      // This returns the held list itself, so changes made by a caller affect later mask and
      // extension checks.
      return m_configuredNodes;
    }

    /**
     * Determines the list of nodes in the input list for which this listener has NOT 
     * been configured.  This allows you to obtain the list of nodes in the cluster 
     * that this listener needs to be extended to
     *
     * @param nodeList list of nodes in the cluster
     *
     * @return ArrayList of list of nodes that needs this listener .
     */
    public ArrayList getNodesNeedingListener(String [] nodeList)
    {
      // First, get the list of nodes on which this listener needs to be
      // extended, if any.
      ArrayList nodes = new ArrayList();
      for (int i = 0; i < nodeList.length; i++)
      {
        // Names are compared with equals against the list built from nodeList in
        // convertToRACListener, so the spelling must match that node list. The result keeps
        // nodeList order.
        if (!m_configuredNodes.contains(nodeList[i]))
          nodes.add(nodeList[i]);
      }

      return nodes;
    }

    /**
     * Get a masks of the list of nodes in the cluster that indicate which nodes are configured
     * with the listener.
     *
     * @param nodeList List of nodes in the cluster
     * 
     * @return boolean [] true if they node is configured; false otherwise.  
     */
    public boolean [] getConfiguredNodesMask(String [] nodeList)
    {
      // Index i matches nodeList[i], which is the layout filterList and createListeners take.
      boolean [] bConfigured = new boolean[nodeList.length];

      for (int i = 0; i < nodeList.length; i++)
      {
        if (m_configuredNodes.contains(nodeList[i]))
          bConfigured[i] = true;
        else
          bConfigured[i] = false;
      }
      return bConfigured;
    }
  }

  /**
   * Find a suitable listener in the cluster to use for database services.
   * Among the local listeners, this routine narrows the candidates down to:
   *  1) Listeners of version 10.2 or higher
   *  2) Running listeners
   *  3) A listener preferred by the user
   *  4) The listener named LISTENER_<local node>
   *  5) Otherwise the first remaining listener.
   * 
   * @return RACListener the Listener we found in the cluster
   */
  public static RACListener getRacListener(String [] nodeList)
  {
    return getRacListener( nodeList, new String[]{});
  }

  /**
   * Find a suitable listener in the cluster to use for database services.
   * Among the local listeners, this routine narrows the candidates down to:
   *  1) Listeners of version 10.2 or higher
   *  2) Running listeners
   *  3) A listener preferred by the user
   *  4) The listener named LISTENER_<local node>
   *  5) Otherwise the first remaining listener.
   * 
   * @param nodeList - nodes in the cluster
   * @param preferredListeners - listeners preferred by user 
   * @return RACListener the Listener we found in the cluster
   */
  public static RACListener getRacListener(String [] nodeList, String [] preferredListeners)
  {
    String []   lsnrNames = null;
    Listener  lsnr = null;
    String      localNode = "", localHome = "";
    
    ArrayList   allLsnrs = new ArrayList();
    ArrayList   selectedLsnrs;

    try
    {      
      // If either lookup throws, lsnrNames stays null, no candidates are collected and the method
      // returns null.
      localNode = Cluster.getLocalNode();
      lsnrNames = Listener.getListenerNames(localNode);
    }
    catch (ListenerException e)
    {
      Trace.out("getRacListener ListenerException: " + e.getErrorMessage());
    }
    catch (ClusterException e)
    {
      Trace.out("getRacListener ClusterException: " + e.getMessage());
    }

    if ((lsnrNames != null) && (lsnrNames.length > 0))
    {
      for (int i = 0; i < lsnrNames.length; i++)
      {
        Trace.out("found listener: " + lsnrNames[i]);
        try
        {
          // create lsnr instance to access the listener
          lsnr = new Listener(lsnrNames[i], localNode, null);

          // get the local home for the listener
          localHome = lsnr.getOracleHome();
          Trace.out("local home for listener: " + localHome); 

          if (localHome != null)
          {
            // A listener is a candidate only when its home reports a non-empty version and its
            // name ends with "_" plus the upper-cased local node. Listeners named for other nodes,
            // or whose home has no readable version, are ignored.
            String version = getHomeVersion(localHome);
            Trace.out("local home version for listener " + lsnrNames[i] + ": " + version);
            
            // only add listener if it is a local listener
            if ((version != null) && (version.length() > 0)
                && (lsnrNames[i].endsWith("_" + localNode.toUpperCase())) )
            {
              Trace.out("listener " + lsnrNames[i] + " selected as a candidate.");
              ListenerInfo lsnrInfo = new ListenerInfo(lsnrNames[i], lsnr.isRunning(), localHome, version);
              allLsnrs.add(lsnrInfo);
            }
          }
        }
        catch (ListenerException e)
        {
          Trace.out("listener " + lsnrNames[i] + " not selected as a candidate.");
          Trace.out("getRacListener ListenerException: " + e.getErrorMessage());
        }
      }
    }

    // Callers read null as "no listener in the cluster" and go on to extend a local listener or
    // create a default one.
    if (allLsnrs.size() == 0)
    {
      return null;  // no listeners found
    }
    else if (allLsnrs.size() == 1)
    {
      // A single candidate is returned whatever its version or running state; convertToRACListener
      // flags it for migration if it is older than 10.2.
      return (convertToRACListener((ListenerInfo)allLsnrs.get(0), localNode, nodeList));
    }

    // check if one or more of listeners are version 10.2 or higher
    selectedLsnrs = getLatestListeners(allLsnrs);
    // Each filter falls back to the previous set when it would leave nothing, and the search stops
    // as soon as exactly one candidate remains. For example, two 9.2 listeners both survive the
    // version step and go on to the running check.
    if (selectedLsnrs.size() == 0)
      selectedLsnrs = allLsnrs;
    if (selectedLsnrs.size() == 1)
    {
      return (convertToRACListener((ListenerInfo)selectedLsnrs.get(0), localNode, nodeList));
    }

    // we will make a search among running listeners
    allLsnrs = selectedLsnrs;
    selectedLsnrs = getRunningListeners(allLsnrs);
    if (selectedLsnrs.size() == 0)
      selectedLsnrs = allLsnrs;
    if (selectedLsnrs.size() == 1)
    {
      return (convertToRACListener((ListenerInfo)selectedLsnrs.get(0), localNode, nodeList));
    }

    // check if it's possible to select one listener from the preferred listener list
    allLsnrs = selectedLsnrs;
    for (int i = 0; (preferredListeners != null) && (i < preferredListeners.length); i++)
    {
      Trace.out("getRacListener checking local listener: " + preferredListeners[i]);

      for (int j = 0; j < allLsnrs.size(); j++)
      {
        if (((ListenerInfo)allLsnrs.get(j)).getName().equalsIgnoreCase(preferredListeners[i]))
        {
          Trace.out("getRacListener returning local listener: " + preferredListeners[i]);
          // After the assignment above, allLsnrs and selectedLsnrs are the same list, so index j
          // is valid in either. Preferred names are tried in the caller's order and matched
          // case-insensitively, and the first match wins.
          return (convertToRACListener((ListenerInfo)selectedLsnrs.get(j), localNode, nodeList));
        }
      }
    }

    // check for the default listener
    ListenerInfo def = getDefaultListener(allLsnrs, localNode);
    if (def != null)
      return (convertToRACListener(def, localNode, nodeList));

    // if none, return the first one
    return convertToRACListener((ListenerInfo)allLsnrs.get(0), localNode, nodeList);
  }

  private static ArrayList getLatestListeners(ArrayList all)
  {
    ArrayList selected = new ArrayList();

    for (int i = 0; i < all.size(); i++)
    {
      if (isVersion102orHigher(((ListenerInfo)all.get(i)).getVersion()))
      {
        selected.add(all.get(i));
      }
    }
    return selected;
  }

  private static ArrayList getRunningListeners(ArrayList all)
  {
    ArrayList selected = new ArrayList();

    for (int i = 0; i < all.size(); i++)
    {
      if (((ListenerInfo)all.get(i)).isRunning())
      {
        selected.add(all.get(i));
      }
    }
    return selected;
  }

  private static ListenerInfo getDefaultListener(ArrayList all, String localNode)
  {
    for (int i = 0; i < all.size(); i++)
    {
      // The default name is "LISTENER_" plus the local node, compared case-insensitively, so node
      // "node1" matches "LISTENER_NODE1".
      if (((ListenerInfo)all.get(i)).getName().equalsIgnoreCase(
        "LISTENER_"+localNode))
      {
        return ((ListenerInfo)all.get(i));
      }
    }
    return null;
  }

  private static RACListener convertToRACListener(ListenerInfo lsnrInfo, String localNode, String [] nodeList)
  {
    ArrayList configuredNodes = new ArrayList();
    boolean  needMigration = false;

    if (!isVersion102orHigher(lsnrInfo.getVersion()))
      needMigration = true;

    String oracleHome = "", localHome = "";

    String lsnrName = lsnrInfo.getName();
    // The candidate filter only admits names ending in "_" plus the upper-cased local node, so
    // lastIndexOf finds that suffix and the prefix keeps its underscore. For example,
    // "LISTENER_NODE1" on node "node1" gives "LISTENER_".
    String lsnrPrefix = lsnrName.substring(0, lsnrName.lastIndexOf(localNode.toUpperCase()));

    Listener lsnr = null;
    boolean  isShared = true;
    
    localHome = lsnrInfo.getLocalHome();

    // get configured nodes for the given listener
    for (int i = 0; i < nodeList.length; i++)
    {
      // Per-node names join the prefix and the upper-cased node name, e.g. "LISTENER_" + "NODE2".
      // A node counts as configured only if that listener exists there.
      lsnrName = lsnrPrefix + nodeList[i].toUpperCase();

      try
      {
        // create lsnr instance to access the listener
        lsnr = new Listener(lsnrName, nodeList[i], null);

        if (lsnr.exists())
        {
          configuredNodes.add(nodeList[i]);

          // get the Oracle Home for the listener
          if (!needMigration)
            oracleHome = lsnr.getOracleHome();
          
          // Any configured node whose listener runs from a home other than the local one forces
          // migration. Once migration is flagged, oracleHome is no longer re-read, so later nodes
          // are not compared. A pre-10.2 listener never reads it, so the comparison never happens.
          if ((oracleHome != null) && (oracleHome.length() > 0))
          {
            if (!oracleHome.equals(localHome))
              needMigration = true;
          }
        }
      }
      catch (ListenerException e)
      {
        // A node whose listener cannot be queried is left out of the configured list, so it is
        // later treated as needing the listener.
        Trace.out("getRacListener ListenerException: " + e.getErrorMessage());
      }
    }

    // Check is the listner's Oracle Home is shared
    isShared = ClusterUtils.isShared(lsnrInfo.getLocalHome(), nodeList);

    // The stored prefix drops the trailing underscore, so "LISTENER_" becomes "LISTENER", and
    // callers rebuild names as prefix + "_" + node. The home recorded is the local listener's
    // home, not one read from another node.
    return new RACListener(lsnrPrefix.substring(0, lsnrPrefix.length()-1), localHome,
                           isShared, needMigration, configuredNodes);
  }
  
  /**
   * Does the work of obtaining the source Oracle home version that was requested.
   * @param srcHome
   * @return
   */
  private static String getHomeVersion(String srcHome)
  {
    String version = "";
    String ouiHome;
    
    ouiHome = NetGetEnv.get("ORACLE_HOME");

    // This sets a JVM-wide system property pointing the installer library at the oui directory
    // under ORACLE_HOME taken from the environment, which need not be srcHome. The property stays
    // set for the rest of the process.
    System.setProperty("oracle.installer.oui_loc", 
                       ouiHome + File.separator + "oui");
    
    try
    {
      OiicStandardInventorySession session = 
        new OiicStandardInventorySession("NETCA", "10.2.0.0.0");

      session.initSession(0);

      OiiiInstallInventory inv = session.getInstallAreaControl().getInstallInventory();

      OiiiOracleHomeInfo homeInfo = inv.getHomeWithLocation(srcHome);

      if (homeInfo != null)
      {
        // Only the first oracle.rdbms entry's version is used. An empty vector makes elementAt
        // throw, which is caught below and yields "".
        Vector servers = inv.getCompInvEntries("oracle.rdbms", homeInfo.getIndex());
        
        // the version of the first server component in this Oracle Home
        OiiiCompInvEntry server = (OiiiCompInvEntry)servers.elementAt(0);
        version = server.getVersion().toString();
      }
    }
    catch (Exception e)
    {
      // Any failure yields "", which getRacListener treats as a home with no usable version.
      Trace.out("NetCA.getHomeVersion() Exception: " + e.getMessage());
    }
    return version;
  }

  /**
   * Compare version1 with version2
   *
   * @param v1 - first version
   * @param v2 - second version
   * @return int value indicating if v1 < (-1), v1 == (0) or v1 > (1) of v2.
   */
  protected static int compareVersion(String v1, String v2)
  {
    // we may have version strings in different combination
    int compareValue = 0;    // equal to
    String separator = ".";
    StringTokenizer version1Tk = new StringTokenizer((v1.trim()), separator);
    StringTokenizer version2Tk = new StringTokenizer((v2.trim()), separator);

    while (version1Tk.hasMoreTokens() && version2Tk.hasMoreTokens())
    {
      int value1 = Integer.parseInt(version1Tk.nextToken());
      int value2 = Integer.parseInt(version2Tk.nextToken());
      if (value1 < value2) 
      {
        compareValue = -1;   // v1 less than v2
        break;
      }
      
      if (value1 > value2)
      {
        compareValue = 1;
        break;
      }
      
      // otherwise value1 == value2 - continue to compare
    }
    return compareValue;
  }
  /**
   * Compares the two versions passed as parameters and returns true if the first parameter is
   * equal to or larger than the second parameter. If the first parameter is smaller than
   * the second parameter it returns false.
   *
   * @param   v1  first version
   * @param   v2  second version
   * @return  boolean, true if v1 is equal to or larger than v2, false otherwise.
   */
  protected static boolean isV1HigherThanV2(String v1, String v2)
  {
    // A result of 0 counts as higher, so equal versions, or versions equal up to the shorter
    // length, return true.
    return (compareVersion(v1, v2) >= 0);
  }
  
  /**
   * Utility routine to check if this version is equal/greater than 10.2
   *
   * @param version version string of form xx.x.x.x.x
   * @return true if the version is 10.2 or higher; false otherwise
   */
  protected static boolean isVersion102orHigher(String version)
  {

    // determine if we are 10.2 or higher:
    boolean is102orHigher = false;

    // Because of the prefix comparison, every 10.2.x.x.x version passes, as does any 11 or later.
    if (isV1HigherThanV2(version, "10.2"))
      is102orHigher = true;

    return is102orHigher;
  }

  protected static class ListenerInfo
  {
    String  name = null;
    boolean bRunning;
    String  localHome = null;
    String  version = null;

    public ListenerInfo(String n, boolean isRunning, String home, String ver)
    {
      name = n;
      bRunning = isRunning;
      localHome = home;
      version = ver;
    }

    public String getName()
    {
      return name;
    }

    public boolean isRunning()
    {
      return bRunning;
    }

    public String getLocalHome()
    {
      return localHome;
    }

    public String getVersion()
    {
      return version;
    }
  }
  
}
