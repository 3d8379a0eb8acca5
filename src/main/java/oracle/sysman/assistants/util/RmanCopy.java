/*
 * Drives a database clone by writing PL/SQL scripts that call dbms_backup_restore to copy control
 * files, copy datafiles, switch datafiles to their copies, or delete database files, and then
 * running each script through a SQLEngine. Each public entry point writes its script into the
 * context's logging folder, and executeRmanScript then runs it on an engine that getSQLEngine has
 * placed in the requested instance state, restarting the instance if needed. The switch and delete
 * script writers query the mounted instance while they write, so they call getSQLEngine themselves
 * before the script is run. After a switch, updateDatafileInfo copies the datafile names that
 * v$datafile now reports back into the clone file attributes.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.attributes.CloneControlfileAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatabaseFileAttributes;
import oracle.sysman.assistants.util.attributes.CloneDatafileAttributes;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;

/**
 * Static helper with a private constructor; every step takes the StepContext that supplies paths,
 * attributes and the SQL interface.
 */
public final class RmanCopy  {
	
	// SQL script file name
	private static final String LOG_FILE_NAME = "RmanCopy.log";
	/**
	 * Script names are resolved under the logging folder, and a new FileOutputStream without
	 * append truncates any earlier script of the same name on each run.
	 */
	private static final String RMAN_COPY_CONTROLFILE_SQL = "rmanCopyControlFile.sql";
	private static final String RMAN_COPY_DATAFILE_SQL = "rmanCopyDatafile.sql";
	private static final String RMAN_SWITCH_DATAFILE_SQL = "rmanSwitchDatafile.sql";
  private static final String RMAN_DELETE_DATABASE_FILES_SQL = "rmanDeleteDatabaseFiles.sql";
	/**
	 * Marker literal selected from dual; the instance counts as running only if the query returns
	 * this exact text.
	 */
	private static final String DB_RUNNING = "database_running";
	
	private RmanCopy() {}

