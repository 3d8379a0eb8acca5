/*
 * Holds one initialization parameter as a name and a string value. Alongside it sit a size unit
 * code, include, mandatory, basic and commented flags, a category, a comment and an optional
 * instance name for instance-specific settings. Typed constructors and setters store values as
 * text, and the value and unit setters route through setInclude so a mandatory parameter stays
 * included. parseNsetValue splits a K or M suffix into the unit code, which getFullValue and
 * getValueInMB then use to scale the number. getFullQuotedValue, getSpecialValue and
 * getValueInArray format or split the stored text for output, while copyAttributesFrom and clone
 * duplicate state between instances.
 */
package oracle.sysman.assistants.util.attributes;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.initParam.BooleanFormatException;

public class DBParameter implements Cloneable
{
  // general and basic
  private String m_name;
  private String m_value;
  /**
   * Unit codes used below: -1 none, 1 bytes, 2 kilobytes, 4 megabytes; parseNsetValue sets only
   * -1, 2 or 4.
   */
  private short m_sizeUnit = -1; // not applicable
  
  // for file
  private boolean m_include = false;
  private boolean m_isBasic = false;
  private String m_category = "";
  private boolean m_mandatory = false;
  private String m_comment;
  private boolean m_commented = false;
  
  // for RAC
  private String m_instance = null;
  
  // for special handling of parameter values
  private static String[] s_specialCharacters = {"="};
  
  /**
   * Names matched case-insensitively in getFullQuotedValue; their whole value is wrapped in double
   * quotes.
   */
  private static String[] s_paramsNeedingQuotes = { "rdbms_server_dn",
                                                     "nls_numeric_characters",
                                                     "nls_territory",
                                                     "nls_date_format",
                                                     "nls_date_language",
                                                     "nls_timestamp_format",
                                                     "nls_timestamp_tz_format",
                                                     "nls_calendar",
                                                     "nls_language" };
 
  // constructors for general case
  public DBParameter(String name, String val, boolean include) {
    // Sets fields directly, without the mandatory check in setInclude; mandatory is still false at
    // construction.
    m_name = name;
    m_value = val;
    m_include = include;
  }

  // constructor with basic flag
  public DBParameter(String name, String val, boolean include, boolean basic){
    m_name = name;
    m_value = val;
    m_include = include;
    m_isBasic = basic;
  }

  // constructors for typed values
  public DBParameter(String name, boolean val, boolean include) {
    // Typed constructors store the String.valueOf text, e.g. true becomes "true" and 1.5 becomes
    // "1.5".
    this(name, String.valueOf(val), include);
  }

  public DBParameter(String name, int val, boolean include) {
    this(name, String.valueOf(val), include);
  }

  public DBParameter(String name, long val, boolean include) {
    this(name, String.valueOf(val), include);
  }

  public DBParameter(String name, double val, boolean include) {
    this(name, String.valueOf(val), include);
  }

  // constructors for RAC-specific init.ora param
  public DBParameter(String name, String val, String instance, boolean include) {
    // A non-null instance makes isInstanceSpecific return true.
    this(name, val, include);
    m_instance = instance;
  }

  public DBParameter(String name, boolean val, String instance, boolean include) {
    this(name, String.valueOf(val), instance, include);
  }

  public DBParameter(String name, int val, String instance, boolean include) {
    this(name, String.valueOf(val), instance, include);
  }

  public DBParameter(String name, long val, String instance, boolean include) {
    this(name, String.valueOf(val), instance, include);
  }

  public DBParameter(String name, double val, String instance, boolean include) {
    this(name, String.valueOf(val), instance, include);
  }

  public void setUnit(short unit) {
    // Setting a unit alone also marks the parameter included.
    setUnit(unit, true);
  }

  public void setUnit(short unit, boolean include) {
    m_sizeUnit = unit;
    setInclude(include);
  }

  public String getCategory() { return m_category; }
  public void setCategory(String category) { m_category = category; }
 
   // a mandatory parameter is always included
  public boolean isMandatory() { return m_mandatory; }
  public void setMandatory(boolean mandatory) { 
     // Setting mandatory true forces inclusion; setting it false leaves the include flag
     // unchanged.
     m_mandatory = mandatory;
     if (m_mandatory) m_include = true;
  }

  public boolean isInclude() { return (m_include); }
  public void setInclude(boolean include) {
    // A request to exclude is ignored while the parameter is mandatory.
    if (m_mandatory) m_include = true;
    else m_include = include;
  }
  public boolean isBasic() { return m_isBasic; }
  public void setBasic(boolean isBasic) { m_isBasic = isBasic; }
  public boolean isCommented() { return m_commented; }
  public void setCommented(boolean commented) { m_commented = commented; }

