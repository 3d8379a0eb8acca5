/*
 * Defines how an instance's system entry is added, removed and checked, and where its password
 * file and IFile live. The two default methods build on getIFileName alone. createIFile writes an
 * IFile at that path that includes another init file, and deleteIFile removes it. An
 * implementation only has to supply the path to get both.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;

import oracle.sysman.assistants.util.initParam.InitParameterFile;

/**
 * The instance entries of a home: the entry that makes an instance known to the system,
 * and the instance's password file and IFile.
 */
public interface InstanceEntryManipulator
{
  void addOSMEntry(String sid, boolean useSPFile, String serviceUser, String servicePassword,
                   boolean isOPS) throws InstanceAccessException;

  void removeOSMEntry(String sid) throws InstanceAccessException;

  boolean isSIDPresent(String sid) throws InstanceAccessException;

  String getPasswordFile(String sid);

  /**
   * The init file the instance reads at startup.
   */
  String getIFileName(String sid);

  /**
   * Writes the SID's IFile so that it includes the given init file.
   */
  default void createIFile(String initFile, String sid) throws IOException
  {
    InitParameterFile ifile = new InitParameterFile(getIFileName(sid), true);
    ifile.addIFile(initFile);
    // The IFile is written at the path getIFileName gives for this SID.
    ifile.save();
  }

  default void deleteIFile(String sid) throws IOException
  {
    File ifile = new File(getIFileName(sid));
    // A missing IFile is not an error. Only an existing file that can't be deleted throws.
    if (ifile.exists() && !ifile.delete())
      throw new IOException("Cannot delete " + ifile);
  }
}
