/*
 * Holds the file layout of a database being cloned (datafiles, control files, tempfiles,
 * transportable datafiles and redo log groups) and works out new locations for those files. The
 * lists are filled by querying a connected instance in setDatabaseFileAttributes, or by
 * addDatafile. New names then come from OFAEnabling, the setControlfileNames methods, or a mapfile
 * that generateMapfile writes and mapDatabaseFileNames reads back. The getters group these lists
 * by tablespace, report target directories and build control_files parameter values. The lists are
 * public Vectors that callers may change directly, and every method here reads them in their
 * current order.
 */
package oracle.sysman.assistants.util.attributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.UtilResource;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepContext;

public class CloneDatabaseFileAttributes
{
    /**
     * Separator placed after each validation message so that several failures show on separate
     * lines.
     */
    static final String EOL = "\n";

    /**
     * Holds CloneDatafileAttributes entries; setDatabaseFileAttributes fills it in file_id order.
     */
    public Vector m_datafiles;
    public Vector m_controlfiles;
    public Vector m_tempfiles;
    /**
     * Holds CloneDatafileAttributes entries too. setDatabaseFileAttributes does not clear or fill
     * it, so its contents come only from callers.
     */
    public Vector m_transportableDatafiles;
    /**
     * Holds CloneRedoLogGr entries, one per distinct log group, each carrying its member file
     * names.
     */
    public Vector m_redoLogGrps;
	
    public short m_maxdatafiles;
    public short m_maxinstances;
    public short m_maxloghistory;
    public short m_maxlogfiles;
    public short m_maxlogmembers;

	/**
	 * Jar names and the downloaded jar paths are kept apart; only the paths in
	 * m_downloadedJarFiles are deleted by removeDownloadedJars.
	 */
	public String m_jarFileName="";
	public Vector m_downloadedJarFiles = null;
    public boolean m_bReplace;
    
    public String m_sourceDB_SID;
    public String m_sysUserName;
    public String m_sysPassword;
    
    /**
     * Bit flags for validate(int, MessageHandler), combined with OR: VALIDATE_ALL is 7, and
     * VALIDATE_ALL_DBA_USER is 5, which leaves out the credential check.
     */
    public static int VALIDATE_SID = 1;
    public static int VALIDATE_USER_NAME_PASSWORD = 2;
    public static int VALIDATE_DATAFILE_LOC = 4;
    public static int VALIDATE_ALL = VALIDATE_SID | VALIDATE_USER_NAME_PASSWORD | VALIDATE_DATAFILE_LOC;
    public static int VALIDATE_ALL_DBA_USER = VALIDATE_SID | VALIDATE_DATAFILE_LOC;
    
    public boolean m_bInstall;

    /**
     * Written into the logging folder by generateMapfile; the returned full path is what
     * loadMapfile and mapDatabaseFileNames expect.
     */
    private static final String MAP_FILE_NAME = "mapfile.txt";

    /**
     * Creates empty file lists, so the getters return empty arrays rather than failing before any
     * list is filled.
     */
    public CloneDatabaseFileAttributes( )
    {
        m_datafiles = new Vector();
        m_controlfiles = new Vector();
        m_tempfiles = new Vector();
        m_redoLogGrps = new Vector();
        m_transportableDatafiles = new Vector();
		m_downloadedJarFiles = new Vector(2);

        // Defaults are 100, 8, 1, 16 and 3. Nothing in this class changes or reads them after
        // construction.
        m_maxdatafiles = 100;
        m_maxinstances = 8;
        m_maxloghistory = 1;
        m_maxlogfiles = 16;
        m_maxlogmembers = 3;
    }
    /**
     * Runs every check that validate(int, MessageHandler) knows about.
     */
    public boolean validate( MessageHandler errorHandler )
    {
        return validate( VALIDATE_ALL, errorHandler );

    }
    /**
     * Each selected check returns a message, or "" when it passes, and an EOL is appended either
     * way. Trimming the combined text means a result made only of newlines counts as success, and
     * the error handler is then not called.
     */
    public boolean validate( int items, MessageHandler errorHandler)
    {
        StringBuffer msg = new StringBuffer();
        if( checkItemIncluded(items, VALIDATE_SID ))
            msg.append(validateSID()).append( EOL );
        if( checkItemIncluded(items, VALIDATE_USER_NAME_PASSWORD ))
            msg.append(validateCredentials( errorHandler )).append( EOL );
    
        if ( msg.toString().trim().length() != 0 )
        {
            errorHandler.showMessage( msg.toString());
            return false;
        }
        
        return true;
    }
    
    /**
     * Tests one flag against a mask: with items 5 (VALIDATE_ALL_DBA_USER) and item 2, 5 & 2 is 0,
     * so the credential check is skipped.
     */
    private boolean checkItemIncluded(int allItems, int item)
    {
        return (allItems & item) > 0;
    }
    
    /**
     * Checks the user name before the password, so only the first empty field is reported.
     * Whitespace-only values count as empty.
     */
    private String validateCredentials( MessageHandler errorHandler )
    {
        ResourceBundle rbundle = UtilResource.getUtilResource().getMessageResource();
        if( m_sysUserName == null  ||  m_sysUserName.trim().equals( "") )
        {
            return rbundle.getString( "USER_NAME_EMPTY" );
         }
            
        if( m_sysPassword == null || m_sysPassword.trim().equals( "" ) )
        {
            return rbundle.getString( "PASSWORD_EMPTY" );
         }
        return "";
    }
    
