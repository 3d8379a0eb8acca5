/*
 * Stand-in for the cluster registry's version handle: the registry of this stand-in has one version.
 */
package oracle.ops.mgmt.cluster;

public class Version
{
}
