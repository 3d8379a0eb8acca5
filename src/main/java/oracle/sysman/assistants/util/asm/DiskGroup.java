/*
 * Holds one ASM disk group as read, with sizes and states kept as strings, as given. The templates
 * list can be replaced after construction. toString returns the name alone.
 */
package oracle.sysman.assistants.util.asm;

import java.util.Vector;

/**
 * An ASM disk group: name, total and usable size in MB, redundancy type, state, and the
 * templates read for it.
 */
public class DiskGroup
{
  private String m_name;
  private String m_size;
  private String m_freeSize;
  private String m_type;
  private String m_state;
  private Vector m_templates = new Vector();

  public DiskGroup(String name, String size, String freeSize, String type, String state)
  {
    m_name = name;
    m_size = size;
    m_freeSize = freeSize;
    m_type = type;
    m_state = state;
  }

  public String getDiskGroupName()
  {
    return m_name;
  }

  public String getSize()
  {
    return m_size;
  }

  public String getFreeSize()
  {
    return m_freeSize;
  }

  public String getType()
  {
    return m_type;
  }

  public String getState()
  {
    return m_state;
  }

  public Vector getTemplates()
  {
    // The same Vector is returned and not a copy, so a caller's changes go straight into this
    // group's templates.
    return m_templates;
  }

  public void setTemplates(Vector templates)
  {
    m_templates = templates;
  }

  public String toString()
  {
    return m_name;
  }
}
