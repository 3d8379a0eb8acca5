/*
 * Stand-in for the database session layer's factory: a session on host:port:sid runs its
 * statements through the stand-in instance of that SID.
 */
package oracle.sysman.vdb;

import oracle.sysman.vxx.VxxTargetCredentials;
import standin.Instance;

public class VdbSessionFactory
{
  public VdbSessionFactory(boolean pooled, boolean shared)
  {
  }

  public void setSessionPoolDepth(int depth)
  {
  }

  public void setSessionSharing(boolean sharing)
  {
  }

  public void allowOSAuthentication(boolean allow)
  {
  }

  /**
   * A session on the instance of the SID that the credentials' host:port:sid names; a down
   * instance refuses it.
   */
  public VdbAutoCommitSession getAutoCommitSession(VxxTargetCredentials credentials, String sid)
      throws VdbLostConnectionException, VdbSQLException
  {
    Instance instance = Instance.open(credentials.url.substring(credentials.url.lastIndexOf(':') + 1));
    if (instance.status() == null)
      throw new VdbLostConnectionException("ORA-01034: ORACLE not available");
    return new VdbAutoCommitSession(instance);
  }
}
