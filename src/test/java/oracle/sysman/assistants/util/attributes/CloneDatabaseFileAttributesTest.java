/*
 * Exercises CloneDatabaseFileAttributes, the datafiles, tempfiles, control files and redo groups
 * of a database to be cloned. The tests cover planning new names under a directory or disk group,
 * looking up and replacing entries, and writing and applying a map file from source to new paths.
 * They also cover escaping paths for Windows, validating connection fields and checking template
 * URLs. setUp builds the same small set of files before every test, and context wraps it in a
 * StepContext whose ORACLE_BASE is /u01/app.
 */
package oracle.sysman.assistants.util.attributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.step.StepContext;

import org.junit.Before;
import org.junit.Test;

public class CloneDatabaseFileAttributesTest
{
  private static final String SRC = "/u01/oradata/src/";

  private CloneDatabaseFileAttributes m_attrs;
  private CloneRedoLogGr m_redo;

  @Before
  public void setUp()
  {
    m_attrs = new CloneDatabaseFileAttributes();
    // Arguments are path, tablespace, id, size, contents, autoextend and block size. USERS has an
    // o1_mf_ name and a 16384 block size, so the tests can tell how these are treated.
    m_attrs.m_datafiles.addElement(new CloneDatafileAttributes(SRC + "system01.dbf", "SYSTEM", "1", "500", "PERMANENT", true, "8192"));
    m_attrs.m_datafiles.addElement(new CloneDatafileAttributes(SRC + "o1_mf_users_x.dbf", "USERS", "2", "5", "PERMANENT", false, "16384"));
    m_attrs.m_tempfiles.addElement(new CloneTempfileAttributes(SRC + "temp01.dbf", "TEMP", "1", "20", "TEMPORARY"));
    m_attrs.m_controlfiles.addElement(new CloneControlfileAttributes(SRC + "control01.ctl"));
    m_attrs.m_controlfiles.addElement(new CloneControlfileAttributes(SRC + "control02.ctl"));
    m_redo = new CloneRedoLogGr("1");
    m_redo.addmember(SRC + "redo01a.log");
    m_attrs.m_redoLogGrps.addElement(m_redo);
  }

  private StepContext context(File loggingFolder)
  {
    CommonAttributes common = new CommonAttributes();
    common.setVariable("ORACLE_BASE", "/u01/app");
    // A null logging folder is passed on as a null path; only generateMapfile needs a real folder.
    return new StepContext(common, new InitParamAttributes(null, null), null, m_attrs,
                           loggingFolder == null ? null : loggingFolder.getPath(), new MessageHandler());
  }

  @Test
  public void plansTheCloneFileNames()
  {
    // New names are the directory, then the database name, then the source file name; an o1_mf_
    // name also gets the prefix clone_.
    m_attrs.OFAEnabling("/u02/oradata", "clone");
    assertEquals("/u02/oradata/clone/system01.dbf", m_attrs.getDatafileAttributes()[0].getNewName());
    assertEquals("/u02/oradata/clone/clone_o1_mf_users_x.dbf", m_attrs.getDatafileAttributes()[1].getNewName());
    assertEquals("/u02/oradata/clone/temp01.dbf", m_attrs.getTempfileAttributes()[0].getNewName());
    assertEquals("/u02/oradata/clone/redo01a.log", m_redo.newMemberAt(0));
    // The two control-file formats differ. For init.ora the names are double-quoted in parentheses
    // and separated by ' , '; for the spfile they are single-quoted and separated by ', '.
    assertEquals("(\"/u02/oradata/clone/control01.ctl\" , \"/u02/oradata/clone/control02.ctl\")",
                 m_attrs.getControlFilesValueForInitOra());
    assertEquals("'/u02/oradata/clone/control01.ctl', '/u02/oradata/clone/control02.ctl'",
                 m_attrs.getControlFilesValueForSpfile());
    // Six paths: two datafiles, one tempfile, two control files and one redo member.
    assertEquals(6, m_attrs.getDatabaseFilePath().size());
    assertEquals("/u02/oradata/clone/", m_attrs.getControlfilePath().elementAt(1));

    // setControlfileNames puts the control files straight under the given directory, without the
    // database name.
    m_attrs.setControlfileNames("/u03");
    assertEquals("/u03/control02.ctl", m_attrs.getControlfileAttributes()[1].getNewName());
    m_attrs.setControlfileNamesASM("+DATA", "clone");
    // ASM control file names end in a dot and a number, so only their shape is matched.
    assertTrue(m_attrs.getControlfileAttributes()[0].getNewName().matches("\\+DATA/clone/control01\\.ctl\\.\\d+"));

    // With a disk group as the destination, datafiles and redo members get just the group name.
    m_attrs.OFAEnabling("+DATA", "clone");
    assertEquals("+DATA", m_attrs.getDatafileAttributes()[1].getNewName());
    assertEquals("+DATA", m_redo.newMemberAt(0));
    // The one-argument form still yields +DATA here, the group given to the preceding OFAEnabling
    // call.
    m_attrs.setControlfileNamesASM("clone");
    assertTrue(m_attrs.getControlfileAttributes()[1].getNewName().matches("\\+DATA/clone/control02\\.ctl\\.\\d+"));
  }

