/*
 * Splits a source control file's full name into folder and base name using
 * CloneDatabaseFileAttributes, and holds the name it gets in the clone.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * A control file of the source database: its name split into folder and base name, and
 * the name it gets in the clone.
 */
public class CloneControlfileAttributes
{
  /**
   * m_filepath and m_name are public, so writing them directly also changes what getName returns.
   */
  public String m_filepath;
  public String m_name;
  private String m_newName;

  public CloneControlfileAttributes(String name)
  {
    m_filepath = CloneDatabaseFileAttributes.getPath(name);
    m_name = CloneDatabaseFileAttributes.getName(name);
  }

  /**
   * The whole source name, folder and base name.
   */
  public String getName()
  {
    return m_filepath + m_name;
  }

  /**
   * Null until setNewName is called.
   */
  public String getNewName()
  {
    return m_newName;
  }

  public void setNewName(String newName)
  {
    m_newName = newName;
  }
}
