/*
 * Holds the pfile and spfile names given at construction, plus a pfile that is parsed only when
 * loadInitFile is called. getDefaultBlockSize reads db_block_size from that parsed file and falls
 * back to 8192 until a file is loaded or when the parameter is absent or commented out.
 */
package oracle.sysman.assistants.util.attributes;

import java.io.IOException;

import oracle.sysman.assistants.util.initParam.InitParameterFile;

/**
 * The init parameters of a database: its pfile and spfile (the spfile is used when one is
 * named), the pfile once loaded, and the default block size the pfile gives.
 */
public class InitParamAttributes
{
  public static final int DEFAULT_BLOCK_SIZE = 8192;

  protected String m_initFile;
  protected String m_spFile;
  protected InitParameterFile m_initParameterFile;

  public InitParamAttributes(String initFile, String spFile)
  {
    m_initFile = initFile;
    m_spFile = spFile;
  }

  public String getInitFile()
  {
    return m_initFile;
  }

  public String getSPFile()
  {
    return m_spFile;
  }

  public boolean useSPFile()
  {
    return m_spFile != null;
  }

  /**
   * Reads the pfile, which getInitParameterFile then gives.
   */
  public void loadInitFile(String initFile) throws IOException
  {
    // The file is read as it exists (create=false). If the read throws, the assignment never
    // happens, so any earlier loaded file stays in place.
    m_initParameterFile = new InitParameterFile(initFile, false);
  }

  public InitParameterFile getInitParameterFile()
  {
    return m_initParameterFile;
  }

  /**
   * db_block_size of the loaded pfile, else 8192.
   */
  public int getDefaultBlockSize()
  {
    if (m_initParameterFile != null)
    {
      DBParameter param = m_initParameterFile.getParameter("db_block_size");
      // A commented db_block_size line is treated as absent. A value that is not a plain integer
      // makes parseInt throw NumberFormatException.
      if (param != null && !param.isCommented())
        return Integer.parseInt(param.getFullValue());
    }
    return DEFAULT_BLOCK_SIZE;
  }
}
