package oracle.sysman.assistants.util.sqlEngine;

import java.io.IOException;

import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.step.StepErrorHandler;

/**
 * The SQL engine of an instance, driving the home's sqlplus client.
 */
public class SQLPlusEngine implements SQLEngine
{
  public SQLPlusEngine(String sid, OracleHome home) throws IOException
  {
  }

  public void connect(String user, String password, String role) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String[] executeQuery(String sql) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String[][] getResultFromQuery(String sql) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void executeScript(String script) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void startup() throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void startup(String mode) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void shutdown(String mode) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void shutdown(int mode) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setEchoOn() throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setSpool(String file) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setSpool(String file, boolean append) throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void spoolOff() throws SQLFatalErrorException, InterruptedException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void setSQLErrorHandler(StepErrorHandler handler)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void done() throws IOException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