  public void setComment(String comment) { 
    m_comment = comment; 
  }
  public String getComment() { return m_comment; }
  
  public boolean isInstanceSpecific() {
    return (m_instance != null);
  }
  
  public void setInstance(String instance) { m_instance = instance; }
  public String getInstance() { return m_instance; }
  
  /**
   * Each single-argument setValue marks the parameter included, and every setValue replaces the
   * text without touching the unit.
   */
  public void setValue(String val) { setValue(val, true); }
  
  public void setValue(String val, boolean include) { 
    m_value = val; 
    setInclude(include);
  }
  public void setValue(boolean val) { setValue(val, true); }
  
  public void setValue(boolean val, boolean include) { 
    m_value = String.valueOf(val);
    setInclude(include);
  }

  public void setValue(int val) { setValue(val, true); }
  
  public void setValue(int val, boolean include) { 
    m_value = String.valueOf(val);
    setInclude(include);
  }

  public void setValue(long val) { setValue(val, true); }
  
  public void setValue(long val, boolean include) { 
    m_value = String.valueOf(val);
    setInclude(include);
  }
  
  public void setValue(double val) { setValue(val, true); }
  
  public void setValue(double val, boolean include) { 
    m_value = String.valueOf(val);
    setInclude(include);
  }
  
  /*
   * Updates the parameter value - sometimes with the unit in the
   * value string
   */
  public void parseNsetValue(String initValue)
  {
    // makes sure m_sizeUnit is reset & avoid some weird case
    m_sizeUnit = -1;

    // Only k, K, m and M suffixes are recognised, and only as the very last character, so a
    // trailing space hides them; other values are stored whole with unit -1.
    if (initValue.endsWith("k") || initValue.endsWith("K") ||
        initValue.endsWith("m") || initValue.endsWith("M"))
    {
      // K maps to unit 2 and M to unit 4; the text left of the suffix is trimmed, so "300 k" gives
      // "300".
      if (initValue.endsWith("k") || initValue.endsWith("K"))
        m_sizeUnit = 2;
      else m_sizeUnit = 4;
      String tempValue = 
        initValue.substring(0,initValue.length()-1).trim();

      // Integer.parseInt limits the number to int range. "300k" gives "300" with unit 2, while
      // "12xk" or "3000000000K" keep the full text with unit -1.
      try { Integer.parseInt(tempValue); }
      // it happens only when user-defined other parameter settings have
      // the terms that look like memory value, but in reality have been
      // their own sense and do not have to be related to memory.
      // e.g. DB_RECYCLE_HIT_COUNT_TARGET = 300k
      catch (NumberFormatException ex) { 
        tempValue = initValue;
        m_sizeUnit = -1;
      }
      initValue = tempValue;
    }
    // setValue also marks the parameter included; a null initValue already throws
    // NullPointerException at the suffix check.
    setValue(initValue);
  }
  
  public boolean hasUnit() { return (m_sizeUnit != -1); }
  public String getName() { return m_name; }

  public short getUnit() { return m_sizeUnit; }
  public String getStringValue() { return (m_value); }

  /**
   * Get the fully expanded value of m_value. If m_value is
   * "40K", it will return "40960". If m_sizeUnit is NOT_APPLICABLE, it will
   * return the pure value.
   * @return The fully expanded value of m_value
   */
  public String getFullValue()
  {
    // Example: value 40 with unit 2 gives 40960 and with unit 4 gives 41943040; with unit -1 or 1
    // the trimmed text is returned as stored.
    String value = m_value.trim();
    long longValue = 0;
    //for non-memory and byte unit cases
    if (m_sizeUnit == -1 || m_sizeUnit == 1)
    {
      return value;
    }
    else
    {
      // A non-numeric value with a K or M unit returns the error text instead of throwing, and
      // callers receive that text as the value.
      try { longValue = Long.parseLong(value); }
      catch (NumberFormatException e) { return "Unexpected error!!!"; }
      if (m_sizeUnit == 2)
        return String.valueOf(longValue*1024);
      else if (m_sizeUnit == 4)
        return String.valueOf(longValue*1024*1024);
    }
    // Reached only for unit codes other than -1, 1, 2 and 4.
    return "Unexpected error!!!";


  }
    
