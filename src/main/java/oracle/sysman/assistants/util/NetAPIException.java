/*
 * A checked exception that carries only a message. The listener.ora and tnsnames.ora code throws
 * it when a file can't be read, parsed or written.
 */
package oracle.sysman.assistants.util;

/**
 * Thrown for a listener or net service configuration that can't be read or changed.
 */
public class NetAPIException extends Exception
{
  public NetAPIException(String msg)
  {
    super(msg);
  }
}
