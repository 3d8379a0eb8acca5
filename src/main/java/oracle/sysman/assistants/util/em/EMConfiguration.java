package oracle.sysman.assistants.util.em;

import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.emcp.exception.EMConfigException;

/**
 * Enterprise manager configuration, through the home's emca.
 */
public class EMConfiguration
{
  private StepContext m_context;

  public EMConfiguration(StepContext context)
  {
    m_context = context;
  }

  /**
   * Registers the ASM instance with the central agent of the given home.
   */
  public void doASMCentralOnly(String centralHome) throws EMConfigException
  {
    throw new UnsupportedOperationException("not yet");
  }

  /**
   * Moves the listener's EM target from one home to another on the nodes.
   */
  public static void migrateListener(String lsnrPrefix, String fromHome, String toHome,
                                     boolean cluster, String[] nodeNames) throws EMConfigException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