  @Test
  public void looksUpAndUpdatesTablespacesAndFiles()
  {
    assertArrayEquals(new String[] {"SYSTEM", "USERS"}, m_attrs.getTablespaceNames());
    assertArrayEquals(new String[] {"TEMP"}, m_attrs.getTempTablespaceNames());
    // The lookup by tablespace matches USERS when given users.
    assertEquals(1, m_attrs.getDatafileAttributes("users").length);
    assertEquals("USERS", m_attrs.getDatafileAttributesById("2").m_tblSpace);
    assertNull(m_attrs.getDatafileAttributesById("9"));
    // getTablespaceName searches tempfiles too, and gives null for a path it does not hold.
    assertEquals("TEMP", m_attrs.getTablespaceName(SRC + "temp01.dbf"));
    assertNull(m_attrs.getTablespaceName(SRC + "none.dbf"));

    CloneDatafileAttributes users = new CloneDatafileAttributes(SRC + "users02.dbf", "USERS", "2", "9", "PERMANENT", false, "8192");
    // Replaces the entry with id 2; m_name then holds only the file name, without SRC.
    m_attrs.setDatafileAttributes(users);
    assertEquals("users02.dbf", m_attrs.getDatafileAttributesById("2").m_name);

    m_attrs.addDatafile(SRC + "extra01.dbf", "3");
    assertEquals(SRC + "extra01.dbf", m_attrs.getDatafileAttributesById("3").getNewName());
    // With m_name emptied, updateCloneAttributes generates one, which comes out as null03.dbf,
    // ending in the id padded to two digits.
    m_attrs.getDatafileAttributesById("3").m_name = "";

    // Moves files into /u04 with the {DB_NAME} marker left unexpanded. The tempfile moves as well,
    // and getName returns the full new path.
    m_attrs.updateCloneAttributes(1, "/u04");
    CloneDatafileAttributes extra = m_attrs.getDatafileAttributesById("3");
    assertEquals("/u04/{DB_NAME}/", extra.m_filepath);
    assertEquals("null03.dbf", extra.m_name);
    assertEquals("/u04/{DB_NAME}/temp01.dbf", m_attrs.getTempfileAttributes()[0].getName());
  }

  @Test
  public void namesFilesOfAnotherBlockSize()
  {
    StepContext context = context(null);
    // A block size of 16384 adds _16k before the extension; 8192 leaves the name unchanged.
    assertEquals("users01_16k.dbf", CloneDatabaseFileAttributes.getCompressedFileName("users01.dbf", 16384, context));
    assertEquals("users01.dbf", CloneDatabaseFileAttributes.getCompressedFileName("users01.dbf", 8192, context));
  }

  @Test
  public void writesReadsAndAppliesTheMapFile() throws Exception
  {
    File folder = Files.createTempDirectory("log").toFile();
    // generateMapfile writes mapfile.txt into the context's logging folder and returns its path.
    String mapfile = m_attrs.generateMapfile(context(folder), "clone");
    assertEquals(new File(folder, "mapfile.txt").getPath(), mapfile);

    Properties map = CloneDatabaseFileAttributes.loadMapfile(mapfile);
    // There is one entry per file, keyed by source path, and each new path is built from the
    // context's /u01/app as oradata/clone.
    assertEquals(6, map.size());
    assertEquals("/u01/app/oradata/clone/clone_o1_mf_users_x.dbf", map.getProperty(SRC + "o1_mf_users_x.dbf"));
    // An empty map file name gives null rather than throwing.
    assertNull(CloneDatabaseFileAttributes.loadMapfile(""));

    try (FileWriter out = new FileWriter(mapfile, true))
    {
      // Appends a second entry for control02, with spaces around key, separator and value. The
      // result shows this entry wins over the generated one, with its trailing spaces dropped.
      out.write("  " + SRC + "control02.ctl  =  /elsewhere/c2.ctl  \n");
    }
    // Returns true when every file has an entry, and all new names are then taken from the map.
    assertTrue(m_attrs.mapDatabaseFileNames(mapfile));
    assertEquals("/u01/app/oradata/clone/system01.dbf", m_attrs.getDatafileAttributes()[0].getNewName());
    assertEquals("/elsewhere/c2.ctl", m_attrs.getControlfileAttributes()[1].getNewName());
    assertEquals("/u01/app/oradata/clone/redo01a.log", m_redo.newMemberAt(0));

    m_redo.addmember(SRC + "redo01b.log");
    // A redo member missing from the map makes the call return false.
    assertFalse(m_attrs.mapDatabaseFileNames(mapfile));
  }

