package oracle.sysman.assistants.util.asm;

import java.io.IOException;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

/**
 * The init parameters of an ASM instance.
 */
public class ASMParameters extends InitParamAttributes
{
  public static final String PFILE_DEST = CommonAttributes.getVariableWithMarkers("ORACLE_BASE")
      + CommonAttributes.FILE_SEPARATOR + "admin" + CommonAttributes.FILE_SEPARATOR + "+ASM"
      + CommonAttributes.FILE_SEPARATOR + "pfile";

  public ASMParameters()
  {
    super(null, null);
  }

  public void loadASMParameters(SQLEngine engine, boolean isOPS) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setLocalListenerEntry(boolean needLocalListener)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void createInitFile(String fileName, CommonAttributes commonAttributes) throws IOException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public DBParameter getDBParameter(String name)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public static String parseParameter(String value)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public static String appendNparseParameter(String current, String value)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