    /**
     * A null or blank SID always fails. On non-Windows systems any non-blank SID passes. On
     * Windows the SID must be registered with the instance-entry manipulator for the ORACLE_HOME
     * system property.
     */
    private String validateSID()
    {
        ResourceBundle rbundle = UtilResource.getUtilResource().getMessageResource();
        if( m_sourceDB_SID == null  ||  m_sourceDB_SID.trim().equals("")  )
        {
            return rbundle.getString( "SID_EMPTY" );
         }
        
        try
        {
            //Just check SID's existance on Windows, not on Unix.
            if(!OsUtilsBase.isWindows())
            {
                return "";
            }
			InstanceEntryManipulator instanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator(System.getProperty("ORACLE_HOME")) ;
            if( instanceEntryObj.isSIDPresent( m_sourceDB_SID ) == false )
            {
                String[] values = new String[1];
                values[0] = m_sourceDB_SID;
                // Fills the single placeholder of the bundle's message pattern with the SID being
                // checked.
                return MessageFormat.format(rbundle.getString( "SID_DOES_NOT_EXIST" ),  (Object[])values);
             }
        }
        catch( InstanceAccessException ie )
        {
        }
        // Reached when the SID is present, or when an InstanceAccessException was caught; in both
        // cases the SID is accepted.
        return "";
    }

    /**
     * Only asks whether java.net.URL can parse the string. "file:/tmp/a.jar" gives true, while a
     * bare path such as "/tmp/a.jar" has no protocol and gives false.
     */
    public static boolean isURL(String file)
    {
        try
        {
            new URL(file);
            return true;
        }
        catch(MalformedURLException ex)
        {
            return false;
        }
    }

    /**
     * Returns true only when the resource can be read and its server reports a content length. A
     * resource served without one, one that cannot be read, or any exception, gives false.
     */
    public static boolean doesURLResouceExist(String resource)
    {
        try
        {
            URL url = new URL(resource);
            URLConnection conn = url.openConnection();
            // Opening the stream makes an unreachable or unreadable resource throw, and the catch
            // below turns that into false before the length is checked.
            conn.getInputStream().close();
            if(conn.getContentLength() != -1)
            {
				return true;
			}
			else
			{
				return false;
			}
        }
        catch(Exception ex)
        {
            return false;
        }
    }

	/**
	 * Records a local jar path so that removeDownloadedJars can delete it later.
	 */
	public void addDownloadedJar(String jarFile)
	{
		m_downloadedJarFiles.addElement(jarFile);
	}
	/**
	 * Deletes each recorded file that still exists and then forgets every path, so a second call
	 * does nothing. A failed delete is not reported.
	 */
	public void removeDownloadedJars()
	{
		if(m_downloadedJarFiles == null)
		{
			return;
		}
		for(int i = 0; i < m_downloadedJarFiles.size(); i++)
		{
			File file = new File( (String) m_downloadedJarFiles.elementAt( i ));
			if( file.exists() )
			{
				file.delete();
			}
		}
		m_downloadedJarFiles.clear();
	}

    /**
     * Returns distinct tablespace names in first-seen datafile order. Duplicates are detected with
     * case-sensitive equals, so "users" and "USERS" both appear.
     */
    public String[] getTablespaceNames()
    {
        Vector tbsVec = new Vector(m_datafiles.size());
        for (int i=0; i<m_datafiles.size(); i++)
        {
            CloneDatafileAttributes dfAttr = (CloneDatafileAttributes) m_datafiles.elementAt(i);
            if(!tbsVec.contains(dfAttr.m_tblSpace))
            {
                tbsVec.addElement(dfAttr.m_tblSpace);
            }
        }
            
        Trace.out("TBS names=" + tbsVec.toString());
            
        String[] tbsNames = new String[tbsVec.size()];
        tbsVec.copyInto(tbsNames);
        return tbsNames;
    }

    /**
     * Returns a new array in list order, built with copyInto. Replacing array slots does not
     * change the list, but the element objects are the same ones the list holds.
     */
    public CloneDatafileAttributes[] getDatafileAttributes()
    {
        CloneDatafileAttributes[] attrs = new CloneDatafileAttributes[m_datafiles.size()];
        m_datafiles.copyInto(attrs);
        return attrs;
    }	

    public CloneControlfileAttributes[] getControlfileAttributes()
    {
        CloneControlfileAttributes[] attrs = new CloneControlfileAttributes[m_controlfiles.size()];
        m_controlfiles.copyInto(attrs);
        return attrs;
    }	

    public CloneTempfileAttributes[] getTempfileAttributes()
    {
        CloneTempfileAttributes[] attrs = new CloneTempfileAttributes[m_tempfiles.size()];
        m_tempfiles.copyInto(attrs);
        return attrs;
    }	

    public CloneRedoLogGr[] getRedoLogGrAttributes()
    {
        CloneRedoLogGr[] attrs = new CloneRedoLogGr[m_redoLogGrps.size()];
        m_redoLogGrps.copyInto(attrs);
        return attrs;
    }	

