/*
 * Adds autoextend and block size to the tempfile details of CloneTempfileAttributes for a source
 * datafile.
 */
package oracle.sysman.assistants.util.attributes;

/**
 * A datafile of the source database: what a tempfile has, plus whether it extends itself
 * and its tablespace's block size.
 */
public class CloneDatafileAttributes extends CloneTempfileAttributes
{
  public boolean m_autoextend;
  public String m_blockSize;

  public CloneDatafileAttributes(String name, String tblSpace, String ID, String size,
                                 String contents, boolean autoextend, String blockSize)
  {
    super(name, tblSpace, ID, size, contents);
    m_autoextend = autoextend;
    m_blockSize = blockSize;
  }

  public CloneDatafileAttributes(String name, String ID)
  {
    // Only the name and ID are known, so the tablespace, size, contents and block size are null
    // and autoextend is false.
    this(name, null, ID, null, null, false, null);
  }
}
