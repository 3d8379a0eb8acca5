package oracle.sysman.assistants.util;

import java.io.IOException;

/**
 * The Windows instance entries: the instance's services, made with the home's oradim, and
 * the SID's password file and IFile under the home's database folder.
 */
public class Oradim implements InstanceEntryManipulator
{
  private String m_oracleHome;

  public Oradim(String oracleHome)
  {
    m_oracleHome = oracleHome;
  }

  public void addOSMEntry(String sid, boolean useSPFile, String serviceUser, String servicePassword,
                          boolean isOPS) throws InstanceAccessException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void removeOSMEntry(String sid) throws InstanceAccessException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean isSIDPresent(String sid) throws InstanceAccessException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String getPasswordFile(String sid)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String getIFileName(String sid)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void createIFile(String initFile, String sid) throws IOException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void deleteIFile(String sid) throws IOException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Makes a service depend on others.
   */
  public void createServiceDep(String service, String[] dependencies, String machine) throws InstanceAccessException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