    /**
     * Builds an init.ora list from each control file's new name. Files "a.ctl" and "b.ctl" give
     * ("a.ctl" , "b.ctl"), with every name double-quoted and the whole list in parentheses.
     */
    public String getControlFilesValueForInitOra()
    {
        StringBuffer ctlList=new StringBuffer("(\"");
        for(int i=0;i<m_controlfiles.size();i++) 
        {
            String controlFile=((CloneControlfileAttributes)m_controlfiles.elementAt(i)).getNewName();
            ctlList.append(controlFile);
            if(i!=(m_controlfiles.size()-1))
                ctlList.append("\" , \"");
            else
                ctlList.append("\")");
        }    
        String retValue=ctlList.toString();
        Trace.out("control_files clause is: "+retValue);
        return retValue;	
    }
	/**
	 * Same walk as getControlFilesValueForInitOra, but uses single quotes without parentheses:
	 * "a.ctl" and "b.ctl" give 'a.ctl', 'b.ctl'.
	 */
	public String getControlFilesValueForSpfile()
	{
		StringBuffer ctlList=new StringBuffer("\'");
		for(int i=0;i<m_controlfiles.size();i++) 
		{
			String controlFile=((CloneControlfileAttributes)m_controlfiles.elementAt(i)).getNewName();
			ctlList.append(controlFile);
			if(i!=(m_controlfiles.size()-1))
				ctlList.append("\', \'");
			else
				ctlList.append("\'");
		}    
		String retValue=ctlList.toString();
		Trace.out("control_files clause is: "+retValue);
		return retValue;	
	}

    
    /**
     * Matches tablespace names case-insensitively and keeps list order. A null tbsName throws
     * NullPointerException; no match gives an empty array.
     */
    public CloneDatafileAttributes[] getDatafileAttributes(String tbsName)
    {
        Vector dfAttrVec = new Vector(m_datafiles.size());
        for (int i=0; i<m_datafiles.size(); i++)
        {
            CloneDatafileAttributes dfAttr = (CloneDatafileAttributes) m_datafiles.elementAt(i);
            if(tbsName.equalsIgnoreCase(dfAttr.m_tblSpace))
            {
                dfAttrVec.addElement(dfAttr);
            }
        }
            
        CloneDatafileAttributes[] attrs = new CloneDatafileAttributes[dfAttrVec.size()];
        dfAttrVec.copyInto(attrs);
        return attrs;
    }
        
    /**
     * Returns the first datafile whose ID matches ignoring case, or null when none does.
     */
    public CloneDatafileAttributes getDatafileAttributesById(String ID)
    {
        for (int i=0; i<m_datafiles.size(); i++)
        {
            CloneDatafileAttributes dfAttr = (CloneDatafileAttributes) m_datafiles.elementAt(i);
            if(ID.equalsIgnoreCase(dfAttr.m_ID))
            {
                return dfAttr;
            }
        }
        return null;
    }
    /**
     * Replaces every entry whose tablespace and ID equal those of dfAttr exactly (case-sensitive).
     * When nothing matches, dfAttr is not added.
     */
    public void setDatafileAttributes(CloneDatafileAttributes dfAttr)
    {
        for (int i=0; i<m_datafiles.size(); i++)
        {
            CloneDatafileAttributes attr = (CloneDatafileAttributes)m_datafiles.elementAt(i);
            if( attr.m_tblSpace.equals(dfAttr.m_tblSpace) && attr.m_ID.equals(dfAttr.m_ID))
            {
                m_datafiles.setElementAt(dfAttr, i);
            }
        }
    }

    /**
     * Same distinct, first-seen, case-sensitive grouping as getTablespaceNames, applied to
     * tempfiles.
     */
    public String[] getTempTablespaceNames()
    {
        Vector tbsVec = new Vector(m_tempfiles.size());
        for (int i=0; i<m_tempfiles.size(); i++)
        {
            CloneTempfileAttributes tfAttr = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
            if(!tbsVec.contains(tfAttr.m_tblSpace))
            {
                tbsVec.addElement(tfAttr.m_tblSpace);
            }
        }
            
        Trace.out("TBS names=" + tbsVec.toString());
            
        String[] tbsNames = new String[tbsVec.size()];
        tbsVec.copyInto(tbsNames);
        return tbsNames;
    }


    /**
     * Case-insensitive tablespace match over tempfiles, in list order.
     */
    public CloneTempfileAttributes[] getTempfileAttributes(String tbsName)
    {
        Vector tfAttrVec = new Vector(m_tempfiles.size());
        for (int i = 0; i < m_tempfiles.size(); i++)
        {
            CloneTempfileAttributes tfAttr = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
            if(tbsName.equalsIgnoreCase(tfAttr.m_tblSpace))
            {
                tfAttrVec.addElement(tfAttr);
            }
        }
            
            CloneTempfileAttributes[] attrs = new CloneTempfileAttributes[tfAttrVec.size()];
            tfAttrVec.copyInto(attrs);
            return attrs;
        }
        
        /**
         * Replaces each tempfile entry with the same tablespace and ID; a non-matching argument is
         * dropped silently.
         */
        public void setTempfileAttributes(CloneTempfileAttributes tfAttr)
        {
            for (int i=0; i<m_tempfiles.size(); i++)
            {
                CloneTempfileAttributes attr = (CloneTempfileAttributes)m_tempfiles.elementAt(i);
                if( attr.m_tblSpace.equals(tfAttr.m_tblSpace) && attr.m_ID.equals(tfAttr.m_ID))
                {
                    m_tempfiles.setElementAt(tfAttr, i);
                }
            }
        }

        /**
         * Distinct tablespace names of the transportable datafiles, in first-seen order.
         */
        public String[] getTransportableTablespaceNames()
        {
            Vector tbsVec = new Vector(m_transportableDatafiles.size());
            for (int i=0; i<m_transportableDatafiles.size(); i++)
            {
                CloneDatafileAttributes dfAttr = (CloneDatafileAttributes) m_transportableDatafiles.elementAt(i);
                if(!tbsVec.contains(dfAttr.m_tblSpace))
                {
                    tbsVec.addElement(dfAttr.m_tblSpace);
                }
            }
            
            Trace.out("TBS names=" + tbsVec.toString());
            
            String[] tbsNames = new String[tbsVec.size()];
            tbsVec.copyInto(tbsNames);
            return tbsNames;
        }
        
