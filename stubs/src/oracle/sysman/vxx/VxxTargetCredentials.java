/*
 * Stand-in for the session layer's target credentials: user, password, host:port:sid and role.
 */
package oracle.sysman.vxx;

public class VxxTargetCredentials
{
  public final String user;
  public final String password;
  public final String url;
  public final String role;

  public VxxTargetCredentials(String user, String password, String url, String role, String locale)
  {
    this.user = user;
    this.password = password;
    this.url = url;
    this.role = role;
  }
}
