/*
 * Stand-in for the cluster registry's credentials: the stand-in registry asks for none.
 */
package oracle.ops.mgmt.database;

public class Credentials
{
}
