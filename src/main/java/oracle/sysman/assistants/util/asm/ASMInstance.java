package oracle.sysman.assistants.util.asm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.net.config.ServiceAliasException;
import oracle.ops.mgmt.asm.ASM;
import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.InstallUtils;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtils;
import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.Oradim;
import oracle.sysman.assistants.util.Oratab;
import oracle.sysman.assistants.util.OsUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.OsUtilsBaseOPS;
import oracle.sysman.assistants.util.OsUtilsOPS;
import oracle.sysman.assistants.util.OsUtilsWindows;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.em.EMConfiguration;
import oracle.sysman.assistants.util.initParam.IFile;
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.sqlEngine.SQLPlusEngine;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.emcp.exception.EMConfigException;

/**
     * <p>
     * A utility class used to contain ASM static data, to discover existing ASM instances,
     * and to create ASM instances.
     * </p>
     *
     * <p>This class is a singleton and could be retrieved via the getInstance 
     * method.
     *
     *
     */
public class ASMInstance {
    protected StepContext m_host;
    protected NetworkUtils    m_networkUtils;
    protected ASMParameters   m_ASMParamAttributes;

    public static final String ASM_SEPERATOR             = "/";
    public static final String ASM_PREFIX                = "+";
    public static final String LOG_FILENAME              = "ASMInstance.log";
    public static final String ASM_SID                   = "+ASM";
    protected static ASMInstance m_instance              = null;
    /**
     * The engine is static, so it is shared by whichever ASMInstance object exists. destroy() does
     * not close it; cleanup() does.
     */
    protected static SQLPlusEngine       m_sqlEngine     = null;
    protected String           m_currentDGName           = null;
    protected String           m_currentRedundancy       = null;
    protected boolean          m_bASMPresent             = false;
    protected boolean          m_bASMRunning             = false;
    public Vector              m_diskGroupList           = new Vector();
    public Vector              m_candidateDiskList       = new Vector();
    public Hashtable           m_diskGroupMap            = new Hashtable();
    /**
     * This marker replaces SQL nulls in the query results and is turned back into an empty string
     * when the rows are parsed.
     */
    public static final String DBCA_NULL                 = "DBCA_NULL";
    public static final int    SHOW_CANDIDATE            = 0;
    public static final int    SHOW_ALL                  = 1;
    public static final int    SHOW_MEMBER               = 2;
    protected StepErrorHandler m_stepErrorHandler;
    protected String           m_sysPassword             = null;
    protected boolean          m_useDBPassword           = true;
    protected String           m_osmSID                  = ASM_SID;
    protected String           m_dbUniqueName            = null;
    protected InstanceEntryManipulator m_instanceEntryObj = null;
    private Hashtable m_dgTemplateMap                    = new Hashtable();
    private DiskGroup m_bestDiskgroup                    = null; 
    
    protected String           m_oracleHome              = null;
    
    protected String           m_srcOracleHome           = null;
    protected String           m_version                 = "10.1.0.2.0"; // Default

    protected boolean              m_isStartedInThisSession = false;
    protected boolean              m_isCreatedInThisSession = false;

    /**
     * The codes are distinct bits, but validateASM and validateCSS each return exactly one of
     * them, not a combination.
     */
    public static final int NO_ASM_PRESENT    = 0x02;
    public static final int ASM_PRESENT       = 0x04;
    public static final int ASM_NOT_STARTABLE = 0x08; 
    public static final int REMOTE_ASM_NOT_STARTABLE = 0x10;
    public static final int NEED_ASM_CREDENTIALS= 0x20; 
    public static final int LOCAL_ASM_SI      = 0x040 ;
    public static final int LOCAL_ASM_RAC     = 0x80;
    public static final int NO_LOCAL_ASM_PRESENT= 0x100 ;
    public static final int HOME_VALIDATION_ERROR=0x200;

    public static final int CSS_NOT_PRESENT   = 0x400;
    public static final int CSS_NOT_RUNNING   = 0x800;
    public static final int CSS_NOT_COMPATIBLE= 0x1000;
    public static final int CSS_OK            = 0x2000;
    

    public static final int USER_ABORT        = 0x4000;
    public static final String CURRENT_VERSION = "10.2.0.0.0";
    protected static final String OCR_DEVELOPER_ENV = "OCR_DEVELOPER_ENV";

    
    public static synchronized ASMInstance getInstance(StepContext host) {
        
        if (m_instance == null) {
            Trace.out("Initializing OSMInstance object...");
            // Only one object exists per process. On RAC it is an ASMInstanceRAC, and the choice
            // is made only at first creation.
            if (host.getCommonAttributes().isOPS()) {
                m_instance = new ASMInstanceRAC(host);
            } else {
                m_instance = new ASMInstance(host);
            }
            m_instance.initialize();
        }
        // A changed node list causes a full re-initialization on the next call. The flag is then
        // cleared so this happens only once per change.
        if (host.getCommonAttributes().isOPS() && host.getCommonAttributes().getOPSAttributes().isNodeListChanged()) {
            Trace.out("Node list was changed, reinitializing OSMInstanceRAC");
            m_instance.initialize();
            host.getCommonAttributes().getOPSAttributes().setNodeListChanged(false);
        }
        return m_instance;
    }


    /**
     * Protected Construtor
     * @param context The current step context
     */
    protected ASMInstance(StepContext context)
    {
        m_host = context;
    }    


    /**
     * Initialize
     */
    public void initialize()
    {
        m_osmSID = ASM_SID;
        initialize(m_osmSID);
    }


