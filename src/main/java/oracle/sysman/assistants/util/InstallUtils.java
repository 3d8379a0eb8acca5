/*
 * Provides one static version comparison that delegates to CommonUtils.compareVersion, so both
 * classes share a single ordering rule.
 */
package oracle.sysman.assistants.util;

/**
 * Installation helpers.
 */
public class InstallUtils
{
  /**
   * -1, 0 or 1 as v1 is lower than, equal to or higher than v2, by the rule of
   * CommonUtils.compareVersion.
   */
  public static int compareVersion(String v1, String v2)
  {
    return CommonUtils.compareVersion(v1, v2);
  }
}
