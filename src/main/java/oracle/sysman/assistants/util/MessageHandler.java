/*
 * Prints every message to standard output whatever its type. Questions never wait for input; they
 * return the default button, so a step that asks something continues without a user.
 */
package oracle.sysman.assistants.util;

/**
 * Shows a step's messages on standard output. A question is answered with its default.
 */
public class MessageHandler
{
  public void showMessage(String msg)
  {
    showMessage(msg, 0);
  }

  /**
   * @param type the message's kind (0 error, 1 warning)
   */
  public void showMessage(String msg, int type)
  {
    System.out.println(msg);
  }

  /**
   * Asks a question with the given buttons and answers it with the default button.
   */
  public int showMessage(String msg, int type, int buttons, int defaultButton)
  {
    showMessage(msg, type);
    return defaultButton;
  }
}
