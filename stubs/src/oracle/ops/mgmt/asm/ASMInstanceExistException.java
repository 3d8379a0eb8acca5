/*
 * Stand-in for the cluster registry's error for an ASM instance resource that exists already.
 */
package oracle.ops.mgmt.asm;

public class ASMInstanceExistException extends ASMInstanceException
{
  public ASMInstanceExistException(String msg)
  {
    super(msg);
  }
}
