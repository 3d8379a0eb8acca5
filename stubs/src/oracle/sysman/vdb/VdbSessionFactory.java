/*
 * Stand-in for the database session layer's factory: a session on host:port:sid runs its
 * statements through the stand-in instance of that SID.
 */
package oracle.sysman.vdb;

import oracle.sysman.vxx.VxxTargetCredentials;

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

  public VdbAutoCommitSession getAutoCommitSession(VxxTargetCredentials credentials, String sid)
      throws VdbLostConnectionException, VdbSQLException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
