/*
 * Immutable record of one IFILE line that InitParameterFile parses and writes back, holding the
 * included name without its quotes.
 */
package oracle.sysman.assistants.util.initParam;

/**
 * An IFILE entry of a pfile: the file it includes, and whether the entry is commented out.
 */
public class IFile
{
  private String m_initFileName;
  private boolean m_commented;

  public IFile(String initFileName, boolean commented)
  {
    m_initFileName = initFileName;
    m_commented = commented;
  }

  public String getInitFileName()
  {
    return m_initFileName;
  }

  public boolean isCommented()
  {
    return m_commented;
  }
}