  public String getFullQuotedValue()
  {
    // Checks run in order and the first match wins: existing quotes, empty value, control_files,
    // log_archive_dest names, listed names, then values with special characters; anything else is
    // returned unquoted.
    String value = getFullValue().trim();

    if (value.startsWith("'") && value.endsWith("'"))
      return value;

    if (value.startsWith("\"") && value.endsWith("\""))
      return value;

    if (value.equals(""))
      return "\"\"";
    
    if (getName().equalsIgnoreCase("control_files"))
      return value;
  
    // Case-sensitive substring match, so a lowercase name such as log_archive_dest_1 is
    // single-quoted whole before the special-character check below.
    if (getName().indexOf("log_archive_dest") != -1)
      return "'"+value+"'";
 
    for (int i = 0; i < s_paramsNeedingQuotes.length; i++)
    {
        if (getName().equalsIgnoreCase(s_paramsNeedingQuotes[i]))
        {
          return "\"" + value + "\"" ;
        }
    }

    for (int i = 0; i < s_specialCharacters.length; i++)
    {
      // Example: x=1,y=2 becomes "x=1", "y=2"; an entry that already contains a double quote is
      // kept as it is.
      if (value.indexOf(s_specialCharacters[i]) != -1) 
      {
        StringTokenizer entries = new StringTokenizer(value, ",", false);
        value = "";

        while (entries.hasMoreTokens())
        {
          String token = entries.nextToken().trim();
          if (token.indexOf("\"") == -1)
            token = "\"" + token + "\"";
          if (value.equals(""))
            value = token;
          else 
            value += ", " + token;
        }
        return value;
      }
    }
    return value;
  }

  public String getSpecialValue()
  {
      String value = getFullValue().trim();
      Trace.out("Getting SpecialValue:"+value);
      LinkedList list = new LinkedList();
      // A starter is digits, a colon, one digit, a colon and uppercase letters with an optional
      // second colon-separated uppercase part, e.g. 10:1:ABC; a follower is uppercase letters then
      // digits, e.g. DEF1. Tokens matching neither, such as lowercase ones, are dropped.
      Pattern pStarter=Pattern.compile("[0-9]*:[0-9]:[A-Z]*:?[A-Z]*");
      Pattern pFollower=Pattern.compile("[A-Z]*[0-9]*");
      StringTokenizer entries;
      String val;

      entries = new StringTokenizer(value,",",false);
      value = "";

      // Example: 10:1:ABC,DEF1,20:2:X groups into 10:1:ABC,DEF1 and 20:2:X, and the loops below
      // return '10:1:ABC,DEF1','20:2:X'.
      while (entries.hasMoreTokens()) {
	  String token = entries.nextToken().trim();
	  Matcher mStarter    = pStarter.matcher(token);
	  Matcher mFollower   = pFollower.matcher(token);
          if (mStarter.matches())
	  {
	      Trace.out("mStarter matches="+token);
              list.add(token);
	  }
          else if (mFollower.matches() && !list.isEmpty())
	  {
	      Trace.out("mFollower matches="+token);
              // A follower before any starter has no group and is dropped.
              val = (String)list.removeLast();
              list.add(val+","+token);
	  }
      }

      //If there are no events to be traced, null is returned

      //append each of individual values
      Iterator iter = list.iterator();
      String entry = null;
      if (iter.hasNext())
      {
    	  entry = (String)iter.next();
    	  Trace.out("First Entry="+entry);
    	  value = "'"+entry;
      }
      else
      {
    	  Trace.out("returning null value for traceEvents");
    	  return null;
      }

      while(iter.hasNext())
      {
    	  entry = (String)iter.next();
    	  Trace.out("Next Entry="+entry);
    	  value+="','"+entry;
      }
      //closing quotes with the LAST hook entry
      value+="'";
      Trace.out("Constructed new Value for _trace_events="+value);
      return value;
  }

  public int getIntValue() throws NumberFormatException { 
    return Integer.parseInt(m_value); 
  }
 
  public long getLongValue() throws NumberFormatException { 
    return Long.parseLong(m_value); 
  }

  public double getDoubleValue() throws NumberFormatException { 
    return Double.parseDouble(m_value); 
  }
  
  public boolean getBooleanValue() throws BooleanFormatException {
    // Comparison ignores case, so TRUE and False are accepted; any other text, including one with
    // surrounding spaces, raises BooleanFormatException.
    if (m_value.equalsIgnoreCase(Boolean.TRUE.toString()))
      return true;
    else if (m_value.equalsIgnoreCase(Boolean.FALSE.toString()))
      return false;
    
    //don't need more checking regarding isTrue==isFalse case
    throw new BooleanFormatException(m_value);
  }
  
