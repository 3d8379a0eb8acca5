/*
 * Holds the four choices for copying a clone's datafiles. They are set once in the constructor and
 * only read afterwards.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * How a clone's datafiles are copied: to OMF names or to their new names, with the copy
 * records reset first, switched to after the copy, and the originals deleted.
 */
public class CloneDatabaseAttributes
{
  private boolean m_useOMF;
  private boolean m_resetCtlFileSection;
  private boolean m_switchToCopy;
  private boolean m_deleteOriginalCopy;

  public CloneDatabaseAttributes(boolean useOMF, boolean resetCtlFileSection,
                                 boolean switchToCopy, boolean deleteOriginalCopy)
  {
    m_useOMF = useOMF;
    m_resetCtlFileSection = resetCtlFileSection;
    m_switchToCopy = switchToCopy;
    m_deleteOriginalCopy = deleteOriginalCopy;
  }

  public boolean getUseOMF()
  {
    return m_useOMF;
  }

  public boolean resetCtlFileSectionBeforeCopyingDatafiles()
  {
    return m_resetCtlFileSection;
  }

  public boolean switchToCopyAfterRMANCopy()
  {
    return m_switchToCopy;
  }

  public boolean deleteOriginalCopyAfterRMANCopy()
  {
    return m_deleteOriginalCopy;
  }
}