    protected void initialize(String sid)
    {
        CommonAttributes commAttr = m_host.getCommonAttributes();
        m_ASMParamAttributes = new ASMParameters();
        m_oracleHome = commAttr.getOracleHome();
        m_srcOracleHome = commAttr.getOracleHome();
        m_sysPassword = commAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME);
        m_instanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator(commAttr.getOracleHome());
        // Discovery may replace m_oracleHome with the home of an existing ASM SID, so NetworkUtils
        // is built after it and uses that home.
        m_bASMPresent = discoverASMInstance();
        try {
            // If NetworkUtils cannot be built, m_networkUtils keeps its previous value, which is
            // null on the first initialization.
            m_networkUtils = new NetworkUtils(m_oracleHome);
        } catch (NetAPIException e) {
            Trace.out(e);
            m_host.getMessageHandler().showMessage(e.getMessage());
        }        
        Trace.out("initialize:m_bASMPresent="+m_bASMPresent);
    }
    
    public boolean discoverASMInstance()
    {
        boolean bExists=false;
        String currOratab=Oratab.ORATAB_FILE;
        // Discovery always reads the default oratab file. The caller's setting is put back
        // afterwards.
        Oratab.ORATAB_FILE=Oratab.DEFAULT_ORATAB_FILE;
        Trace.out("ORATAB_FILE "+Oratab.ORATAB_FILE);
        OsUtils osUtils=OsUtilsBase.getOsUtils();
        String asmSids[] = osUtils.enumerateASMSIDs();
        if(asmSids!=null && asmSids.length>0)
        {
            // If several ASM SIDs are found, only the first one is used. Its home replaces both
            // the current and the source Oracle home.
            m_osmSID = asmSids[0];
            m_oracleHome = osUtils.getOracleHome(m_osmSID);
            m_srcOracleHome = osUtils.getOracleHome(m_osmSID);
            bExists = true;
            Trace.out("Found existing ASM -- Sid: "+m_osmSID+" OracleHome: "+m_oracleHome);
        }  
        Oratab.ORATAB_FILE=currOratab;
        Trace.out("ORATAB_FILE "+Oratab.ORATAB_FILE);
        Trace.out("discoverOSMInstance:bExists="+bExists);
        return bExists;
    }

    protected void createSQLEngine() throws IOException {
        // The previous engine is closed, and any failure to close it is ignored. It is then
        // dropped, so the new engine starts without a session.
        if (m_sqlEngine != null) {
            try {
                m_sqlEngine.done();
            } catch (Exception e) { }
            m_sqlEngine = null;
            m_bASMRunning = false;
        }
        m_sqlEngine = new SQLPlusEngine(m_osmSID, new OracleHome(m_oracleHome));

        // Add error handlers
        m_stepErrorHandler = new StepErrorHandler();
        // These three errors are ignorable for every statement run through this engine until
        // shutdown temporarily changes the list.
        m_stepErrorHandler.addIgnorableError("ORA-15000");
        m_stepErrorHandler.addIgnorableError("ORA-15100");
        m_stepErrorHandler.addIgnorableError("ORA-15110");
        m_sqlEngine.setSQLErrorHandler(m_stepErrorHandler);
    }

    /*
     * check whether the CSS version is compatible with the ASM version
     */
     public boolean isCSSCompatible(){
         boolean isCompatible=true; //very optimisti assume all will be fine
         // A non-blank OCR_DEVELOPER_ENV bypasses every CSS check here and in validateCSS.
         if (isOCRDevEnvSet())
             return true; //return without any check
         try{
             // CSS is checked only when the ASM version is below CURRENT_VERSION. A null CSS
             // version, or any exception, leaves the result true.
             if (InstallUtils.compareVersion(m_version, CURRENT_VERSION) <0)
             { 
                 String version = ClusterUtils.getInstance().getCSSVersion();
                 if (version != null && InstallUtils.compareVersion(version, CURRENT_VERSION) <0)
                     isCompatible=false;
             }
         }catch(Exception e){
             Trace.out(e);
         }
         return isCompatible;
    }

    private boolean isOCRDevEnvSet(){
        OsUtils osUtils=OsUtilsBase.getOsUtils();
        String ocrDevEnv = osUtils.getEnvironmentValue(OCR_DEVELOPER_ENV);
        if (ocrDevEnv!=null && !ocrDevEnv.trim().equals("")){
            Trace.out("OCR_DEVELOPER_ENV set..disabling all CSS checks");
            return true;
        }
        return false;
    }

    /*
     *is ASM Present and startable
     */
    public int validateASM(){
        return validateASM(true);
    }
    
    /*
     *is ASM Present and startable
     */
    public int validateASM(boolean bUpgrade){
        int retVal = NO_ASM_PRESENT;
        Trace.out("Validating SI-ASM...");
        try{
            // ASM_PRESENT is returned when detection finishes without an exception, even if the
            // instance did not start. An exception gives ASM_NOT_STARTABLE.
            if(isASMPresent()){ 
                retVal = ASM_PRESENT;
                detectASMInstance();
            }
        }
        catch( Exception e ){
            Trace.out(e);
            retVal = ASM_NOT_STARTABLE; 
        }
        finally{
            // For any result other than ASM_PRESENT, a CSS problem takes precedence: any CSS code
            // other than CSS_OK replaces the result.
            if (retVal != ASM_PRESENT){
                Trace.out("SI-ASM not up and running...validating CSS");
                int cssRetVal = validateCSS();
                if (cssRetVal != CSS_OK){
                    retVal = cssRetVal ;
                }
            }
        }
        return retVal;
    }

    /*
     * Validate CSS
     */
    public int validateCSS(){
        int retVal = CSS_OK; //very optimisti assume all will be fine
        if (isOCRDevEnvSet()) {
            return CSS_OK;
        }
        // The checks run in order: presence, then running, then version. A null CSS version counts
        // as compatible.
        if (!ClusterUtils.getInstance().isCSSPresent()){
            retVal = CSS_NOT_PRESENT;
        }else{
            Trace.out("validating local only CSS");
            if (!ClusterUtils.getInstance().isCSSRunning())
                retVal = CSS_NOT_RUNNING;
            else if ( ClusterUtils.getInstance().getCSSVersion() != null && 
                InstallUtils.compareVersion(ClusterUtils.getInstance().getCSSVersion(),CURRENT_VERSION) <0)
                    retVal = CSS_NOT_COMPATIBLE;
               
        }
        return retVal;
   }
    
    /**
     * Get isCreatedInThisSession
     * @return isCreatedInThisSession
     */            
    public boolean getIsCreatedInThisSession() { 
        return m_isCreatedInThisSession; }
    
    /**
     * Get the OSM SID
     * @return OSM SID
     */
    public String getSID()
    {
        return m_osmSID;
    }


    /**
     * Get the OSM oracle home
     * @return OSM home
     */
    public String getASMOracleHome()
    {
        return m_oracleHome;
    }
    
    /**
     * Get the OSM version
     * @return OSM version
     */
    public String getASMVersion()
    {
        // This returns "10.1.0.2.0" until detectASMInstance, createInstance or setVersion changes
        // it.
        return m_version;
    }
    
    
    /**
     * Checks if an OSM instance is defined
     * @return boolean indicating if OSM instance is defined
     */
    public boolean isASMPresent()
    {
        return m_bASMPresent;
    }

    /**
     * Checks if an OSM instance is running
     * @return boolean indicating if OSM instance is running
     */
    public boolean isASMRunning()
    {
        return m_bASMRunning;
    }
    
    /**
     * Sets the currentOracleHome for the OSM Instance
     * @param oracleHome The Oracle home path
     */
    public void setCurrentOracleHome( String oracleHome )
    {
        // Unlike createSQLEngine, this path does not reset m_bASMRunning.
        if (m_sqlEngine!= null) {
            try {
                m_sqlEngine.done();
            } catch(IOException e){ /*IGNORE*/}
            m_sqlEngine = null;
        } 
        if (m_networkUtils!= null) {
            try {
                // The reference is cleared before the new object is built, so a failure leaves
                // m_networkUtils null. A NetworkUtils object is rebuilt only if one already
                // existed.
                m_networkUtils = null;
                m_networkUtils = new NetworkUtils(oracleHome);
            } catch (NetAPIException e) {
                Trace.out(e);
                m_host.getMessageHandler().showMessage(e.getMessage());
            }
        }
        m_oracleHome = oracleHome;
    }

    public static void cleanup() {
        try {
            // The static engine is closed but not set to null.
            if (m_sqlEngine != null)
                m_sqlEngine.done();
        } catch (IOException e) {
            Trace.out(e);
        }
    }
    
    /**
     * Creates the initial OSM disk group from an OSM instance
     * @param diskList comma separated list of disks
     * @param dgName name of the disk group
     * @param redundancy Indicates disk group redundancy
     * @throws SQLFatalErrorException Thrown if an fatal error occured during SQL
     * processing
     */
    public void setupInitialDiskGroup(String diskList,
                                      String dgName,
                                      String redundancy)
    throws SQLFatalErrorException, InterruptedException
    {

        boolean bExistingDG=false;
        String[] bindings = new String[2];
        bindings[0] = dgName;
        // The name is compared in upper case here. Disk groups are looked up elsewhere by exact
        // name. An existing group that is not mounted is mounted before any disks are added.
        String[] result = m_sqlEngine.executeQuery(SQLEngine.doSQLSubstitution("select count(*) from v$ASM_DISKGROUP where name=upper('%s')",bindings));
        if(result.length >0 && !result[0].equals("0"))
        {
            bExistingDG=true;
            Trace.out("DiskGroup: "+dgName+" is present");
            // check for mounted state and try mounting
            result = m_sqlEngine.executeQuery(SQLEngine.doSQLSubstitution("select count(*) from v$ASM_DISKGROUP where name=upper('%s') and state='MOUNTED'",bindings));
            if (result.length >0 && result[0].equals("0"))
            {
                mountDiskGroup(dgName);
            }
                
        }

        // With no disk list, the method only ensures that an existing group is mounted.
        if(diskList==null)
        {
           return;
        }
        StringBuffer sbuf=new StringBuffer();

        // Empty tokens are skipped, and each disk is quoted. Example: "a,b" becomes "'a', " plus a
        // newline plus "'b'".
        StringTokenizer strTok = new StringTokenizer(diskList,",");
        while(strTok.hasMoreTokens())
        {
            sbuf.append("'");
            sbuf.append(strTok.nextToken());
            sbuf.append("'");
            if(strTok.hasMoreTokens())
            {
                sbuf.append(", \n");
            }
        }
        
        bindings[1] = sbuf.toString();
        String sql = null;
        if (bExistingDG)
        {
            Trace.out("Set event to make alter dg synch ");
            // This session event is set only before ADD DISK on an existing group. Creating a new
            // group does not use it.
            m_sqlEngine.executeSql("alter session set events '15195 trace name context forever, level 40'");
            Trace.out("After set event to make alter dg synch ");
            sql = SQLEngine.doSQLSubstitution("alter diskgroup %s ADD DISK %s ",bindings);
        }
        else
        {
            sql = "create diskgroup "+bindings[0];
            // Only "External" and "High", in any case, add a REDUNDANCY clause. Any other value,
            // or null, leaves the clause out, so the server default applies. The redundancy is
            // ignored when disks are added to an existing group.
            if ( redundancy != null )
                if ("External".equalsIgnoreCase(redundancy))
                    sql = sql + " " + "External" + " REDUNDANCY";
                else if ("High".equalsIgnoreCase(redundancy))
                    sql = sql + " " + "High" + " REDUNDANCY";
            sql = sql +" DISK " + bindings[1];
        }
        
        Trace.out("sql: "+sql);

        m_sqlEngine.executeSql(sql);

    }
    
    
    /**
     * Detects an existing OSM Instance on the machine
     * @throws SQLFatalErrorException - Thrown if an fatal error occured during SQL processing
     * @throws InterruptedException - Thrown is operation is interruped
     */
    public void detectASMInstance() throws SQLFatalErrorException, InterruptedException, IOException, ASMInstanceException 
    {
        OsUtils osUtil=OsUtilsBase.getOsUtils();
        // This replaces any earlier engine and resets m_bASMRunning to false, so the running state
        // below is always detected again and never carried over.
        createSQLEngine();
        Trace.out("detectOSMInstance:m_bASMPresent="+m_bASMPresent);
        Trace.out("detectOSMInstance:m_bASMRunning="+m_bASMRunning);
        if(m_bASMPresent){
            try {

                // On Windows the instance service must be running before a SYSDBA connection can
                // be tried, so it is started here and the call waits for the start to finish.
                if(osUtil instanceof OsUtilsWindows)
                {
                    if(!((OsUtilsWindows)osUtil).isServiceStarted("OracleASMService"+m_osmSID))
                    {
                        ((OsUtilsWindows)osUtil).startService("OracleASMService"+m_osmSID);
                        ((OsUtilsWindows)osUtil).waitForServiceOperation("OracleASMService"+m_osmSID, true);
                    }
                }
                
                m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword,
                                    "SYSDBA");
                String sql =
                "select value from v$parameter where name='instance_type'";
                String[] result = m_sqlEngine.executeQuery(sql);
                if (result.length > 0) {
                    // in any case there should be one or more rows
                    Trace.out("OSM Instance is running");
                    // In this first probe, only an instance_type of "ASM" marks the instance as
                    // running. Any exception from connect or query is swallowed, which leaves
                    // m_bASMRunning false and falls through to the startup attempt.
                    if ("ASM".equalsIgnoreCase(result[0]))
                        m_bASMRunning = true;
                }
            } catch(Exception e) {
                //Ignore the exceptions thrown from the connect and the executeQuery
            }
        }
        // Everything below runs only when discovery found an ASM SID. Otherwise the method only
        // builds a fresh engine.
        if (m_bASMPresent) { //check in any case if ASM is there and try to start
        if (!m_bASMRunning) {
            //ASM is not up. Try to startup we can atlest see errors write now.
            try {
                m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword,
                                    "SYSDBA");
                m_sqlEngine.startup();
                //if control comes here it is started
                m_bASMRunning = true;
                m_isStartedInThisSession = true;    
            } catch (SQLFatalErrorException ex) {
                //one of the reason for the connect to throw error could be that
                //ASM is up. check smthing and try again 
                String[] result = null;
                // If startup fails, the instance may already be up. Unlike the first probe, any
                // returned row counts as running here, whatever the instance_type value is. With
                // no rows, the original startup error is rethrown.
                try {
                    //should we check the error message
                    result = 
                       m_sqlEngine.executeQuery("select value from v$parameter where name='instance_type'");
                 } catch (Exception e) {
                    //Ignore
                 }
                if (result != null && result.length > 0) {
                    Trace.out("OSM Instance is running");
                    m_bASMRunning = true;
                    m_isStartedInThisSession = true;
                } else {
                    //something else ....
                    //Re-throw
                    throw ex;
                }              
            }
        }
        // The version is read only from a running instance. Otherwise m_version keeps its previous
        // value, which is the "10.1.0.2.0" default or whatever an earlier call set.
        if (m_bASMRunning) {   
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                       m_sysPassword, 
                                       "SYSDBA");
            String sql = "select version from v$instance";
            String[] result = m_sqlEngine.executeQuery(sql);
            if (result.length > 0)
            {
                m_version = result[0];
                Trace.out("ASM version = " + m_version);
            }
        }
        
        // Retrieve ASM parameters
        m_ASMParamAttributes.loadASMParameters( m_sqlEngine, m_host.getCommonAttributes().isOPS() );
        }
        
    }
    
    /**
     * Return the logFileName for ASM (both Si-ASM and RAC-ASM)
     */
    public String getLogFileName() {
        // Example: logging folder /tmp/logs with "/" gives /tmp/logs/ASMInstance.log.
        return (new StringBuffer().append(m_host.getLoggingFolder()).append(CommonAttributes.FILE_SEPARATOR)
                .append(LOG_FILENAME)).toString();
    }

    /**
     * Creates an OSM Instance
     * @throws SQLFatalErrorException Thrown if an fatal error occured during SQL
     * processing
     * @throws IOException
     * @throws InterruptedException
     * @throws InstanceAccessException
     * @throws VariableNotFoundException
     * @throws VariableFormatException
     */
    public void createInstance() throws SQLFatalErrorException, IOException, 
    InterruptedException, InstanceAccessException, 
      VariableNotFoundException, VariableFormatException {
        
        m_osmSID = ASM_SID;
        createInstance(m_osmSID);
    }
    
    protected void createInstance(String sid) throws SQLFatalErrorException, IOException, 
        InterruptedException, InstanceAccessException, 
          VariableNotFoundException, VariableFormatException {

        setUpForCreation();
        
        Trace.out("*** Creating the OSM Instance with sid="+sid+"****");
        boolean useSPFile = true;
        CommonAttributes comnAtr = m_host.getCommonAttributes();    
        m_oracleHome = comnAtr.getOracleHome();
        // The engine is built from m_osmSID and m_oracleHome, so both must already hold the new
        // SID and this home. createInstance() sets m_osmSID to the same value as sid before
        // calling.
        createSQLEngine();
        // The instance is registered before the password file and init file are created, because
        // createASMInitFile and createPasswordFile ask m_instanceEntryObj for paths keyed by the
        // SID.
        m_instanceEntryObj.addOSMEntry(sid, 
                                       useSPFile,
                                       comnAtr.getOsServiceUserName(),
                                       comnAtr.getOsServicePassword(),
                                       comnAtr.isOPS());
        // On single-instance Windows the ASM service is made dependent on OracleCSService. A
        // failure is only logged, and creation continues.
        if ((!comnAtr.isOPS()) && (OsUtilsBase.isWindows())){
            String[] depList= { "OracleCSService" };
            try{
                ((Oradim)m_instanceEntryObj).createServiceDep("OracleASMService"+sid,depList,null);
            }
            catch(InstanceAccessException ie){
                Trace.out("Error creating dependency on CSSService");
                Trace.out(ie);
            }
        }
        createPasswordFile(comnAtr.getOracleHomeObject(),
        m_instanceEntryObj.getPasswordFile(sid));
        recreateASMInitfile();
       
        // These flags are set before startup is tried. They stay set even when startup fails and
        // cancel() runs below.
        m_bASMPresent = true;
        m_isCreatedInThisSession = true;
        m_version = CURRENT_VERSION;
        m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                               m_sysPassword, 
                               "SYSDBA");
        try {
            Trace.out("Trying to startup ASM instance...");
            m_sqlEngine.startup();
            Trace.out("ASM Instance started ...");
            //if control comes here it is started
            m_bASMRunning = true;
            m_isStartedInThisSession = true;
        } catch (SQLFatalErrorException ex) {
            //one of the reason for the connect to throw error could be that
            //ASM is up. check smthing and try again 
            String[] result = null;
            try {
                //should we check the error message
                result = 
                      m_sqlEngine.executeQuery("select value from v$parameter where name='instance_type'");
            } catch(Exception e) {
                //Ignore
            }
            // If startup throws but the instance answers a query, creation counts as successful.
            // The startup error is shown with message level 1 instead of failing.
            if(result!=null && result.length > 0) {
                Trace.out("OSM Instance is running");
                m_bASMRunning = true;
                m_isStartedInThisSession = true;
                // Show the warning message
                m_host.getMessageHandler().showMessage(ex.getMessage(), 1);
            } else {
                Trace.out(ex);
                m_host.getMessageHandler().showMessage(ex.getMessage());
                //try cancelling the op by deleting the ASM.
                //Otherwise this will lead to issues when we create SI-ASM again
                Trace.out("Cancelling ASM create instance...");
                // Undoing the registration, password file and IFile here means a later SI-ASM
                // creation does not find this half-created instance.
                cancel();
                throw ex;            
            }
        }     
    }
             
    /**
     * Recreate Init file
    */
    public void recreateASMInitfile() throws SQLFatalErrorException, IOException, InterruptedException, VariableNotFoundException, VariableFormatException {
        CommonAttributes comnAtr = m_host.getCommonAttributes();
        
        // Create the required folders
        setUpForCreation();
        if((!comnAtr.isOPS()) ){
            m_ASMParamAttributes.setLocalListenerEntry(m_networkUtils.needLocalListener(m_host.getListenersToUpdate()));
        }
        // On single instance, the local-listener flag is set before the file is written so the
        // file reflects it.
        createASMInitFile();
        if ((!comnAtr.isOPS())) {
            // re-read the pfile and modify the local_listener
            DBParameter param = 
                    m_ASMParamAttributes.getDBParameter("local_listener");
            // After writing, a non-empty local_listener value is also added to the listeners being
            // updated. This path needs m_networkUtils to be non-null.
            if ( null != param && param.isInclude() ){
                String local_listener = param.getStringValue();
                Trace.out("local_listener :="+local_listener);
                if(!local_listener.equals("")){
                    try {
                        m_networkUtils.addLocalListenerEntry(m_host.getListenersToUpdate(),local_listener);
                    } catch (NetAPIException e) {
                         Trace.out(e);
                         m_host.getMessageHandler().showMessage(e.getMessage());
                    }
                }
            }
        }
    }
  

    
    protected void updateListenerOra()
    {
        String[] oralisteners=m_host.getListenersToUpdate();
        try
        {
            // The first NetAPIException ends the loop, so later listeners are not updated.
            for(int loop=0;loop<oralisteners.length;loop++)
            {
                m_networkUtils.addSidToListener(oralisteners[loop],"+ASM",m_host.getCommonAttributes().getOracleHome(),m_osmSID);
            }
        }
        catch(NetAPIException e)
        {
            Trace.out(e);
        }

    }

    /**
     * Creates the password file for the ASM system.
     * @param oraHome The OracleHome object
     * @param pwdFile The name of the passwdFile
     * @throws IOException
     */
    protected  void createPasswordFile(OracleHome oraHome, String pwdFile) throws IOException 
    {
        Trace.out("*** Create passwd file for OSM Instance ****");
        String[] progarray = new String[3];

        progarray[0] = oraHome.getOrapwd();
        // force=y makes orapwd overwrite an existing password file at the same path.
        progarray[1] = "force=y";
        progarray[2] = "file="+pwdFile; // form password file name
        OsUtils osUtls=OsUtilsBase.getOsUtils();
        // the password goes to orapwd's prompt, out of the process list
        osUtls.execProg(progarray,null,m_sysPassword);
    }

    /**
     * Creates the initialization file for this ASM instance.
     * @throws IOException
     * @throws SQLFatalErrorException
     * @throws InterruptedException
     */
    protected void createASMInitFile() throws SQLFatalErrorException, IOException, InterruptedException, 
                                                    VariableNotFoundException, VariableFormatException
    {
        Trace.out("*** Create the SPfile/Init.ora for OSM Instance ****");
        CommonAttributes comnAtr = 
            m_host.getCommonAttributes();

        String fileName = comnAtr.replaceVariables(m_ASMParamAttributes.getInitFile());
        String spfile = comnAtr.replaceVariables(m_ASMParamAttributes.getSPFile());
        
        Trace.out("initFile given :="+fileName);
        Trace.out("spFile given :="+spfile);

        // The pfile is always written first. The spfile, when used, is created from it.
        m_ASMParamAttributes.createInitFile(fileName, 
                                 m_host.getCommonAttributes());
        
        // get initFile created above
        InitParameterFile initFile = m_ASMParamAttributes.getInitParameterFile();
        Trace.out("initFile from InitParameterFile :="+initFile.getName());
        
        if(m_ASMParamAttributes.useSPFile())
        {
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword,
                                    "SYSDBA");
            m_sqlEngine.setEchoOn();
            m_sqlEngine.setSpool(getLogFileName(), true);
            // The spool log is opened in this session before the statement runs, so the create
            // spfile output is written to ASMInstance.log in the logging folder.
            m_sqlEngine.executeSql("create spfile='"+
                                   spfile+"' FROM pfile='"+initFile.getName()+"'");

            // Now we need to create an IFile entry only if the spfile is not the default one
            if(!StepContext.isDefaultSpfile(spfile, m_osmSID, comnAtr.getOracleHome())) {
                // An IFile entry pointing to the spfile is needed only when the spfile is not in
                // the default location for this SID and home.
                String ifileName=m_instanceEntryObj.getIFileName(m_osmSID);
                String spFileEntry="SPFILE='"+spfile+"'";
                OsUtilsBase.getOsUtils().writeCommandIntoFile(ifileName, spFileEntry);
            }

            // Now delete the pfile, if it is not a RAC ASM
            if (!comnAtr.isOPS()) {
                // On single instance the pfile is deleted once the spfile exists. On RAC it is
                // kept.
                OsUtils osUtils = OsUtilsBase.getOsUtils();
                 
                osUtils.deleteFile(fileName);
            }

        } else {
            // create the IFile for the pfile
            m_instanceEntryObj.createIFile(fileName, m_osmSID);              
        }
      if(OsUtilsBase.isWindows()){
        boolean bShared=m_host.validateShared();
        // Admin permissions are set on whichever file the instance will use: the spfile if one was
        // created, otherwise the pfile. This applies always on single instance, and on RAC only
        // when validateShared reports shared storage.
        if(!comnAtr.isOPS() || (comnAtr.isOPS() && bShared )){
         OsUtils osUtils = OsUtilsBase.getOsUtils();
         Trace.out("set ACL on the spfile");
          if(m_ASMParamAttributes.useSPFile())
              osUtils.setAdminPermissions(spfile);
          else
              osUtils.setAdminPermissions(fileName);
        }
      }
    }

    /**
     * Cancels the operation. Unregisetr the ASM instance and deletes the IFile/etc.
     */
    public void cancel() 
    {
      
        deleteASM(false);
    }


    /**
     * Deletes the ASM instance. Shuts it down, unregisters the instance and deletes
     * the password file and IFile/etc.
     * @param bForce Not used
     */
    public void deleteASM(boolean bForce)
    {
        Trace.out("*** Remove the ASM Instance ****");

        OsUtils osUtls = OsUtilsBase.getOsUtils();

        try
        {
            // Shut down the instance if the sql engine exists
            if(m_sqlEngine!=null) {
               try {
                   // A failed shutdown is only logged, so unregistering and file removal still
                   // run.
                   shutdown(1);
               } catch(Exception ex) {
                   Trace.out(ex);
                   // Ignore if we could not shutdown
                   // Logged because this is in cancel too
               }
            } 
            // An InstanceAccessException or IOException from any of these steps skips the steps
            // after it and is shown to the user.
            m_instanceEntryObj.removeOSMEntry(m_osmSID);
            osUtls.deleteFile(m_instanceEntryObj.getPasswordFile(m_osmSID));
            InitParameterFile initFile = m_ASMParamAttributes.getInitParameterFile();
            if(initFile!=null) {
                // Remove the IFile entry and the init file
                m_instanceEntryObj.deleteIFile(m_osmSID);
                osUtls.deleteFile(initFile.getName());
            } 
        }
        catch(InstanceAccessException e)
        {
            m_host.getMessageHandler().showMessage(e.getMessage());
        }
        catch(IOException e){
            m_host.getMessageHandler().showMessage(e.getMessage());
          }
    }

    /**
     * Retrieves list of available disk groups from an existing ASM instance
     * @return The disk groups
     */
    public Vector getAvailDiskgroups()
    {
        return m_diskGroupList;
    }
    
    
    /**
     * Retrieves list of templates applicable to the best disk group
     * @return The list of templates for the best disk group, always.
     */
    public Vector getTemplates()
    {
        // This returns null when no best disk group has been set. Each call queries the instance
        // again.
        return getTemplates((DiskGroup)m_diskGroupMap.get(getBestDiskgroup())); 
    }


    /**
     * Retrieves list of templates applicable to a given disk group
     * @return The list of templates for the given diskgroup
     */
    public Vector getTemplates(String dgName)
    {
        return getTemplates((DiskGroup)m_diskGroupMap.get(dgName)); 
    }    


    /**
     * Retrieves list of templates applicable to a given disk group
     * @return The list of templates for the given diskgroup
     */
    public Vector getTemplates(DiskGroup dg)
    {
        if (dg != null)
        {
            setTemplates(dg);
            
            return dg.getTemplates();
        }
        else
        {
            return null;
        }
    }
    
    
    
    /**
     * Populate the templates for a given DG by querying the ASM instance.
     */
    public void setTemplates(DiskGroup dg)
    {
        if (dg == null) return;
        

        try {
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                m_sysPassword, 
                                "SYSDBA");
            m_sqlEngine.setEchoOn();
            String[] dgName = new String[1];
            dgName[0] = dg.getDiskGroupName();
            // The name is matched exactly, with no upper(), so it must match v$asm_diskgroup as
            // stored.
            String sql="select t1.name from v$asm_template t1, v$asm_diskgroup t2 where t1.group_number=t2.group_number and t2.name='%s'";
            sql = SQLEngine.doSQLSubstitution(sql, dgName);
            Trace.out("sql to be executed:="+sql);

            String[] templates=m_sqlEngine.executeQuery(sql);
            Trace.out("Getting templates for diskgroup: "+dg);
            Vector templateList=new Vector();
            // When the query returns no rows, the disk group keeps its previous template list.
            if(templates.length>0)
            {
                for(int i=0;i<templates.length;i++)
                {
                    Trace.out("template: "+templates[i]);
                    templateList.addElement(templates[i]);
                }
                
                dg.setTemplates(templateList);
            }
            else
            {
                Trace.out("COULD NOT FIND ANY TEMPLATES");
            }   
        
        } catch ( SQLFatalErrorException e1 ) {
            m_host.getMessageHandler().showMessage(e1.getMessage());
        } catch (InterruptedException ex) {
            m_host.getMessageHandler().showMessage(ex.getMessage());
        } 
    }
    
    /**
     * Get the best disk group for use by DBCA when no disk group is chosen explicitly,
     * but AutoMap  has been chosen using asm_diskgroups. The best is the one with most 
     * free space. 
     * @return Best Disk Group.
     */
    public String getBestDiskgroup()
    {   
        return (m_bestDiskgroup != null) ? m_bestDiskgroup.getDiskGroupName() : null;
    }

    protected void setBestDiskGroup()
    {
        try 
        {
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword, 
                                    "SYSDBA");
            m_sqlEngine.setEchoOn();
            // The group with the largest free_mb wins. On a tie, the first row returned is used;
            // the query has no ORDER BY, so the choice is not fixed.
            String sql = "select name from v$asm_diskgroup where free_mb= (select max(free_mb) from v$asm_diskgroup)";
            Trace.out("sql to be executed:="+sql);

            String[] dgName = m_sqlEngine.executeQuery(sql);
            Trace.out("Setting best diskgroup....");
            // The name is resolved through m_diskGroupMap, so loadDiskGroups must have filled the
            // map first. With no rows, m_bestDiskgroup keeps its previous value.
            if(dgName!=null && dgName.length>0)
            {
                m_bestDiskgroup= (DiskGroup)m_diskGroupMap.get(dgName[0]);
            }
            
            // Fetch templates for this
            setTemplates(m_bestDiskgroup);
        }
        catch ( SQLFatalErrorException e1 )
        {
            m_host.getMessageHandler().showMessage(e1.getMessage());
        }
        catch (InterruptedException ex)
        {
            m_host.getMessageHandler().showMessage(ex.getMessage());
        } 
    }
    
    /** 
     * Read the current asm_diskgroups parameter and write it back through
     * updateASMParameter.
     */
    public void updateDiskGroupsParameter() 
    {
        String sql = "SELECT VALUE FROM V$PARAMETER WHERE NAME='asm_diskgroups'";
        try {
             String[] row = m_sqlEngine.executeQuery(sql);
             // An empty result raises an index exception here. It is handled by the catch below
             // and shown as a message.
             String diskGroups = row[0];
             Trace.out("disk groups =" + diskGroups);
             updateASMParameter("asm_diskgroups", 
                ASMParameters.parseParameter(diskGroups));
        } catch ( Exception e ) {
            Trace.out(e);
            m_host.getMessageHandler().showMessage(e.getMessage());
        }
    }
    
    /**
     * Get a list of names of all instances that are currently in the system. Here
     * SID and the instance names are the same.
     */
    public String[] getInstanceNames() {
        return new String[] { m_osmSID };
    }
    
    /**
     *  Modify an ASM parameter in the running instance, and in the pfile when no
     *  spfile is used
     */
    public void updateASMParameter(String name, String value) 
                                throws SQLFatalErrorException, 
                                       InterruptedException, IOException 
    {
        // (1) first modify in the running instance
        String sqlbase = "ALTER SYSTEM SET " + name + "=" + value;         
        String sql = null;
        // Construct sql for rac/non-rac spfiles
        if(m_host.getCommonAttributes().isOPS()) {
            if (!m_ASMParamAttributes.useSPFile()) {
                String[] asms = getInstanceNames();
                if ((asms != null) && (asms.length > 0)) {
                    for (int i = 0; i < asms.length; i++) {
                        sql = sqlbase + " SID='" + asms[i] + "'";
                        Trace.out("RACASM Parameter sql " + i + " " + sql);
                        m_sqlEngine.executeSql( sql );
                    }
                }
            } else {
                 sql = sqlbase + " SID='*'";
                Trace.out("RACASM Parameter sql " + sql);            
                m_sqlEngine.executeSql( sql );
            }
        } else {
            sql = sqlbase;
            Trace.out("SIASM parameter sql " + sql);
            m_sqlEngine.executeSql( sql );
        }
        
        // Handle the SPFILE => no PFILE changes
        if (m_ASMParamAttributes.useSPFile()) return; 
        
        // (2) Now update in pfile
        DBParameter dbParam = m_ASMParamAttributes.getDBParameter(name);
        // This is reached only when no spfile is used. The parameter must already be known to
        // m_ASMParamAttributes, because a null DBParameter is not checked here. The in-memory
        // value is set first so that dbParam.getStringValue() below returns the new value.
        dbParam.setValue(value);
        // The file edited is the one getInitFile resolves, which may be an IFILE target rather
        // than the registered IFile itself.
        String initFile=getInitFile();
        m_ASMParamAttributes.loadInitFile(initFile);
        InitParameterFile paramFile = m_ASMParamAttributes.getInitParameterFile();

        String pfile = paramFile.getName();
        Trace.out("pfile=" + pfile);
        paramFile.setParameter(dbParam.getName(),dbParam.getStringValue());
        paramFile.save();
        if ( m_host.getCommonAttributes().isOPS() ) {
            // A pfile in a directory shared by all cluster nodes has already been changed for
            // every node by the save above, so the per-node copying below is skipped.
            if (ClusterUtils.isShared(new File(pfile).getParent(),
                   m_host.getCommonAttributes().getOPSAttributes().getNodeNames()))
                return;
            
            // Since the pfile is not on shared we need to explicitly update the remoteNodes          
            // Get list of remote nodes
            String[] remoteNodes = m_host.getCommonAttributes().getOPSAttributes().getRemoteNodeNames();
             
            // Now ASM parameter on remote nodes       
            Version version = new Version();
            OsUtils osUtils = OsUtilsBase.getOsUtils();
            OsUtilsOPS osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();
            InstanceEntryManipulator instanceEntryObj = null;
            String dstFile;
                   
            // for each remote node, update the pfile of its first ASM instance
            for(int i = 0; i < remoteNodes.length; i++){
                // Each remote node is handled in its own try block, so one node that cannot be
                // reached does not stop the update of the others. Only the first ASM instance
                // reported for a node is updated.
                try {
                    // The remote IFile is copied to a uniquely named local temporary file, edited
                    // there, and copied back to the same path on the node.
                    String[] instances = ASM.getInstances(remoteNodes[i],version);
                    if ( instances.length > 0) {
                        String oracleHome = ASM.getOracleHome(instances[0], remoteNodes[i], version);
                        instanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator(oracleHome);
                        String srcFile=instanceEntryObj.getIFileName(instances[0]);
                        dstFile=osUtils.getUniqueFileName(srcFile);
                        Trace.out("dstFile="+dstFile);
                        osUtilsOPS.copyFileFromNode( remoteNodes[i],srcFile,dstFile);
                        InitParameterFile initParamFile=new InitParameterFile(dstFile,false);
                        Enumeration ifEnum=initParamFile.getIFiles();
                        String ifile = null;
                        while(ifEnum.hasMoreElements())
                        {
                            IFile iFileObj = (IFile)ifEnum.nextElement();
                            if(iFileObj.isCommented()==false)
                            {
                                ifile = iFileObj.getInitFileName();
                                break;
                            }
                        }
                        Trace.out("ifile="+ifile);
                        // If the remote file includes another file through an uncommented IFILE
                        // entry, that target is edited instead, and srcFile is switched so the
                        // copy-back goes to the included file. Only one level of inclusion is
                        // followed.
                        if(ifile!=null)
                        {
                            osUtils.deleteFile(dstFile);
                            srcFile=ifile;
                            dstFile=osUtils.getUniqueFileName(srcFile);
                            osUtilsOPS.copyFileFromNode( remoteNodes[i], srcFile, dstFile);
                            initParamFile=new InitParameterFile(dstFile,false);
                        }
                        initParamFile.setParameter(dbParam.getName(),dbParam.getStringValue());
                        initParamFile.save(true);
                        osUtilsOPS.copyFileToNode( remoteNodes[i], dstFile, srcFile);
                        osUtils.deleteFile(dstFile);
                    } 
               } catch(Exception e) {
                   // When any step for a node fails, the local pfile is pushed to the same path on
                   // that node. The remote copy then matches this node's pfile as a whole, not
                   // only the one parameter.
                   Trace.out(e);
                   // If we can not access the the remote file, then it is most likely
                   // that we do not share the pfile for ASM
                   osUtilsOPS.copyFileToNode( remoteNodes[i], pfile, pfile);
               }
           }
        }       
    }   
 
    
    /**
     * Set the DiskString parameter value (not written to the instance).
     */
    public void setDiskString(String diskString)
    {
            String diskStr = ASMParameters.parseParameter(diskString);
            DBParameter dbParam = m_ASMParamAttributes.getDBParameter("asm_diskstring");
            dbParam.setValue(diskStr);
            Trace.out("DiskString: " + diskStr);
    }
    
    /**
     * Update the diskstring parameter.
     */
    public void updateDiskString(String diskString) 
                                throws SQLFatalErrorException, 
                                       InterruptedException, 
                                       IOException 
    {
        String currString = null;
        // Make sure that we get the latest string
        DBParameter param = m_ASMParamAttributes.getDBParameter("asm_diskstring");
        // The current value is used only when the parameter is included. Otherwise it is null, and
        // the new string is appended to nothing.
        if ( null != param && param.isInclude() ){
            currString = param.getStringValue();
        }
        Trace.out("Current DiskString: " + currString);
        Trace.out("New DiskString: " + diskString);
        // diskString must not be null. An unchanged value causes no ALTER SYSTEM.
        if (!diskString.equals(currString) ) {
            String newDiskString = ASMParameters.appendNparseParameter(currString, diskString);
            Trace.out("Appended DiskString: " + newDiskString);
            updateASMParameter("asm_diskstring", newDiskString);
        }
    }
    
    /**
     * Get the current Diskgroup
     */
    public String getCurrentDiskGroupName()
    {
        return m_currentDGName;
    }

    /**
     * Set the current Diskgroup
     */
    public void setCurrentDiskGroupName(String name)
    {
        m_currentDGName = name;
    }

    /**
     * Get the current Diskgroup's Redundancy
     */
    public String getCurrentRedundancy()
    {
        return m_currentRedundancy;
    }

    /**
     * Set the current Diskgroup's redundancy
     */
    public void setCurrentRedundancy(String redundancy)
    {
        m_currentRedundancy = redundancy;
    }

    
    
    /** 
     * Get the number of disk groups
     * @return Number of disk groups
     */
    public int getNumberOfDiskGroups()
    {
        return m_diskGroupList.size();
    }

    /** 
     * Get the disk group at the given index
     * @return The disk group, or null if the index is out of range
     */
    public DiskGroup getDiskGroupAt( int idx )
    {
        try 
        {
            // Out-of-range indexes, including negative ones, make Vector throw
            // ArrayIndexOutOfBoundsException, which is mapped to null.
            return (DiskGroup)m_diskGroupList.elementAt(idx);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
        }
        
        return null;
    }


    /** 
     * Get the disk group with the given name
     * @return The disk group, or null if not found
     */
    public DiskGroup getDiskGroupByName( String name )
    {
        return (DiskGroup)m_diskGroupMap.get(name);
    }

    
    /** 
     * Load the disk group information from schema.
     */
    public void loadDiskGroups()
    {
        // Both collections are cleared first, so after a failed query they stay empty rather than
        // holding stale groups.
        m_diskGroupList.removeAllElements();
        m_diskGroupMap.clear();

        try {
            // The engine is created on demand here, unlike loadCandidateDisks and setTemplates,
            // which need m_sqlEngine to exist already.
            if (m_sqlEngine == null)
                createSQLEngine();
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword, 
                                    "SYSDBA");
            m_sqlEngine.setEchoOn();
            String sql=null;
            // Before 10.2 there is no USABLE_FILE_MB, so usable space is computed from FREE_MB by
            // redundancy: HIGH divides by 3, NORMAL by 2, anything else uses FREE_MB as is.
            // Example: a NORMAL group with FREE_MB 1000 reports 500.
            if(InstallUtils.compareVersion(m_version, CURRENT_VERSION) < 0)
                sql="select NAME||'|'||round(TOTAL_MB)||'|'||round(DECODE(TYPE, 'HIGH', FREE_MB/3, 'NORMAL', FREE_MB/2, FREE_MB))||'|'||nvl(TYPE, 'DBCA_NULL')||'|'||STATE from v$asm_diskgroup order by NAME";
            else
                sql="select NAME||'|'||round(TOTAL_MB)||'|'||round(USABLE_FILE_MB)||'|'||nvl(TYPE, 'DBCA_NULL')||'|'||STATE from v$asm_diskgroup order by NAME";
            Trace.out("sql to be executed:="+sql);

            String[] diskGroups=m_sqlEngine.executeQuery(sql);
            Trace.out("Loading  the diskgroup from schema....");
            DiskGroup diskGroup=null;
            if(diskGroups.length>0)
            {
                for(int i=0;i<diskGroups.length;i++)
                {
                    Trace.out("diskgroup: "+diskGroups[i]);
                    StringTokenizer strTok = new StringTokenizer(diskGroups[i],"|");
                    // Each row is NAME|TOTAL|FREE|TYPE|STATE, and one pass takes exactly five
                    // tokens. A row with fewer fields throws NoSuchElementException, which is not
                    // caught here.
                    while(strTok.hasMoreTokens())
                    {
                        String diskGroupName = strTok.nextToken().trim();
                        String size = strTok.nextToken().trim();
                        String freeSize = strTok.nextToken().trim();
                        String type = strTok.nextToken().trim();
                        String state = strTok.nextToken().trim();
                        // A null TYPE arrives as the DBCA_NULL marker from nvl and is stored as an
                        // empty string.
                        if(type.equals(DBCA_NULL))
                            type="";
                        diskGroup = new DiskGroup(diskGroupName,
                                                  size,
                                                  freeSize,
                                                  type, state);
                                                  
                    }
                    // m_diskGroupList and m_diskGroupMap always hold the same groups. The list is
                    // in NAME order and the map is keyed by the exact name.
                    m_diskGroupList.addElement(diskGroup);
                    m_diskGroupMap.put(diskGroup.getDiskGroupName(), diskGroup);
                }
                
                // Next, get the best Disk Group as per the space available
                setBestDiskGroup();
            }
            else
            {
                Trace.out("COULD NOT FIND ANY DISKGROUPS");
            }
        }
        catch(IOException e)
        {
            m_host.getMessageHandler().showMessage(e.getMessage());
        } 
        catch ( SQLFatalErrorException e1 )
        {
            m_host.getMessageHandler().showMessage(e1.getMessage());
        }
        catch (InterruptedException ex)
        {
            m_host.getMessageHandler().showMessage(ex.getMessage());
        }
    }   


    
    /** 
     * Load the disks information from schema.
     */
    public void loadCandidateDisks(int mode)
    {
        // This needs m_sqlEngine to exist already; the engine is not created here.
        m_candidateDiskList.removeAllElements();

        try 
        {
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword, 
                                    "SYSDBA");
            m_sqlEngine.setEchoOn();
            String sql=null;

            // SHOW_CANDIDATE and SHOW_ALL are matched explicitly. Any other mode lists the MEMBER
            // disks of m_currentDGName, which must be set first.
            if (mode == SHOW_CANDIDATE)
                sql="select PATH||'|'||HEADER_STATUS||'|'||nvl(NAME, 'DBCA_NULL')||'|'||nvl(FAILGROUP, 'DBCA_NULL')||'|'||round(nvl(TOTAL_MB,0)) from v$asm_disk where HEADER_STATUS in ('CANDIDATE', 'FORMER', 'PROVISIONED')  order by path";
            else if( mode == SHOW_ALL)
                sql="select PATH||'|'||HEADER_STATUS||'|'||nvl(NAME, 'DBCA_NULL')||'|'||nvl(FAILGROUP, 'DBCA_NULL')||'|'||round(nvl(TOTAL_MB,0)) from v$asm_disk order by path";
            else
            {
                String []  bindings = new String[1];
                bindings[0] = getCurrentDiskGroupName();
                sql = "select dk.PATH||'|'||dk.HEADER_STATUS||'|'||nvl(dk.NAME, 'DBCA_NULL')||'|'||nvl(dk.FAILGROUP, 'DBCA_NULL')||'|'||round(nvl(dk.TOTAL_MB,0)) " + 
                        "FROM v$asm_disk dk, v$asm_diskgroup dg " + 
                        "where dk.GROUP_NUMBER=dg.GROUP_NUMBER and dg.NAME='%s' and dk.header_status='MEMBER'" + 
                        "  order by path";
                sql = SQLEngine.doSQLSubstitution(sql, bindings);
            }
	    Trace.out("sql to be exeuted:="+sql);

            MemberDisk memberDisk=null;
            String[] memberDisks=m_sqlEngine.executeQuery(sql);
            if(memberDisks.length>0)
            {
                for(int i=0;i<memberDisks.length;i++)
                {
		    Trace.out("For each disk:"+memberDisks[i]);
                    StringTokenizer strTok = 
                        new StringTokenizer(memberDisks[i],"|");

		   // Rows that do not have exactly five fields are skipped
		   if(strTok.countTokens()!=5)
                   {
		       Trace.out("Skipped due to bad result "+memberDisks[i]);
                       continue;
		  }
                    while(strTok.hasMoreTokens())
                    {
                        String diskPath = strTok.nextToken().trim();
                        String headerStat = strTok.nextToken().trim();

                        String diskName = strTok.nextToken().trim();
                        if(diskName.equals(DBCA_NULL))
                            diskName="";
                        String failGroup = strTok.nextToken().trim();
                        if(failGroup.equals(DBCA_NULL))
                            failGroup="";
                        String size = strTok.nextToken().trim();

                        memberDisk = 
                            new MemberDisk(diskPath, headerStat, diskName, 
                                               failGroup, size, false);
                                                  
                    }
                    m_candidateDiskList.addElement(memberDisk);
                }  
            }
        }
        catch ( SQLFatalErrorException e1 )
        {
            m_host.getMessageHandler().showMessage(e1.getMessage());
        }
        catch (InterruptedException ex)
        {
            m_host.getMessageHandler().showMessage(ex.getMessage());
        }
    }   

    
    /**
     * Return the parameters of the ASM instance
     */
    public ASMParameters getASMParameters() {
        return m_ASMParamAttributes;
    }

    /**
     * Executes the given SQL statement and ignores any return data
     * @param sql - SQL to be executed
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     */
    public void executeSQL(String sql) 
                                   throws SQLFatalErrorException, 
                                          InterruptedException
    {
        m_sqlEngine.executeSql(sql);      
    }


    /**
     * Shutdown the ASM instance
     * @param option Shutdown option
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     */
    public void shutdown(int option) throws SQLFatalErrorException, InterruptedException
    {
        try {
            Trace.out("In ASM Shutdown");
            m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                    m_sysPassword, 
                                    "SYSDBA");
            // These errors are tolerated only during shutdown. The finally block clears them and
            // restores the same three codes that createSQLEngine installs, so the two lists must
            // be kept in step.
            m_stepErrorHandler.addIgnorableError("ORA-01507");
            m_stepErrorHandler.addIgnorableError("ORA-01034");
            m_stepErrorHandler.addIgnorableError("ORA-27101");
            m_stepErrorHandler.addIgnorableError("ORA-01109");
            m_stepErrorHandler.addIgnorableError("ORA-01012");
            m_sqlEngine.setSQLErrorHandler(m_stepErrorHandler);
            m_sqlEngine.shutdown(option);
        }
        catch (SQLFatalErrorException e) {
            Trace.out("Exception during shutdown: "+e.getMessage());
            throw e;
        }
        catch (InterruptedException e) {
            Trace.out("Exception during shutdown: "+e.getMessage());
            throw e;
        }
        finally {
            // The handler is shared with the engine, so it must be restored even when shutdown
            // throws.
            m_stepErrorHandler.clearErrors();
            m_stepErrorHandler.addIgnorableError("ORA-15000");
            m_stepErrorHandler.addIgnorableError("ORA-15100");
            m_stepErrorHandler.addIgnorableError("ORA-15110");
        }
    }
    
    /**
     * Starts up the ASM instance
     * @param option Startup option
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     */
    public void startup(String option) 
                                throws SQLFatalErrorException, 
                                       InterruptedException
    {
        m_sqlEngine.connect(CommonAttributes.SYSDBA_USER_NAME, 
                                m_sysPassword, 
                                "SYSDBA");
        m_sqlEngine.startup(option);
    }  


    /**
     * Get the StepErrorHandler for the ASM instance
     * @return StepErrorHandler
     */
    public StepErrorHandler getStepErrorHandler() {
        return m_stepErrorHandler;
    }


    /**
     * Set sysPassword
     */
    public void setPassword(String sysPassword) {
        m_sysPassword = sysPassword;
    }

    /**
     * Get sysPassword
     */
    public String getPassword() {
        return m_sysPassword;
    }

    /**
     * Set useDBPassword
     */
    public void setUseDBPassword(boolean useDBPassword) {
        m_useDBPassword = useDBPassword;
    }

    /**
     * Is use DB password detected
     */
    public boolean useDBPassword() {
        return m_useDBPassword;
    }   

    /**
     * Get SQLEngine
     */
    public SQLEngine getSQLEngine() throws IOException {
        if (m_sqlEngine == null)
            createSQLEngine();
        return m_sqlEngine;
    }  

    /**
     * Get pFileDest
     */
    public String getpFileDest() throws VariableFormatException, VariableNotFoundException {
        return m_host.getCommonAttributes().replaceVariables(ASMParameters.PFILE_DEST);
    }  

    /**
     * Get bDumpDest
     */
    public String getbDumpDest() throws VariableFormatException, VariableNotFoundException {
        String bdumpDest = null;
        DBParameter param = m_ASMParamAttributes.getDBParameter("background_dump_dest");
        if ( null != param && param.isInclude() && !param.isCommented()){
            bdumpDest =
                m_host.getCommonAttributes().replaceVariables(param.getStringValue());
        }
        return bdumpDest;
    }  

    /**
     * Get cDumpDest
     */
    public String getcDumpDest() throws VariableFormatException, VariableNotFoundException {
        String cdumpDest = null;
        DBParameter param = m_ASMParamAttributes.getDBParameter("core_dump_dest");
        if ( null != param && param.isInclude() && !param.isCommented()){
            cdumpDest =
                m_host.getCommonAttributes().replaceVariables(param.getStringValue());
        }
        return cdumpDest;
    }  

    /**
     * Get userDumpDest
     */
    public String getuDumpDest() throws VariableFormatException, VariableNotFoundException {
        String udumpDest = null;
        DBParameter param = m_ASMParamAttributes.getDBParameter("user_dump_dest");
        if ( null != param && param.isInclude() && !param.isCommented()){
            udumpDest = 
                m_host.getCommonAttributes().replaceVariables(param.getStringValue());
        }
        return udumpDest;
    } 

    protected String getHADumpFolder() {
        // The path uses the fixed "+ASM" name, not m_osmSID. Example: ORACLE_BASE /u01/app with
        // "/" gives /u01/app/admin/+ASM/hdump.
        return
            (new StringBuffer().append(m_host.getCommonAttributes().getOracleBase()))
                .append(CommonAttributes.FILE_SEPARATOR).append("admin")
                .append(CommonAttributes.FILE_SEPARATOR)
                .append(ASM_SID)
                .append(CommonAttributes.FILE_SEPARATOR).append("hdump").toString();        
    } 
    
    protected void setUpForCreation() throws VariableNotFoundException, VariableFormatException {
        // Create relevant folders
        Trace.out("**** Setting up ASM for creation ****");
        
        // Create the pfile destination
        File dir = new File(getpFileDest());
        // Directories are created only when missing, and mkdirs results are not checked. The dump
        // destinations are skipped when their parameter is excluded or commented.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        
        // Create background dump dest
        String dest = getbDumpDest();
        if (null != dest) {
            dir = new File(dest);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }   
        }
        
        // Create core_dump_dest 
        dest = getcDumpDest();
        if (null != dest) {
            dir = new File(dest);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }   
        }               
        
        // Create user dump destination
        dest = getuDumpDest();
        if (null != dest) {
            dir = new File(dest);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }   
        }       
        
	// In the case of RAC, create $ORACLE_BASE/admin/+ASM/hdump
        if (m_host.getCommonAttributes().isOPS()) {
            dest = getHADumpFolder();
            dir = new File(dest);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }   
        }
    }   
 
    /** 
     * Determine if a diskgroup is already mounted
     * @return true if already mouonted
     *         false if otherwise
     */
    public boolean isDiskGroupMounted(String dgName)
    {
        DiskGroup currentDG = (DiskGroup)m_diskGroupMap.get(dgName);
        if(currentDG!=null)
        {
            Trace.out("Current diskgroup state = "+currentDG.getState());
            // This uses the state cached by loadDiskGroups, not a live query, and compares
            // case-sensitively. An unknown name returns false.
            return (currentDG.getState().equals("MOUNTED"));
        }
        return false;
    }

     
    /**
     * Mounts the ASM disk group
     * @param dgName the disk group name
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     */
    public void mountDiskGroup(String dgName) 
                                         throws SQLFatalErrorException, 
                                                InterruptedException
    {
        String[] bindings = new String[1];
        bindings[0] = dgName;
        Trace.out("Mounting DiskGroup: "+dgName);
        // An unknown or unloaded name therefore always sends the MOUNT statement.
        if(!isDiskGroupMounted(dgName))
        {
            m_sqlEngine.executeSql(SQLEngine.doSQLSubstitution("alter diskgroup %s MOUNT ", bindings));
        }
    } 

    /**
     * For RAC
     * Mount all the ASM disk groups
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     */
    public void mountAllDiskGroups() 
                                throws SQLFatalErrorException,
                                       InterruptedException
    {
        Trace.out("Mounting All DiskGroups in one go");
        m_sqlEngine.executeSql("alter diskgroup ALL MOUNT");
    }
    
    /**
     * Mount all loaded Diskgroups that are not yet mounted, one by one.
     */
    public void iterateAndMountAllDiskGroups() 
                                          throws SQLFatalErrorException,
                                                 InterruptedException
    {
        Trace.out("Mounting All DiskGroups one by one");
        for(int i=0; i<m_diskGroupList.size(); i++)
        {
            DiskGroup dg = (DiskGroup)m_diskGroupList.elementAt(i);
            String name = dg.getDiskGroupName();
             // The state comparison here ignores case, unlike isDiskGroupMounted.
             if (!dg.getState().equalsIgnoreCase("MOUNTED"))
                 mountDiskGroup(name);
        }
    }
    
    

    /**
     * Get list of clients connected to this ASM instance
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     * @throws IOException thrown if IO error occurs
     */
    public String[] getASMClients() 
                              throws SQLFatalErrorException,
                                     InterruptedException, 
                                     IOException 
    {
        // The local instance is excluded, so only clients connected through other instances are
        // listed.
        String[] result = m_sqlEngine.executeQuery("select unique(DB_NAME) from gv$asm_client where status='CONNECTED' and INSTANCE_NAME not in (select INSTANCE_NAME  from v$instance);");
        if (result != null && result.length > 0) {
            return result;
        }
        // This returns null rather than an empty array when there are no clients.
        return null;
    } 
    
    /**
     * Retrieve db_unique_name
     * @throws SQLFatalErrorException Thrown if a SQL error occured during 
     * processing     
     * @throws InterruptedException thrown if operation is interrupted
     * @throws IOException thrown if IO error occurs
     */
    public String retrieveDBUniqueName() throws SQLFatalErrorException, InterruptedException, IOException {

        String[] result = m_sqlEngine.executeQuery("select value from v$parameter where name='db_unique_name'");
        // With no rows, the previously retrieved value is kept and returned.
        if (result != null && result.length > 0) {
            // in any case there should be one or more rows
            m_dbUniqueName = result[0];
        }
        Trace.out("ASM db_unique_name = "+m_dbUniqueName);
        return m_dbUniqueName;        
    }
    
    /**
     * Get the db_unique_name for ASM
     */
    public String getDBUniqueName() {
        return m_dbUniqueName;
    }

    /**
     * Get SPFILE parameter
     */
    public String getSPFile() {
        return m_ASMParamAttributes.getSPFile();
    }  
    
    
    /*
     * Set version
     */
    public void setVersion(String vers)
    {
        m_version = vers;
    }
    
    public void registerWithCentralAgent(String centralHome)
        throws EMConfigException
    {
        EMConfiguration emConfig = new EMConfiguration(m_host);
        emConfig.doASMCentralOnly(centralHome);
   }       
    /*
     * get src oracle home
     */
    public String getASMSourceOracleHome()
    {
        return m_srcOracleHome;
    }

    /*
     *get port
     */
    public String getASMPort()
    {
        String port=null;
        DBParameter param = m_ASMParamAttributes.getDBParameter("local_listener");
        if(param!=null && param.isInclude()){
            String local_listener = param.getStringValue();
            Trace.out("local_listener :="+local_listener);
            if(!local_listener.equals("")){
                try {
                    port = m_networkUtils.getPortFromLocalListenerParam(local_listener);
                } catch (NetAPIException e) {
                    Trace.out(e);
                    m_host.getMessageHandler().showMessage(e.getMessage());
                } catch (ServiceAliasException e) {
                    Trace.out(e);
                    m_host.getMessageHandler().showMessage(e.getMessage());
                }
            }
        }
        Trace.out("port="+port);
        // The standard listener port 1521 is used when local_listener is absent or empty, or when
        // no port could be parsed from it.
        if(port==null)
        {
            port=NetworkUtils.DEFAULT_PORT;
        }
        return port;
    }

    /*
     *get ASM Host
     */
    public String getASMHost()
    {
        return m_networkUtils.getHostName(); 
    }

    public boolean handleListeners(){ 
        return true;
    }
    
    public void dropFileOnDiskGroup(String dgName, String file)
                             throws SQLFatalErrorException,
                                    InterruptedException{
        String[] bindings = new String[2];
        bindings[0] = dgName;
        bindings[1] = file;
        // Example: dgName DATA and file "+DATA/x" give "alter diskgroup DATA drop file '+DATA/x'".
        m_sqlEngine.executeSql(SQLEngine.doSQLSubstitution("alter diskgroup %s drop file '%s'", bindings));
    }

    // Called by the controller to destroy the reference to ASMInstance
    public static void destroy() {
        // Only the singleton reference is cleared. The next getInstance builds and initializes a
        // new object, while the static engine stays open until cleanup() is called.
        m_instance = null;
    }

    public String getInitFile() throws IOException {
        String initFile=null;
        // On RAC, the IFile of the first ASM instance on the local node is used. Any failure
        // becomes an IOException.
        if ( m_host.getCommonAttributes().isOPS() ) {
            // Locate the IFile of the ASM instance on the local node
            Version version = new Version();
            InstanceEntryManipulator instanceEntryObj = null;
            try {
                String localNode=m_host.getCommonAttributes().getOPSAttributes().getLocalNodeName();
                String[] instances = ASM.getInstances(localNode,version);
                if ( instances.length > 0) {
                    String oracleHome = 
                            ASM.getOracleHome(instances[0],localNode,version);
                    instanceEntryObj =
                         InstanceEntryManager.getInstanceEntryManipulator(oracleHome);
                    initFile=instanceEntryObj.getIFileName(instances[0]);
                } 
            } catch ( Exception e ) {
                Trace.out("Could not discover pfile for ASM instance");
                Trace.stackTrace(e);
                Trace.out(e.getMessage());
                throw new IOException("Could not discover pfile ASM instance. "
                + "Ensure that ORACLE_BASE is set appropriately.");
            }
        }
        Trace.out("InitFile "+initFile);
        // The SID and home of this object are used on single instance, and on RAC when no local
        // ASM instance was found.
        if(initFile==null){
            InstanceEntryManipulator instanceEntryObj =
                         InstanceEntryManager.getInstanceEntryManipulator(m_oracleHome);
            initFile=instanceEntryObj.getIFileName(m_osmSID);
        }
        Trace.out("InitFile "+initFile);
        // The path is made canonical before the file is parsed.
        initFile=(new File(initFile)).getCanonicalPath();
        Trace.out("Absolute InitFile "+initFile);
        InitParameterFile initParamFileLocal=new InitParameterFile(initFile,false);
        Enumeration ifEnumLocal=initParamFileLocal.getIFiles();
        String ifileLocal = null;
        while(ifEnumLocal.hasMoreElements())
        {
            IFile iFileObj = (IFile)ifEnumLocal.nextElement();
            if(iFileObj.isCommented()==false)
            {
                ifileLocal = iFileObj.getInitFileName();
                break;
            }
        }
        Trace.out("ifile="+(ifileLocal));
        // If the file includes another through an uncommented IFILE entry, the first such target
        // is returned instead. Only one level is followed.
        if(ifileLocal!=null)
        {
           initFile=ifileLocal;
        }

        
        
        
        return initFile;
    } // public String getInitFile()

}