  public String[] getValueInArray(){
    
        String[] value;
	String localValue = m_value;
	// Only one outer pair of parentheses is removed, and only when both ends are present.
	if( localValue.startsWith("(") && localValue.endsWith(")") )
	{
	    int index = localValue.lastIndexOf(")");
	    localValue = localValue.substring(1, index);
        }

	Trace.out("localValue="+localValue);
	StringTokenizer st = new StringTokenizer(localValue, ",", false);
	value = new String[st.countTokens()];
	int count = 0;
	while (st.hasMoreTokens()) 
	{
	    String oneValue = st.nextToken().trim();
	    Trace.out("oneValue="+oneValue);

	    // One pair of double quotes, then one pair of single quotes, is stripped per entry.
	    // Example: ("ctl1", "ctl2") gives ctl1 and ctl2; an empty value gives an empty array.
	    if( oneValue.startsWith("\"") && oneValue.endsWith("\"") )
	    {
		int index = oneValue.lastIndexOf("\"");
		oneValue = oneValue.substring(1, index);
	    }

	    if( oneValue.startsWith("'") && oneValue.endsWith("'") )
	    {
		int index = oneValue.lastIndexOf("'");
		oneValue = oneValue.substring(1, index);
	    }
	    value[count++] = oneValue;
	}

	return value;
  }

  public int getValueInMB() {
    
    long val = 0;
    
    // A non-numeric value is ignored and leaves 0.
    try { val = getLongValue(); }
    catch (NumberFormatException e){}
    
    // Unit 1 divides by 1048576 and unit 2 by 1024, truncating: 1536 with unit 2 gives 1. Unit 4
    // and -1 return the number unchanged, cast to int.
    if (1 == m_sizeUnit)
      val = val / (1024 * 1024);
    else if (2 == m_sizeUnit) 
      val = val / 1024;
    
    return (int)val;
  }

  
  /**
   * Copy Attributes from a parameter with the same name.
   */
  public boolean copyAttributesFrom(DBParameter param) {
    // Names match ignoring case; on a mismatch nothing changes and false is returned. Category and
    // comment are not copied.
    if (param.m_name.equalsIgnoreCase(m_name)) {
      m_value = param.m_value;
      m_sizeUnit = param.m_sizeUnit;
      m_include = param.m_include;
      m_mandatory = param.m_mandatory;
      m_commented = param.m_commented;
      m_instance = param.m_instance;
      m_isBasic = param.m_isBasic;
      return true;
    }
    return false;
  }



  public synchronized Object clone()
  {
    try{
      // super.clone already copies every field; the string fields are then given new String
      // objects, so the copy holds distinct but equal strings.
      DBParameter param = (DBParameter) super.clone();
      if (m_name != null) param.m_name = new String(m_name);
      else  param.m_name = null;
      if (m_value != null) param.m_value = new String(m_value);
      else param.m_value = null;
      param.m_sizeUnit = m_sizeUnit;
      param.m_include = m_include;
      param.m_isBasic = m_isBasic;
      if (m_category != null) param.m_category = new String(m_category);
      else param.m_category = null;
      param.m_mandatory = m_mandatory;
      if (m_comment != null) param.m_comment = new String(m_comment);
      else param.m_comment = null; 
      param.m_commented = m_commented;
      if (m_instance != null)param.m_instance = new String(m_instance);
      else param.m_instance = null;
      return param;
    }
    catch(CloneNotSupportedException e){
      // Not expected, since the class implements Cloneable.
      throw new InternalError();
    }
  }
 
  

  
  public static void main(String[] args)
  {
    // Exercises getValueInArray: three quoted control files give ctl1, ctl2 and ctl3, while
    // my_value, (my_value) and 'my_value' each give the single entry my_value.
    DBParameter param = new DBParameter("control_files", 
                                        "(\"ctl1\", \"ctl2\", \"ctl3\")", 
                                        true);

    String[] value = param.getValueInArray();
    for (int i = 0; i < value.length; i++)
    {
        Trace.out("value["+i+"] = "+value[i]);
    }

    param.setValue("my_value");
    value = param.getValueInArray();
    for (int i = 0; i < value.length; i++)
    {
        Trace.out("value["+i+"] = "+value[i]);
    }

    param.setValue("(my_value)");
    value = param.getValueInArray();
    for (int i = 0; i < value.length; i++)
    {
        Trace.out("value["+i+"] = "+value[i]);
    }

    param.setValue("'my_value'");
    value = param.getValueInArray();
    for (int i = 0; i < value.length; i++)
    {
        Trace.out("value["+i+"] = "+value[i]);
    }
  }
}
