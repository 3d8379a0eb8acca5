/*
 * Stand-in for the cluster registry's error for an ASM instance resource.
 */
package oracle.ops.mgmt.asm;

public class ASMInstanceException extends Exception
{
  public ASMInstanceException(String msg)
  {
    super(msg);
  }
}