  @Test
  public void escapesBackslashesAndColonsOnWindowsOnly()
  {
    String path = "C:\\oradata\\a.dbf";
    assertEquals(path, CloneDatabaseFileAttributes.escapeBackwardSlashesColons(path));
    String os = System.getProperty("os.name");
    // os.name is read at each call, so setting it switches the escaping; finally restores it for
    // later tests.
    System.setProperty("os.name", "Windows 10");
    try
    {
      // The colon gets one backslash before it and each backslash is doubled; null gives an empty
      // string.
      assertEquals("C\\:\\\\oradata\\\\a.dbf", CloneDatabaseFileAttributes.escapeBackwardSlashesColons(path));
      assertEquals("", CloneDatabaseFileAttributes.escapeBackwardSlashesColons(null));
    }
    finally
    {
      System.setProperty("os.name", os);
    }
  }

  @Test
  public void showsEveryValidationMessageAtOnce()
  {
    final List shown = new ArrayList();
    MessageHandler handler = new MessageHandler()
    {
      public void showMessage(String msg)
      {
        shown.add(msg);
      }
    };
    m_attrs.m_sysPassword = "pw";
    // With SID and user name empty, a single showMessage call carries both messages, so all
    // problems are reported together.
    assertFalse(m_attrs.validate(handler));
    assertEquals(1, shown.size());
    assertTrue(((String) shown.get(0)).contains("The SID of the source database is empty."));
    assertTrue(((String) shown.get(0)).contains("The user name is empty."));

    // This mask leaves out VALIDATE_SID, and the call passes on the same fields without adding a
    // message, since index 1 below comes from the next call.
    assertTrue(m_attrs.validate(CloneDatabaseFileAttributes.VALIDATE_ALL_DBA_USER & ~CloneDatabaseFileAttributes.VALIDATE_SID, handler));
    m_attrs.m_sourceDB_SID = "orcl";
    m_attrs.m_sysUserName = "sys";
    // A password of one space counts as empty.
    m_attrs.m_sysPassword = " ";
    assertFalse(m_attrs.validate(handler));
    assertEquals("The password is empty.", ((String) shown.get(1)).trim());
    m_attrs.m_sysPassword = "pw";
    assertTrue(m_attrs.validate(handler));
    assertEquals(2, shown.size());
  }

  @Test
  public void checksTemplateResources() throws IOException
  {
    // Port 0 takes a free port on the loopback address; the real port is read back to build the
    // URL.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/t.jar", exchange ->
    {
      byte[] body = "jar".getBytes();
      // With a query the length is 0, which this server sends chunked with no Content-Length; that
      // URL is then reported missing.
      exchange.sendResponseHeaders(200, exchange.getRequestURI().getQuery() == null ? body.length : 0);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.jar";
    try
    {
      assertTrue(CloneDatabaseFileAttributes.isURL(url));
      assertFalse(CloneDatabaseFileAttributes.isURL("/templates/t.jar"));
      assertTrue(CloneDatabaseFileAttributes.doesURLResouceExist(url));
      assertFalse(CloneDatabaseFileAttributes.doesURLResouceExist(url + "?chunked"));
      assertFalse(CloneDatabaseFileAttributes.doesURLResouceExist(url.replace("t.jar", "no_such_template.dfb")));
    }
    finally
    {
      server.stop(0);
    }
    // After stop nothing answers, and text that is not a URL is also false; neither case throws.
    assertFalse(CloneDatabaseFileAttributes.doesURLResouceExist(url));
    assertFalse(CloneDatabaseFileAttributes.doesURLResouceExist("no url"));

    File jar = File.createTempFile("template", ".jar");
    // file: URLs are checked too: an existing temp file is found, while a missing one is not.
    assertTrue(CloneDatabaseFileAttributes.doesURLResouceExist(jar.toURI().toString()));
    assertFalse(CloneDatabaseFileAttributes.doesURLResouceExist(jar.toURI() + ".gone"));
    m_attrs.addDownloadedJar(jar.getPath());
    // Registers a path that does not exist; removeDownloadedJars still deletes the real jar and
    // empties the list.
    m_attrs.addDownloadedJar(jar.getPath() + ".gone");
    m_attrs.removeDownloadedJars();
    assertFalse(jar.exists());
    assertTrue(m_attrs.m_downloadedJarFiles.isEmpty());
  }
}
