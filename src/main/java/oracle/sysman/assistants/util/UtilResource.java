/*
 * Loads the utility messages once, on first request, and shares them as a single instance. The
 * synchronized getter stops concurrent first calls from loading the bundle twice.
 */
package oracle.sysman.assistants.util;

import java.util.ResourceBundle;

/**
 * The utility library's messages, read from UtilResource.properties beside this class.
 */
public class UtilResource
{
  private static UtilResource s_instance;
  private ResourceBundle m_messages;

  private UtilResource()
  {
    // FORMAT_PROPERTIES limits the lookup to .properties files, so no class-based bundle is
    // searched for.
    m_messages = ResourceBundle.getBundle(UtilResource.class.getName(),
        ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
  }

  public static synchronized UtilResource getUtilResource()
  {
    if (s_instance == null)
      s_instance = new UtilResource();
    return s_instance;
  }

  public ResourceBundle getMessageResource()
  {
    return m_messages;
  }
}
