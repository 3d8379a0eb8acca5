/*
 * Records one redo log group of the source database. Each member's source name has a clone name at
 * the same index, which the two parallel Vectors keep aligned.
 */
package oracle.sysman.assistants.util.attributes;

import java.util.Vector;

/**
 * A redo log group of the source database: its members' source and clone names, its
 * thread and its size with the size's unit (DBParameter's unit codes).
 */
public class CloneRedoLogGr
{
  public String m_group;
  /**
   * Defaults to thread 1 until setThread is called.
   */
  public short m_thread = 1;
  public int m_size;
  public short m_sizeUnit;
  private Vector m_members = new Vector();
  private Vector m_newMembers = new Vector();

  public CloneRedoLogGr(String group)
  {
    m_group = group;
  }

  public void setThread(short thread)
  {
    m_thread = thread;
  }

  public void setSize(int size, short unit)
  {
    m_size = size;
    m_sizeUnit = unit;
  }

  public void addmember(String member)
  {
    m_members.addElement(member);
    // Adding a null new name with each member keeps both Vectors the same length, so every index
    // below countMembers is valid in both.
    m_newMembers.addElement(null);
  }

  public int countMembers()
  {
    return m_members.size();
  }

  /**
   * The whole source name of member j.
   */
  public String memberAt(int j)
  {
    return (String) m_members.elementAt(j);
  }

  /**
   * The base name of member j, without its folder.
   */
  public String memberNameAt(int j)
  {
    return CloneDatabaseFileAttributes.getName(memberAt(j));
  }

  public String newMemberAt(int j)
  {
    // Null until setNewMemberName has been called for j.
    return (String) m_newMembers.elementAt(j);
  }

  public void setNewMemberName(int j, String newName)
  {
    // j must be below countMembers, because setElementAt only replaces an existing slot and can't
    // grow the Vector.
    m_newMembers.setElementAt(newName, j);
  }
}
