/*
 * Checks CommonAttributes.replaceVariables. Braced variables expand, also when a value itself
 * holds a marker, as DATA holds {ORACLE_BASE}. An unclosed brace throws VariableFormatException,
 * and an unset name throws VariableNotFoundException.
 */
package oracle.sysman.assistants.util.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommonAttributesTest
{
  @Test
  public void expandsMarkersAndRefusesBadOnes() throws Exception
  {
    CommonAttributes attrs = new CommonAttributes();
    attrs.setVariable("ORACLE_BASE", "/u01/app");
    attrs.setVariable("DB_NAME", "orcl");
    attrs.setVariable("DATA", "{ORACLE_BASE}/oradata");
    assertEquals("/u01/app/oradata/orcl/init.ora",
                 attrs.replaceVariables("{DATA}/" + CommonAttributes.getVariableWithMarkers("DB_NAME") + "/init.ora"));
    try
    {
      attrs.replaceVariables("{ORACLE_BASE/admin");
      fail("unclosed marker");
    }
    catch (VariableFormatException e)
    {
    }
    try
    {
      attrs.replaceVariables("{ORACLE_HOME}/dbs");
      fail("unknown variable");
    }
    catch (VariableNotFoundException e)
    {
    }
  }
}
