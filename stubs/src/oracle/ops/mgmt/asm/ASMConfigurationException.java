/*
 * Stand-in for the cluster registry's error when ASM's configuration can't be read.
 */
package oracle.ops.mgmt.asm;

public class ASMConfigurationException extends Exception
{
  public ASMConfigurationException(String msg)
  {
    super(msg);
  }
}
