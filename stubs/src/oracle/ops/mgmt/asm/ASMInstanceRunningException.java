/*
 * Stand-in for the cluster registry's error for an ASM instance resource that runs already.
 */
package oracle.ops.mgmt.asm;

public class ASMInstanceRunningException extends ASMInstanceException
{
  public ASMInstanceRunningException(String msg)
  {
    super(msg);
  }
}