        /**
         * Case-insensitive tablespace filter over the transportable datafiles.
         */
        public CloneDatafileAttributes[] getTransportableDatafileAttributes(String tbsName)
        {
            Vector dfAttrVec = new Vector(m_transportableDatafiles.size());
            for (int i=0; i<m_transportableDatafiles.size(); i++)
            {
                CloneDatafileAttributes dfAttr = (CloneDatafileAttributes) m_transportableDatafiles.elementAt(i);
                if(tbsName.equalsIgnoreCase(dfAttr.m_tblSpace))
                {
                    dfAttrVec.addElement(dfAttr);
                }
            }
            
            CloneDatafileAttributes[] attrs = new CloneDatafileAttributes[dfAttrVec.size()];
            dfAttrVec.copyInto(attrs);
            return attrs;
        }
        
        /**
         * Replace-in-place by tablespace and ID, like setDatafileAttributes, on the transportable
         * list.
         */
        public void setTransportableDatafileAttributes(CloneDatafileAttributes dfAttr)
        {
            for (int i=0; i<m_transportableDatafiles.size(); i++)
            {
                CloneDatafileAttributes attr = (CloneDatafileAttributes)m_transportableDatafiles.elementAt(i);
                if( attr.m_tblSpace.equals(dfAttr.m_tblSpace) && attr.m_ID.equals(dfAttr.m_ID))
                {
                    m_transportableDatafiles.setElementAt(dfAttr, i);
                }
            }
        }


        /**
         * Looks up a file by its exact current name, searching datafiles before tempfiles. The
         * first match wins, and null means neither list has it.
         */
        public String getTablespaceName(String datafile)
        {
            for (int i=0; i<m_datafiles.size(); i++)
            {
                CloneDatafileAttributes attr = (CloneDatafileAttributes)m_datafiles.elementAt(i);
                if( attr.getName().equals(datafile))
                {
                    return attr.m_tblSpace;
                }
            }
            for (int i=0; i<m_tempfiles.size(); i++)
            {
                CloneTempfileAttributes attr = (CloneTempfileAttributes)m_tempfiles.elementAt(i);
                if( attr.getName().equals(datafile))
                {
                    return attr.m_tblSpace;
                }
            }

            return null;

        }
        
        
    /**
     * Points every datafile, tempfile and transportable datafile at filepath. When storageType is
     * 1 the path gets "/" + the DB_NAME marker text + "/" appended; that marker is not resolved
     * here.
     */
    public void updateCloneAttributes(int storageType, String filepath)
    {
        for(int i=0; i<m_datafiles.size(); i++)
        {
            CloneDatafileAttributes datafile = (CloneDatafileAttributes) m_datafiles.elementAt(i);
            datafile.m_filepath = filepath;
            if(storageType == 1)
            {
                datafile.m_filepath += "/" + CommonAttributes.getVariableWithMarkers("DB_NAME") + "/";
            }
            // A blank name is generated from the tablespace and the file's position in the whole
            // list, not its position within the tablespace. A USERS file at index 0 becomes
            // USERS01.dbf, and at index 11 it becomes USERS012.dbf.
            if(datafile.m_name == null || datafile.m_name.trim().length() == 0)
            {
                datafile.m_name = datafile.m_tblSpace + "0" + (i+1) + ".dbf";
            }
        }
        for(int i=0; i<m_tempfiles.size(); i++)
        {
            CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
            tempfile.m_filepath = filepath;
            if(storageType == 1)
            {
                tempfile.m_filepath += "/" + CommonAttributes.getVariableWithMarkers("DB_NAME") + "/";
            }
            if(tempfile.m_name == null || tempfile.m_name.trim().length() == 0)
            {
                tempfile.m_name = tempfile.m_tblSpace + "0" + (i+1) + ".dbf";
            }
        }

        Trace.out( "See for any transportable datafiles" );
        // The transportable list uses its own index, so its generated names restart at 01.
        for( int i = 0; i < m_transportableDatafiles.size(); i++ )
        {
            Trace.out( "***there are some transp datafiles." );
            CloneDatafileAttributes datafile = (CloneDatafileAttributes)m_transportableDatafiles.elementAt( i );
            datafile.m_filepath = filepath;
            if( storageType == 1 )
            {
                datafile.m_filepath += "/" + CommonAttributes.getVariableWithMarkers( "DB_NAME" ) + "/";
            }
            if( datafile.m_name == null || datafile.m_name.trim().length() == 0 )
            {
                datafile.m_name = datafile.m_tblSpace + "0" + ( i + 1 ) + ".dbf";
            }
            Trace.out( "transprotable df:=" + datafile.m_filepath + datafile.m_name );
        }
    }

    /**
     * Files whose block size equals the default keep their name. Otherwise the size in KB is
     * inserted before the extension: "users01.dbf" with bSize 16384 becomes "users01_16k.dbf". The
     * name must contain a dot, because with lastIndexOf at -1 substring throws.
     */
    public static String getCompressedFileName(String filename, int bSize, StepContext context)
    {
        if(bSize == context.getInitParamAttributes().getDefaultBlockSize())
        {
            return filename;
        }
        String compressFileName = filename.substring(0, filename.lastIndexOf("."));
		compressFileName += "_" + bSize/1024 + "k" + filename.substring(filename.lastIndexOf("."));
        return compressFileName;
    }

