/*
 * Holds one disk that ASM reports, with sizes and statuses kept as strings. Every value, including
 * whether it is selected, is fixed at construction, since there are no setters.
 */
package oracle.sysman.assistants.util.asm;

/**
 * A disk ASM sees: path, header status, disk name, failure group, size in MB, and whether
 * it is selected.
 */
public class MemberDisk
{
  private String m_path;
  private String m_headerStatus;
  private String m_name;
  private String m_failGroup;
  private String m_size;
  private boolean m_selected;

  public MemberDisk(String path, String headerStatus, String name, String failGroup,
                    String size, boolean selected)
  {
    m_path = path;
    m_headerStatus = headerStatus;
    m_name = name;
    m_failGroup = failGroup;
    m_size = size;
    m_selected = selected;
  }

  public String getPath()
  {
    return m_path;
  }

  public String getHeaderStatus()
  {
    return m_headerStatus;
  }

  public String getName()
  {
    return m_name;
  }

  public String getFailGroup()
  {
    return m_failGroup;
  }

  public String getSize()
  {
    return m_size;
  }

  public boolean isSelected()
  {
    return m_selected;
  }
}
