/*
 * A checked exception that carries only a message. The Oradim commands throw it when they can't
 * launch or exit non-zero.
 */
package oracle.sysman.assistants.util;

/**
 * Thrown for an instance entry (oratab line, Windows service) that can't be read or changed.
 */
public class InstanceAccessException extends Exception
{
  public InstanceAccessException(String msg)
  {
    super(msg);
  }
}