	/**
	 * A destination starting with "+" is used as is for every file and redo member, with no file
	 * name added. Any other destination gets dbname appended: "/u01/oradata" and "orcl", with a
	 * separator of "/", give "/u01/oradata/orcl/" + the prefixed file name.
	 */
	public void OFAEnabling(String fileDestination, String dbname)
	{
		String newLocation = "";
		boolean useASM = false;

		if ( !fileDestination.startsWith("+") )
		{
			fileDestination += CommonAttributes.FILE_SEPARATOR + dbname + CommonAttributes.FILE_SEPARATOR;
		}
		else
		{
			useASM = true;
			newLocation = fileDestination;
		}

		// The files' m_name values, not their new names, are used as the base, so repeated calls
		// give the same result rather than nesting paths.
		for(int i=0; i<m_datafiles.size(); i++)
		{
			CloneDatafileAttributes datafile = (CloneDatafileAttributes) m_datafiles.elementAt(i);
			if(useASM == false)
			{
			newLocation = fileDestination + addPrefix(datafile.m_name);
			}
			datafile.setNewName(newLocation);
		}

		for(int i=0; i<m_tempfiles.size(); i++)
		{
			CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
			if(useASM == false)
			{
				newLocation = fileDestination + addPrefix(tempfile.m_name);
			}
			tempfile.setNewName(newLocation);
		}
		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile = (CloneControlfileAttributes) m_controlfiles.elementAt(i);
			if(useASM == false)
			{
				newLocation = fileDestination + addPrefix(controlfile.m_name);
			}
			controlfile.setNewName(newLocation);
		}