	/**
	 * Copy the control files of the source database to the target database location.
	 * 
	 * @param context
	 * @throws StepExecutionException
	 * @throws InterruptedException
	 */
	public static void copyControlfile(StepContext context) throws StepExecutionException, InterruptedException {
		Trace.out("Copying control file");
		// The path joins the logging folder, the separator and the script name, so "/logs" gives
		// "/logs/rmanCopyControlFile.sql".
		String script = context.getLoggingFolder() 
		  			+ CommonAttributes.FILE_SEPARATOR 
		  			+ RMAN_COPY_CONTROLFILE_SQL;

		try {
			generateScriptCopyControlFiles(script, context);
			// NOMOUNT is the requested state here; getSQLEngine restarts the instance into it when
			// its current status does not match.
			executeRmanScript(context, "NOMOUNT", script);
		}
		catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
			// Write failures are printed to the console and stderr, then rethrown as a
			// StepExecutionException that carries only the message.
			throw new StepExecutionException(e.getMessage());
		}
		Trace.out("Done copying control file");
	}	

	/**
	 * Copy all the datafiles of the source database to the target database location.
	 * 
	 * @param context
	 * @throws StepExecutionException
	 * @throws InterruptedException
	 */
	public static void copyDatafiles(StepContext context) throws StepExecutionException, InterruptedException {
		Trace.out("Copying datafiles");
		String script = context.getLoggingFolder() 
		  			+ CommonAttributes.FILE_SEPARATOR 
		  			+ RMAN_COPY_DATAFILE_SQL;

		try {
			generateScriptCopyDatafiles(script, context);
			// The copy runs with the instance in MOUNT state.
			executeRmanScript(context, "MOUNT", script);
			// The switch must come before updateDatafileInfo, because that method reads the names
			// v$datafile reports after the switch; skipping the switch leaves the attribute names
			// untouched.
			if(context.getCloneDatabaseAttributes().switchToCopyAfterRMANCopy()) {
			  switchDatafiles(context);
			  updateDatafileInfo(context);
			}
			
		}
		catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
			throw new StepExecutionException(e.getMessage());
		}
		Trace.out("Done copying datafiles");
	}

	/**
	 * Switch the datafiles in the controlfile to the datafile copies recorded 
	 * in the controlfile.
	 * 
	 * @param context
	 * @throws StepExecutionException
	 * @throws InterruptedException
	 */
	private static void switchDatafiles(StepContext context) throws StepExecutionException, InterruptedException {
		Trace.out("Switching datafiles");
		String script = context.getLoggingFolder() 
		  			+ CommonAttributes.FILE_SEPARATOR 
		  			+ RMAN_SWITCH_DATAFILE_SQL;

		try {
			// The generator opens its own MOUNT engine to read v$datafile_copy, and the script
			// then runs in MOUNT, so a mounted instance passes through both calls without a
			// restart.
			generateScriptSwitchDatafiles(script, context);
			executeRmanScript(context, "MOUNT", script);
		}
		catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
			throw new StepExecutionException(e.getMessage());
		}
		Trace.out("Done switching datafiles");		
	}
	
	/**
	 * Delete the datafiles, control files, temp files and log files
	 * @param context
	 * @throws StepExecutionException
	 * @throws InterruptedException
	 */
	public static void deleteDatabaseFiles(StepContext context) throws StepExecutionException, InterruptedException {
		Trace.out("Deleting database files");
		String script = context.getLoggingFolder() 
		  			+ CommonAttributes.FILE_SEPARATOR 
		  			+ RMAN_DELETE_DATABASE_FILES_SQL;

		try {
			generateScriptToDeleteDatabaseFiles(script, context);
			// The generator first mounts the instance to read the file lists, so here the status
			// is MOUNTED and the requested mode is NOMOUNT; since the status is not OPEN,
			// getSQLEngine runs shutdown abort and then starts the instance in NOMOUNT before the
			// script is run.
			executeRmanScript(context, "NOMOUNT", script);
		}
		catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
			throw new StepExecutionException(e.getMessage());
		}
		Trace.out("Done deleting database files");
	}

    /**
     * Gets an engine in execMode, runs the whole script file and turns a fatal SQL error into a
     * StepExecutionException carrying its message.
     */
    private static void executeRmanScript(StepContext context, String execMode, String script) throws StepExecutionException, InterruptedException {
        Trace.out("Executing RMAN script");
        SQLEngine engine = getSQLEngine(context, execMode);
    
	  	try {
			engine.executeScript(script);
		} 
		catch (SQLFatalErrorException e) {
			throw new StepExecutionException(e.getMessage());
		}
	  	Trace.out("Done executing RMAN script");
    }
    
	/**
	 * Returns a SYSDBA engine in the state named by execMode (NOMOUNT, MOUNT or OPEN), leaving an
	 * already matching instance as it is and otherwise shutting it down and starting it again.
	 */
	private static SQLEngine getSQLEngine(StepContext context, String execMode) throws StepExecutionException, InterruptedException {
		SQLEngine engine = null;
		try {
            CommonAttributes comnAttr = context.getCommonAttributes();
            InitParamAttributes initAttr = context.getInitParamAttributes();
			engine = context.getStepSQLInterface();

            // Make sure the SID service is running, then connect as SYSDBA
            OsUtils osUtil = OsUtilsBase.getOsUtils();
            // The SID service is started first if needed, so the SYSDBA connect has a service to
            // reach.
            if(!osUtil.isSidServiceStarted(comnAttr.getSID())) {
                osUtil.startSidService(comnAttr.getSID());
            }
            engine.connect(CommonAttributes.SYSDBA_USER_NAME,
                           comnAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME),
                           "SYSDBA");
            
			engine.setEchoOn();
			engine.spoolOff();
	        engine.setSQLErrorHandler(null);
	        
	        boolean bDBRunning = false;
	        try {
                // Probe query; if it throws, the empty catch leaves bDBRunning false, and the code
                // goes straight to startup with no shutdown.
                String[] value = engine.executeQuery("select  \'" + DB_RUNNING + "\' from dual;");

                // An empty result is also treated as not running.
                if(value.length > 0) {
                    if(value[0].equals(DB_RUNNING))
                        bDBRunning = true;
                }
			} catch (SQLFatalErrorException e) {
			}
			
			// Spool all the output to a log file
			String spoolfile = context.getLoggingFolder() 
			  			+ CommonAttributes.FILE_SEPARATOR 
			  			+ LOG_FILE_NAME;
			// Later output from this engine is spooled to RmanCopy.log in the logging folder; the
			// probe runs before this, so its output is not logged there.
			engine.setSpool(spoolfile);

            if(bDBRunning) {
            	// Check database mode
                String mode[] = engine.executeQuery("select status from v$instance");
                // If v$instance returns no rows, no shutdown is issued and control falls through
                // to startup.
                if(mode.length > 0) {
                    // Status and requested mode must pair as STARTED with NOMOUNT, MOUNTED with
                    // MOUNT, or OPEN with OPEN; for example MOUNTED with MOUNT returns at once,
                    // and the pfile clause below is not applied.
                    if((mode[0].equalsIgnoreCase("STARTED") && execMode.equalsIgnoreCase("NOMOUNT")) ||
                       (mode[0].equalsIgnoreCase("MOUNTED") && execMode.equalsIgnoreCase("MOUNT")) ||
                       (mode[0].equalsIgnoreCase("OPEN") && execMode.equalsIgnoreCase("OPEN")))
                    {
                            Trace.out("Database is already in " + execMode + " mode.  Return the engine...");
                            return engine;
                    }
                    else {
                	// Shut down the database, if not in the requested mode
                	if(mode[0].equalsIgnoreCase("OPEN")) {
                		Trace.out("Database Open, Shutdown and Starup in " + execMode + " mode...");
                    	engine.shutdown("immediate");
                	}
                	else {
                		Trace.out("Database is not Open, Shutdown and Starup in " + execMode + " mode...");
                    	engine.shutdown("abort");
                	}
                } }
            }

            // Get init parameter
            // startup the database in execMode
            if(!initAttr.useSPFile()) {
                // Without an spfile the init file path, after variable replacement, goes into the
                // startup clause, so "MOUNT" with an init file of /u01/init.ora becomes "MOUNT
                // pfile='/u01/init.ora'".
                execMode = execMode + " pfile=\'" + comnAttr.replaceVariables(initAttr.getInitFile()) +"\'"; 
            }
            Trace.out("Startup with: " + execMode);
            engine.startup(execMode);
		}  catch (SQLFatalErrorException e) {
			// Each checked failure from connect, shutdown, startup or variable replacement is
			// rethrown as a StepExecutionException with the same message.
			throw new StepExecutionException(e.getMessage());
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
			throw new StepExecutionException(e.getMessage());			
		} catch (VariableNotFoundException e) {
			throw new StepExecutionException(e.getMessage());
		} catch (VariableFormatException e ) {
			throw new StepExecutionException(e.getMessage());
		}
		return engine;
	}


