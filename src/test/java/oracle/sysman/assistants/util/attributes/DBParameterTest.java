/*
 * Tests DBParameter, which holds a parameter's name and value. The tests cover parsing sizes with
 * K or M suffixes, quoting by parameter name, splitting list values, converting to megabytes by
 * unit, reading booleans, copying and cloning, and the output of main. Each test builds its
 * parameters directly, with no shared state.
 */
package oracle.sysman.assistants.util.attributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import oracle.sysman.assistants.util.initParam.BooleanFormatException;

import org.junit.Test;

public class DBParameterTest
{
  @Test
  public void parsesExpandsQuotesAndSplitsAValue()
  {
    DBParameter param = new DBParameter("sga_target", "", false);
    // 40K is stored as 40 with unit 2, and the full value multiplies out to 40 × 1024 = 40960.
    // Parsing also sets include, although the constructor passed false.
    param.parseNsetValue("40K");
    assertTrue(param.isInclude());
    assertEquals(2, param.getUnit());
    assertEquals("40", param.getStringValue());
    assertEquals("40960", param.getFullQuotedValue());
    // 2m is accepted in lower case: 2 × 1024 × 1024 = 2097152, which is 2 MB.
    param.parseNsetValue("2m");
    assertEquals("2097152", param.getFullValue());
    assertEquals(2, param.getValueInMB());

    DBParameter events = new DBParameter("_trace_events", "10:1:ABC, DEF, 20:2:XY", true);
    // An item that does not begin like 10:1: is joined with a comma to the item before it, so DEF
    // stays with 10:1:ABC.
    assertEquals("'10:1:ABC,DEF','20:2:XY'", events.getSpecialValue());

    DBParameter ctl = new DBParameter("control_files", "(\"ctl1\", 'ctl2')", true);
    // Parentheses and both kinds of quote are stripped from each item.
    assertArrayEquals(new String[] {"ctl1", "ctl2"}, ctl.getValueInArray());
  }

  @Test
  public void keepsAValueThatOnlyLooksLikeASize()
  {
    DBParameter param = new DBParameter("db_recycle_hit_count_target", "", false);
    // 12xk is not a number with a unit, so the value is kept as given and no unit is set.
    param.parseNsetValue("12xk");
    assertFalse(param.hasUnit());
    assertEquals("12xk", param.getFullValue());
    param.setUnit((short) 8);
    assertEquals("Unexpected error!!!", param.getFullValue());
  }

  @Test
  public void quotesByParameterAndValue()
  {
    assertEquals("'LOCATION=/arch'", new DBParameter("log_archive_dest_1", "LOCATION=/arch", true).getFullQuotedValue());
    // The name matches in upper case too. An NLS value gets double quotes unless it is already
    // single-quoted.
    assertEquals("\"AMERICAN\"", new DBParameter("NLS_LANGUAGE", "AMERICAN", true).getFullQuotedValue());
    assertEquals("'x'", new DBParameter("nls_language", "'x'", true).getFullQuotedValue());
    // control_files stays unquoted, while dispatchers quotes each comma-separated item.
    assertEquals("a=1,b", new DBParameter("control_files", "a=1,b", true).getFullQuotedValue());
    assertEquals("\"a=1\", \"b=2\"", new DBParameter("dispatchers", "a=1, b=2", true).getFullQuotedValue());
    // An empty value still yields a pair of double quotes.
    assertEquals("\"\"", new DBParameter("db_domain", "", true).getFullQuotedValue());
  }

  @Test
  public void givesNoTraceEventsWithoutAStarter()
  {
    // With no item starting with number:number: the result is null, and items before the first
    // such item are dropped.
    assertNull(new DBParameter("_trace_events", "", true).getSpecialValue());
    assertNull(new DBParameter("_trace_events", "abc", true).getSpecialValue());
    assertEquals("'10:1:X'", new DBParameter("_trace_events", "ABC, 10:1:X", true).getSpecialValue());
  }

  @Test
  public void convertsToMegabytesByUnit()
  {
    // Unit 1 takes the value as bytes: 2097152 / 1048576 = 2.
    DBParameter param = new DBParameter("x", 2097152, true);
    param.setUnit((short) 1);
    assertEquals(2, param.getValueInMB());
    param.setValue(1536);
    // Unit 2 takes kilobytes, and 1536 / 1024 = 1.5 is cut to 1.
    param.setUnit((short) 2);
    assertEquals(1, param.getValueInMB());
    // Stored through setValue rather than parseNsetValue, 1M gives 0.
    param.setValue("1M");
    assertEquals(0, param.getValueInMB());
    // 4294967296 bytes exceed the int range yet still give 4096 MB.
    param.setValue("4294967296");
    param.setUnit((short) 1);
    assertEquals(4096, param.getValueInMB());
  }

  @Test
  public void readsBooleans() throws BooleanFormatException
  {
    assertTrue(new DBParameter("x", "TRUE", true).getBooleanValue());
    assertFalse(new DBParameter("x", false, true).getBooleanValue());
    try
    {
      // Text other than a boolean literal throws BooleanFormatException instead of giving false.
      new DBParameter("x", "yes", true).getBooleanValue();
      fail("yes is not a boolean");
    }
    catch (BooleanFormatException e)
    {
    }
  }

  @Test
  public void copiesOnlyFromTheSameNameAndClonesApart()
  {
    DBParameter mandatory = new DBParameter("processes", 150, "orcl1", false);
    mandatory.setMandatory(true);
    // A mandatory parameter stays included even when told not to be.
    mandatory.setInclude(false);
    assertTrue(mandatory.isInclude());

    DBParameter target = new DBParameter("PROCESSES", "10", false);
    // Names compare ignoring case, and value, instance and the mandatory flag are copied over.
    assertTrue(target.copyAttributesFrom(mandatory));
    assertEquals("150", target.getStringValue());
    assertEquals("orcl1", target.getInstance());
    assertFalse(target.copyAttributesFrom(new DBParameter("sessions", "5", true)));

    // The clone has its own value, so setting it leaves target at 150.
    DBParameter clone = (DBParameter) target.clone();
    clone.setValue("300");
    assertEquals("150", target.getStringValue());
    assertTrue(clone.isMandatory());
  }

  @Test
  public void mainPrintsTheFourSplitsThroughTrace()
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // main prints through trace only while trace.enabled is set, and to System.err; both are
    // restored in finally.
    System.setProperty("trace.enabled", "true");
    System.setErr(new PrintStream(out, true));
    try
    {
      DBParameter.main(new String[0]);
    }
    finally
    {
      System.setErr(err);
      System.clearProperty("trace.enabled");
    }
    String printed = out.toString();
    assertTrue(printed.contains("value[2] = ctl3"));
    // Six value lines in all, three of them value[0] = my_value.
    assertEquals(6, printed.split("value\\[\\d\\] = ", -1).length - 1);
    assertEquals(3, printed.split("value\\[0\\] = my_value", -1).length - 1);
  }
}