		for(int i=0; i<m_redoLogGrps.size(); i++)
		{
			CloneRedoLogGr redoLogGrp = (CloneRedoLogGr)m_redoLogGrps.elementAt(i);
			for(int j=0; j<redoLogGrp.countMembers(); j++)
			{
				if(useASM == false)
				{
					newLocation = fileDestination + addPrefix(redoLogGrp.memberNameAt(j));
				}
				redoLogGrp.setNewMemberName(j, newLocation);
			}
		}

	}

   /**
    * Puts every control file directly under fileDestination plus one separator, with no
    * database-name level.
    */
   public void setControlfileNames(String fileDestination)
   {
	   fileDestination += CommonAttributes.FILE_SEPARATOR;

	   for(int i=0; i<m_controlfiles.size(); i++)
	   {
		   CloneControlfileAttributes controlfile =
			   (CloneControlfileAttributes) m_controlfiles.elementAt(i);

		   controlfile.setNewName(fileDestination + addPrefix(controlfile.m_name));
	   }
   }

	/**
	 * Every control file gets destination/dbname/name plus a dot and the current time in
	 * milliseconds. The time is read once, so all files share one suffix, for example
	 * "+DATA/orcl/control01.ctl.<millis>".
	 */
	public void setControlfileNamesASM(String fileDestination, String dbname)
	{
		fileDestination += "/" + dbname + "/";
		String postfix = "." + (new Date()).getTime();

		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile =
				(CloneControlfileAttributes) m_controlfiles.elementAt(i);

			controlfile.setNewName( fileDestination + addPrefix(controlfile.m_name) + postfix);
		}
	}

	/**
	 * Uses each control file's current new name as its base directory, so that name must already
	 * be set, such as to a disk group. Calling it twice nests the path and adds a second suffix.
	 */
	public void setControlfileNamesASM(String dbname)
	{
		String postfix = "." + (new Date()).getTime();

		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile =
				(CloneControlfileAttributes) m_controlfiles.elementAt(i);
			String fileDestination = controlfile.getNewName() + "/" + dbname + "/";

			controlfile.setNewName( fileDestination + addPrefix(controlfile.m_name) + postfix);
		}
	}

	/** This method will be used to extract file path from complete file name*/
	public static String getPath(String file)
	{
		// Keeps the trailing separator: "/u01/orcl/a.dbf" gives "/u01/orcl/". A name with no
		// separator gives "".
		int index = file.lastIndexOf(CommonAttributes.FILE_SEPARATOR);
		if (index != -1)
		{
			return file.substring(0, index + 1);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns the text after the last separator, or the whole string when there is none:
	 * "/u01/orcl/a.dbf" gives "a.dbf".
	 */
	public static String getName(String file)
	{
		int index = file.lastIndexOf(CommonAttributes.FILE_SEPARATOR);
		if (index != -1)
		{
			return file.substring(index + 1);
		}
		else
		{
			return file;
		}
	}

	/** This method will return path for all database files*/
	public Vector getDatabaseFilePath()
	{
		// Directories are listed in order: datafiles, tempfiles, control files, then redo members.
		// Duplicates are kept, so callers that create directories see each one once per file.
		Vector path = new Vector();

		for(int i=0; i<m_datafiles.size(); i++)
		{
			CloneDatafileAttributes datafile = (CloneDatafileAttributes) m_datafiles.elementAt(i);
			path.addElement(getPath(datafile.getNewName()));
		}
		for(int i=0; i<m_tempfiles.size(); i++)
		{
			CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
			path.addElement(getPath(tempfile.getNewName()));
		}
		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile = (CloneControlfileAttributes) m_controlfiles.elementAt(i);
			path.addElement(getPath(controlfile.getNewName()));
		}

		for(int i=0; i<m_redoLogGrps.size(); i++)
		{
			CloneRedoLogGr redoLogGrp = (CloneRedoLogGr)m_redoLogGrps.elementAt(i);
			for(int j=0; j<redoLogGrp.countMembers(); j++)
			{
				path.addElement(getPath(redoLogGrp.newMemberAt(j)));
			}
		}

		return path;
	}

	/**
	 * Only the control files' target directories, one entry per file and duplicates included.
	 */
	public Vector getControlfilePath()
	{
		Vector path = new Vector();
		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile = (CloneControlfileAttributes) m_controlfiles.elementAt(i);
			path.addElement(getPath(controlfile.getNewName()));
		}
		return path;
	}

	/**
	 * Names starting with o1_mf_ get "clone_" in front, so "o1_mf_sys.dbf" becomes
	 * "clone_o1_mf_sys.dbf". Any other name, and null, is returned unchanged.
	 */
	private static String addPrefix(String fileName)
	{
		if(fileName != null && fileName.startsWith("o1_mf_"))
		{
			return "clone_" + fileName;
		}
		else
		{
			return fileName;
		}
	}

	/**
	 * Writes one old=new line per datafile, control file, tempfile and redo member, in that order.
	 * Each new name is ORACLE_BASE/oradata/dbname/ plus the prefixed file name. Any existing
	 * mapfile is overwritten, and its path is returned for mapDatabaseFileNames.
	 */
	public String generateMapfile(StepContext context, String dbname) throws IOException,
			InterruptedException,
			SQLFatalErrorException
	{
		String mapfile = context.getLoggingFolder() +
						CommonAttributes.FILE_SEPARATOR +
						MAP_FILE_NAME;
		File fileObj = new File(mapfile);
		// The stream is opened before the try block, so if opening fails it throws straight out
		// and there is nothing to close.
		FileOutputStream fout = new FileOutputStream(fileObj);
		PrintWriter pwrite = new PrintWriter(fout, true);
		String newName;

		try
		{
			CommonAttributes comnAtr = context.getCommonAttributes();
            String defaultLoc = comnAtr.getOracleBase() +
							CommonAttributes.FILE_SEPARATOR +
							"oradata" +
							CommonAttributes.FILE_SEPARATOR +
							dbname +
							CommonAttributes.FILE_SEPARATOR;

			for(int i=0; i<m_datafiles.size(); i++)
			{
				CloneDatafileAttributes datafile = (CloneDatafileAttributes) m_datafiles.elementAt(i);
				// The key is the file's current name, but the new name is built from the last part
				// of m_name.
				newName = defaultLoc + addPrefix(getName(datafile.m_name));
				// Both sides are escaped so that Properties.load, which treats backslash as an
				// escape and colon as a key/value separator, reads the Windows paths back exactly.
				pwrite.println (
							escapeBackwardSlashesColons(datafile.getName()) +
							"=" +
							escapeBackwardSlashesColons(newName)
					);
			}

			for(int i=0; i<m_controlfiles.size(); i++)
			{
				CloneControlfileAttributes controlfile =
						(CloneControlfileAttributes) m_controlfiles.elementAt(i);
				newName = defaultLoc + addPrefix(getName(controlfile.m_name));
				pwrite.println (
							escapeBackwardSlashesColons(controlfile.getName()) +
							"=" +
							escapeBackwardSlashesColons(newName)
					);
			}

			for(int i=0; i<m_tempfiles.size(); i++)
			{
				CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
				newName = defaultLoc + addPrefix(getName(tempfile.m_name));
				pwrite.println (
							escapeBackwardSlashesColons(tempfile.getName()) +
							"=" +
							escapeBackwardSlashesColons(newName)
					);
			}

			for(int i=0; i<m_redoLogGrps.size(); i++)
			{
				CloneRedoLogGr redoLogGrp = (CloneRedoLogGr)m_redoLogGrps.elementAt(i);
				for(int j=0; j<redoLogGrp.countMembers(); j++)
				{
					newName = defaultLoc + addPrefix(getName(redoLogGrp.memberAt(j)));
					pwrite.println (
								escapeBackwardSlashesColons(redoLogGrp.memberAt(j)) +
								"=" +
								escapeBackwardSlashesColons(newName)
						);
				}
			}
		}
		finally
		{
			// Closing the writer also closes the file stream beneath it.
			if(pwrite != null)
			{
				// close output stream
				pwrite.flush();
				pwrite.close();
			}
		}

		return mapfile;
	}
    
    // load mapfile into a Properties object
    public static Properties loadMapfile(String mapFile) throws FileNotFoundException,
            IOException
    {
        // A null or empty path gives null rather than an empty Properties; mapDatabaseFileNames
        // treats both as "no mapping".
        if (mapFile == null || mapFile.length() == 0)
        {
            return null;
        }

        Properties props = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(mapFile);
            Properties localProps = new Properties();
            localProps.load(fis);

            // copy the entries with trimmed names and values
            Enumeration e = localProps.propertyNames();
            // Keys and values are trimmed, so padding typed around "=" in a hand-edited mapfile
            // does not affect the exact-match lookups in mapDatabaseFileNames.
            props = new Properties();    
            while(e.hasMoreElements()) {
                String propName = (String) e.nextElement();
                Trace.out ("propName=" + propName);
                String propValue = localProps.getProperty(propName);
                Trace.out ("propValue=" + propValue);
                if (propName != null && propValue != null) {
                    props.setProperty(propName.trim(), propValue.trim());
                }
            }
            return props;
        }
        finally {
            if (fis != null) {
                // A failure while closing is ignored, so it cannot replace the loaded result or an
                // earlier exception.
                try { fis.close(); }
                catch (IOException e) {}
            }
        }
    }

	/**
	 * Looks up every file's current name as an exact, case-sensitive key. The method stops and
	 * returns false at the first missing or empty entry, and files already visited keep the new
	 * names they were just given. True means every datafile, tempfile, control file and redo
	 * member was mapped.
	 */
	public boolean mapDatabaseFileNames(String mapFile) throws FileNotFoundException, IOException
	{
		String newName;
        Properties props = loadMapfile(mapFile);
        
        if (props == null || props.isEmpty()) {
            return false;
        }
        
		for(int i=0; i<m_datafiles.size(); i++)
		{
			CloneDatafileAttributes datafile = (CloneDatafileAttributes) m_datafiles.elementAt(i);
			newName = (String) props.get(datafile.getName());
			if( newName == null || newName.equals("") )
			{
				return false;
			}
			datafile.setNewName(newName);
			Trace.out (datafile.getName() + " is mapped to " + newName);
		}

		for(int i=0; i<m_tempfiles.size(); i++)
		{
			CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles.elementAt(i);
			newName = (String) props.get(tempfile.getName());
			if( newName == null || newName.equals("") )
			{
				return false;
			}
			tempfile.setNewName(newName);
			Trace.out (tempfile.getName() + " is mapped to " + newName);
		}
		for(int i=0; i<m_controlfiles.size(); i++)
		{
			CloneControlfileAttributes controlfile =
					(CloneControlfileAttributes) m_controlfiles.elementAt(i);
			newName = (String) props.get(controlfile.getName());
			if( newName == null || newName.equals("") )
			{
				return false;
			}
			controlfile.setNewName(newName);
			Trace.out (controlfile.getName() + " is mapped to " + newName);
		}

		for(int i=0; i<m_redoLogGrps.size(); i++)
		{
			CloneRedoLogGr redoLogGrp = (CloneRedoLogGr)m_redoLogGrps.elementAt(i);
			for(int j=0; j<redoLogGrp.countMembers(); j++)
			{
				newName = (String) props.get(redoLogGrp.memberAt(j));
				if( newName == null || newName.equals("") )
				{
					return false;
				}
				redoLogGrp.setNewMemberName(j, newName);
				Trace.out (redoLogGrp.memberAt(j) + " is mapped to " + newName);
			}
		}
		return true;
	}


	/**
	 * Rebuilds the lists from the connected instance as SYSDBA. Control files, datafiles,
	 * tempfiles and redo groups are cleared first, so nothing from an earlier load remains;
	 * transportable datafiles are left as they are.
	 */
	public void setDatabaseFileAttributes(StepContext context, boolean adjustSizes) throws IOException,
			InterruptedException,
			SQLFatalErrorException
	{
		CommonAttributes comnAtr = context.getCommonAttributes();
		SQLEngine engine = context.getStepSQLInterface();
		engine.connect(CommonAttributes.SYSDBA_USER_NAME,
				comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME),
				"SYSDBA");

		engine.setEchoOn();
		engine.spoolOff();
		// The error handler is set to null before the queries, so what happens on SQL errors is
		// left to SQLEngine.
		engine.setSQLErrorHandler(null);

		m_controlfiles.removeAllElements();
		m_datafiles.removeAllElements();
		m_tempfiles.removeAllElements();
		m_redoLogGrps.removeAllElements();

		String[] controlFiles = engine.executeQuery("select name from v$controlfile;");
		for(int i=0; i<controlFiles.length; i++)
		{
			m_controlfiles.addElement(new CloneControlfileAttributes(controlFiles[i]));  
			Trace.out("Controlfile " + (i+1) + ": " + controlFiles[i]);
		}

		// Each datafile column comes from a separate query ordered by file_id, so index i refers
		// to the same file in every array. The block_size join gives one row per datafile, which
		// keeps that alignment.
		String[] dataFiles = engine.executeQuery("select file_name FROM sys.dba_data_files " +
									"order by file_id;");
		String[] dataFileIds = engine.executeQuery("select file_id FROM sys.dba_data_files " +
									"order by file_id;");
		// Sizes are in megabytes and may have a fractional part, which adjustFileSize cannot parse
		// and therefore leaves unchanged.
		String[] size = engine.executeQuery("select bytes/(1024*1024) " +
										"FROM sys.dba_data_files order by file_id;");
		String[] tablespace = engine.executeQuery("select tablespace_name FROM sys.dba_data_files order by file_id;");
		String[] autoextend = engine.executeQuery("select autoextensible FROM sys.dba_data_files order by file_id;");
		String[] blocksize = engine.executeQuery("select block_size FROM sys.dba_tablespaces, sys.dba_data_files " +
										"where sys.dba_tablespaces.tablespace_name = sys.dba_data_files.tablespace_name " +
										"order by file_id;");

		String[] tablespaceContents=null;
		for(int i=0; i<dataFiles.length; i++)
		{
			
			// A separate query per file reads the tablespace's CONTENTS; only the first row is
			// used.
			tablespaceContents = 
				engine.executeQuery("select CONTENTS from  sys.dba_tablespaces where TABLESPACE_NAME='" +
                                    tablespace[i] + "';");

            boolean b_autoextend = false;
            if(autoextend[i].equalsIgnoreCase("YES"))
                b_autoextend = true;
    
            // With adjustSizes, files of the SYSTEM and SYSAUX tablespaces, and of any UNDO
            // tablespace, are raised to at least 500 MB: "300" becomes "500", while "800" stays
            // "800".
            if( adjustSizes &&
                tablespace[i] != null &&
                tablespaceContents[0] != null &&
                (  tablespace[i].equalsIgnoreCase("SYSTEM") || 
				   tablespace[i].equalsIgnoreCase("SYSAUX") || 
                   tablespaceContents[0].equalsIgnoreCase("UNDO") 
                ) 
            )
            {
                size[i] = adjustFileSize(size[i], 500);
            }
			m_datafiles.addElement(new CloneDatafileAttributes(dataFiles[i], tablespace[i], dataFileIds[i], size[i], tablespaceContents[0], b_autoextend, blocksize[i]));
			Trace.out("Datafile " + (i+1) + " ID: "+  dataFileIds[i] + " name: " + dataFiles[i]);
		}

		String[] tempFiles = engine.executeQuery("select file_name FROM sys.dba_temp_files " + "order by file_id;");
		String[] tempFileIds =	engine.executeQuery("select file_id FROM sys.dba_temp_files " + "order by file_id;");
		String[] tempsize = engine.executeQuery("select bytes/(1024*1024) FROM sys.dba_temp_files order by file_id;");
		String[] tempTblSpaces = engine.executeQuery("select tablespace_name from dba_temp_files order by file_id;");
		for(int j=0; j<tempFiles.length; j++)
		{
			tablespaceContents = 
				engine.executeQuery("select CONTENTS from " +
									"sys.dba_tablespaces where TABLESPACE_NAME='" +
                                    tempTblSpaces[j] + "';");
            // Every tempfile is raised to at least 500 MB when adjustSizes is set, whatever its
            // tablespace.
            if( adjustSizes )
            {
                tempsize[j] = adjustFileSize(tempsize[j], 500);
            }
			m_tempfiles.addElement(new CloneTempfileAttributes(tempFiles[j], tempTblSpaces[j], tempFileIds[j], tempsize[j], tablespaceContents[0]));  
			Trace.out("Tempfile " + (j+1) + " ID: "+  tempFileIds[j] + " name: " + tempFiles[j]);
		}

		// One CloneRedoLogGr is built per distinct group#. The thread is read only when isOPS is
		// true, and members are added in the order v$logfile returns them.
		String[] groupName = engine.executeQuery("select distinct group# from v$logfile order by group#;");
		for(int i=0; i<groupName.length; i++)
		{
			CloneRedoLogGr redoLogGroup = new CloneRedoLogGr(groupName[i]);
			if(comnAtr.isOPS())
			{
				String[] threadNum = engine.executeQuery("select thread# from v$log where group#=\'" + 
														groupName[i] + 
														"\';");
				Trace.out("group#=" + groupName[i] + " belongs to thread#=" + threadNum[0]);
				redoLogGroup.setThread(Short.parseShort(threadNum[0]));
			}
			String[] members = engine.executeQuery("select member from v$logfile where group#=\'" + 
													groupName[i] + "\';");
			for(int j=0; j<members.length; j++)
			{
				redoLogGroup.addmember(members[j]);
				Trace.out("Log group " + groupName[i] + " member: " + members[j]);
			}
		   String[] sizeInBytes = 
				engine.executeQuery("select bytes from v$log where group#=\'" +
												groupName[i] + "\';");
			if(sizeInBytes.length > 0 )
			{
				try
				{
					// Bytes are converted to KB, so 52428800 becomes 51200. A value above
					// Integer.MAX_VALUE throws NumberFormatException and gets the same fallback
					// size of 2 as a group with no v$log row.
					redoLogGroup.setSize(Integer.parseInt(sizeInBytes[0])/1024, (short)2);
				}
				catch(NumberFormatException e)
				{
					redoLogGroup.setSize(2, (short)2);
				}
			}
			else
			{
				redoLogGroup.setSize(2, (short)2);
			}

			m_redoLogGrps.addElement(redoLogGroup);
		}
	}
    
    /**
     * Returns the larger of size and requiredSize as a whole number string. Text that
     * Long.parseLong rejects, such as "12.5", is returned unchanged.
     */
    private String adjustFileSize(String size, long requiredSize)
    {
        String retVal = size;
        try
        {
            long filesize = Long.parseLong(size);
            if(filesize < requiredSize)
            {
                filesize = requiredSize;
            }
            retVal = String.valueOf(filesize);
            Trace.out( "Original size: " + size + " Adjusted size: " + retVal);
        }
        catch(Exception ex)
        {
        }
        return retVal;
    }
    
    /**
     * Only changes the value on Windows; elsewhere the input, even null, is returned as is. On
     * Windows null becomes "", and "C:\app\x.dbf" becomes "C\:\\app\\x.dbf": each colon gets a
     * backslash before it and each backslash is doubled.
     */
    public static String escapeBackwardSlashesColons(String fileNames)
    {
        if ( !OsUtilsBase.isWindows() )
        {
            return fileNames;
        }
        if ( fileNames == null )
        {
            return "";
        }
    
        if (fileNames.indexOf("\\") < 0 && fileNames.indexOf(":") < 0)
        {
            return fileNames;
        }
    
        char[] charArray = fileNames.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i < charArray.length; i++)
        {
            if (charArray[i] == ':')
            {
                buffer.append('\\');
            }
            buffer.append(charArray[i]);
            if (charArray[i] == '\\')
            {
                buffer.append('\\');
            }
        }
        return buffer.toString();
    } 
    
    /**
     * The new name starts out equal to the current name, so the file keeps its location until a
     * mapping or OFAEnabling renames it.
     */
    public void addDatafile(String name, String ID)
    {
        CloneDatafileAttributes datafile  = new CloneDatafileAttributes(name, ID);
        datafile.setNewName(name);
        m_datafiles.addElement(datafile);
    }


}
