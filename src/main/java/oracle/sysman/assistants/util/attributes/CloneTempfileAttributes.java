/*
 * Holds one tempfile's description as public strings that only the constructor sets; the name goes
 * to the superclass constructor and the other four values are stored as given.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * A tempfile of the source database, with its tablespace, file id, size in MB and the
 * tablespace's contents.
 */
public class CloneTempfileAttributes extends CloneControlfileAttributes
{
  public String m_tblSpace;
  public String m_ID;
  public String m_size;
  public String m_contents;

  public CloneTempfileAttributes(String name, String tblSpace, String ID, String size, String contents)
  {
    super(name);
    m_tblSpace = tblSpace;
    m_ID = ID;
    m_size = size;
    m_contents = contents;
  }
}