/**
 * Writes one anonymous block that copies each control file from its old name to its new name,
 * between two timestamp queries, ending with "/" to run the block and exit to leave the session.
 */
private static void generateScriptCopyControlFiles(String scriptFileName, StepContext context) 
  		throws IOException, InterruptedException {

	CloneDatabaseFileAttributes cloneAttr = context.getCloneDatabaseFileAttributes();
	File fileObj = new File(scriptFileName);
	FileOutputStream fout = new FileOutputStream(fileObj);
	// The PrintWriter is created with autoflush on, so each println is flushed to the file as it
	// is written.
	PrintWriter pwrite = new PrintWriter(fout, true);
	try {
	pwrite.println("set echo off;");
	pwrite.println("set serveroutput on;");
	pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
	pwrite.println("variable fullname varchar2(512);");
	pwrite.println("variable recid number;");
	pwrite.println("variable stamp number;");
	pwrite.println("begin ");
	pwrite.println("  dbms_output.put_line(\' \');");
	pwrite.println("  dbms_output.put_line(\' Copying control files... \');");
	// Every element must be a CloneControlfileAttributes or the casts below fail; an empty vector
	// still yields a valid block containing only the output lines.
	Vector cfs = cloneAttr.m_controlfiles;

	for(int i = 0; i < cfs.size(); i++) {
		String oldName = ((CloneControlfileAttributes)cfs.elementAt(i)).getName();
		String newName = ((CloneControlfileAttributes)cfs.elementAt(i)).getNewName();
		Trace.out("Old name of the controlfile is " + oldName);
   		Trace.out("New name of the controlfile is " + newName);		   			    					
		// Both names are escaped, and the recid, stamp and fullname bind variables declared above
		// take the call's output values.
		pwrite.println("  dbms_backup_restore.COPYCONTROLFILE('" + escapeLiteral(oldName) + 
						"', '" + escapeLiteral(newName) + "', :recid, :stamp, :fullname);");
		pwrite.println("  dbms_output.put_line(\' Controlfile copy done.\');");		
    	// Delete the original control file if requested
    	if(context.getCloneDatabaseAttributes().deleteOriginalCopyAfterRMANCopy()) {
			pwrite.println("  dbms_output.put_line(\' Deleting the original copy ... \');");		
    		pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(oldName) + "');");    	
    	}
	} 
	pwrite.println("end;");
	pwrite.println("/");
	pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
	pwrite.println("exit;");	
  }
	finally {  
    	// The finally block flushes and closes the writer, which also closes the underlying
    	// stream, even when writing fails partway.
    	if (pwrite != null)
    	{
    		pwrite.flush();
    		pwrite.close();
    	}
  }
}

	private static void generateScriptCopyDatafiles(String scriptFileName, StepContext context) 
			throws IOException, InterruptedException, StepExecutionException {

	  CloneDatabaseAttributes cloneDbAttr = context.getCloneDatabaseAttributes();
	  CloneDatabaseFileAttributes cloneDbFileAttr = context.getCloneDatabaseFileAttributes();
	  File fileObj = new File(scriptFileName);
	  FileOutputStream fout = new FileOutputStream(fileObj);
	  PrintWriter pwrite = new PrintWriter(fout, true);	

	try {
    pwrite.println("set echo off;");
    // enable server output
    pwrite.println("set serveroutput on;");
    
    pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");

    // When requested, the datafile copy section reset is written before any copy call, outside the
    // anonymous block.
    if(context.getCloneDatabaseAttributes().resetCtlFileSectionBeforeCopyingDatafiles()) {
        pwrite.println("execute sys.dbms_backup_restore.resetCfileSection(dbms_backup_restore.RTYP_DFILE_COPY);");
    }

    pwrite.println("variable fullname varchar2(512);");
    pwrite.println("variable recid number;");
    pwrite.println("variable stamp number;");
    
    // Declare the temporary variables for using OMF
    if(cloneDbAttr.getUseOMF()) {
      pwrite.println("declare");
      pwrite.println("  oracle_version number;");
      pwrite.println("  tbsName varchar2(30);");
      pwrite.println("  omfname varchar2(512) := NULL;");
    }
    pwrite.println("begin ");
    pwrite.println("  dbms_output.put_line(\' \');");
    pwrite.println("  dbms_output.put_line(\' Copying datafiles... \');");
    Vector dfs = cloneDbFileAttr.m_datafiles;

    for(int i = 0; i < dfs.size(); i++) {
    	// The ID is written unquoted, so it must be a plain numeric file number for the generated
    	// SQL to parse.
    	String id = ((CloneDatafileAttributes)dfs.elementAt(i)).m_ID;
   		Trace.out("The datafile ID is " + id);
   		
   		// Obtain the omf name dbms_backup_restore.getOMFFileName
   		if(cloneDbAttr.getUseOMF()) {
   	   		// For OMF the tablespace of file number id is looked up through V$DATAFILE and
   	   		// V$TABLESPACE, and getOMFFileName fills omfname for that tablespace.
   	   		pwrite.println("  SELECT ts.name INTO tbsName FROM V$DATAFILE df, V$TABLESPACE ts " +
   	   			"WHERE df.file# = " + id + " and df.ts# = ts.ts#;");
   	   		pwrite.println("  dbms_backup_restore.getOMFFileName(tbsName, omfname);");    	
    		// If no OMF name is produced, the copy is skipped, but the output line below still
    		// prints whatever :fullname holds at that point.
    		pwrite.println("  IF (omfname is NOT NULL)");
    		pwrite.println("  THEN");
    		pwrite.println("    dbms_backup_restore.COPYDATAFILE(" + id + 
    			", omfname, :fullname, :recid, :stamp);");
    		pwrite.println("  END IF;");
    	} else {
    		String newName = ((CloneDatafileAttributes)dfs.elementAt(i)).getNewName();
    		Trace.out("The datafile new name is " + newName);
    		pwrite.println("  dbms_backup_restore.COPYDATAFILE(" + id + 
    			", '" + escapeLiteral(newName) + "', :fullname, :recid, :stamp);");
    	}
		pwrite.println("  dbms_output.put_line(\' Datafile copied: \' || :fullname);");
    
    	// Delete the original datafile if requested
    	if(context.getCloneDatabaseAttributes().deleteOriginalCopyAfterRMANCopy()) {
        	// The original datafile name is deleted right after its copy, in both the OMF and the
        	// named case.
        	String oldName = ((CloneDatafileAttributes)dfs.elementAt(i)).getName();
			pwrite.println("  dbms_output.put_line(\' Deleting the original copy ... \');");    	
    		pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(oldName) + "');");
    	}
    } 
    pwrite.println("end;");
    pwrite.println("/");
    pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
    pwrite.println("exit;");	
	}
    finally {
    	if (pwrite != null)
    	{
    		pwrite.flush();
    		pwrite.close();
    	}
  }
}

	/**
	 * Builds a block with one switchToCopy call per datafile copy that the control file reports as
	 * status 'A' with a checkpoint_change# above zero.
	 */
	private static void generateScriptSwitchDatafiles(String scriptFileName, StepContext context) 
			throws IOException, InterruptedException, StepExecutionException {

	  File fileObj = new File(scriptFileName);
	  FileOutputStream fout = new FileOutputStream(fileObj);
	  PrintWriter pwrite = new PrintWriter(fout, true);	

	  try {
    pwrite.println("set echo off;");
    // enable server output
    pwrite.println("set serveroutput on;");
    pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
    // The instance must be mounted to read v$datafile_copy, so the engine is requested in MOUNT
    // state while the script is being written.
    SQLEngine engine = getSQLEngine(context, "MOUNT");
    // Obtain datafile recid and stamp
    String recidStamp[][] = engine.getResultFromQuery("SELECT recid, stamp FROM v$datafile_copy WHERE status = 'A' and checkpoint_change# > 0;");
    
   	pwrite.println("begin ");
   	pwrite.println("  dbms_output.put_line(\' Switch to datafile copy\');");
    // call switchToCopy for each datafile copy
    for(int i = 0; i < recidStamp.length; i++) {
    	// Column 0 is recid and column 1 is stamp; both are written unquoted as numeric arguments.
    	// With zero rows the block contains only the output line.
    	String recid = recidStamp[i][0];
    	String stamp = recidStamp[i][1];
   		pwrite.println("  dbms_backup_restore.switchToCopy(" + recid + ", " + stamp + ");");
    } 
    pwrite.println("end;");
    pwrite.println("/");
    pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
    pwrite.println("exit;");	
	  }	catch (SQLFatalErrorException e) {
			throw new StepExecutionException(e.getMessage());		  
	  }
    finally {
    	if (pwrite != null)
    	{
    		pwrite.flush();
    		pwrite.close();
    	}
	  }
	}

	/**
	 * Reads file# and name from v$datafile and stores each name as the new name of the datafile
	 * attributes with that ID, so after a switch the attributes point at the copies.
	 */
	private static void updateDatafileInfo(StepContext context) 
			throws IOException, InterruptedException, StepExecutionException {

	    CloneDatabaseFileAttributes cloneAttr = context.getCloneDatabaseFileAttributes();

	    try {
          SQLEngine engine = getSQLEngine(context, "MOUNT");
          String fileIdName[][] = engine.getResultFromQuery("SELECT file#, name FROM v$datafile;");
          for(int i = 0; i < fileIdName.length; i++) {
              String id = fileIdName[i][0];
              String name = fileIdName[i][1];
              // Set the new name to the actual name after switching to datafile copy. 
              CloneDatafileAttributes cloneDbFile = cloneAttr.getDatafileAttributesById(id);
               // Rows whose file number matches no attribute entry are ignored; for example file#
               // 4 updates only the entry whose ID is "4".
               if(cloneDbFile != null) {
                    cloneDbFile.setNewName(name);
               }
          }
	    } catch (SQLFatalErrorException e) {
			throw new StepExecutionException(e.getMessage());		 
	    }
	}

    /**
     * Writes one block that deletes every datafile, control file, tempfile and redo log member the
     * mounted instance lists, in that order.
     */
    private static void generateScriptToDeleteDatabaseFiles(String scriptFileName, StepContext context) 
            throws IOException, InterruptedException, StepExecutionException {
      File fileObj = new File(scriptFileName);
      FileOutputStream fout = new FileOutputStream(fileObj);
      PrintWriter pwrite = new PrintWriter(fout, true);

      try { 
           // The engine is opened in MOUNT first, because the file lists below come from v$ views
           // queried while the script is written.
           SQLEngine engine = getSQLEngine(context, "MOUNT");

           pwrite.println("set echo off;");
           // enable server output
           pwrite.println("set serveroutput on;");
           
           pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
           pwrite.println("begin ");

           // Each name is taken from the first column of the query result, escaped and written as
           // a deletefile call; an empty list writes only the heading output line.
           String files[] = engine.executeQuery("select name FROM v$datafile;");
           pwrite.println("  dbms_output.put_line(\' Delete datafiles\');");
           for(int i = 0; i < files.length; i++) {
                Trace.out("Datafile to be deleted: " + files[i]);
                pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(files[i]) + "');");
           } 

           files = engine.executeQuery("select name FROM v$controlfile;");     
           pwrite.println("  dbms_output.put_line(\' Delete controlfiles\');");
           for(int i = 0; i < files.length; i++) {
                Trace.out("Controlfile to be deleted: " + files[i]);
                pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(files[i]) + "');");
           } 

           files = engine.executeQuery("select name FROM v$tempfile;");     
           pwrite.println("  dbms_output.put_line(\' Delete tempfiles\');");
           for(int i = 0; i < files.length; i++) {
               Trace.out("Tempfile to be deleted: " + files[i]);
               pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(files[i]) + "');");
           } 

           // Redo logs are listed by member from v$logfile, so each member of each group gets its
           // own delete call.
           files = engine.executeQuery("select member FROM v$logfile;");     
           pwrite.println("  dbms_output.put_line(\' Delete logfiles\');");
           for(int i = 0; i < files.length; i++) {
               Trace.out("Logfile to be deleted: " + files[i]);
               pwrite.println("  dbms_backup_restore.deletefile('" + escapeLiteral(files[i]) + "');");
           } 

           pwrite.println("end;");
           pwrite.println("/");
           pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");
           pwrite.println("exit;");    
           
      } catch (SQLFatalErrorException e) {
		    throw new StepExecutionException(e.getMessage());		 
      }
      finally {
     	  if (pwrite != null)
    	  {
    	     pwrite.flush();
    	     pwrite.close();
    	  }
      }
    }

	// Double single quotes so a file name is a valid PL/SQL string literal
	private static String escapeLiteral(String value) {
		// Doubling each quote turns "it's.dbf" into "it''s.dbf"; a null name passes through and is
		// written into the script as the text null.
		return value == null ? null : value.replace("'", "''");
	}

}
