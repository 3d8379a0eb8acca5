/*
 * Prepares the shared state folder for each test. reset deletes everything beneath it but keeps
 * the folder itself. newHome makes a named home inside that folder whose bin is a symbolic link to
 * stubs/bin under the working directory, so any program run from home/bin is one of those in
 * stubs/bin.
 */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.StandIn;

/**
 * Gives each test an empty stand-in state folder and Oracle homes whose bin holds the
 * stand-in programs of stubs/bin.
 */
public class StandInFixture
{
  /**
   * Empties the state folder that STANDIN_DIR names.
   */
  public static File reset() throws IOException
  {
    File dir = StandIn.dir();
    try (Stream<Path> paths = Files.walk(dir.toPath()))
    {
      // Reverse order visits children before their parents, because a directory can only be
      // deleted once it is empty; the root is filtered out so it survives.
      paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath()))
           .forEach(p -> p.toFile().delete());
    }
    return dir;
  }

  /**
   * A new Oracle home in the state folder, its bin a link to stubs/bin.
   */
  public static String newHome(String name) throws IOException
  {
    File home = new File(StandIn.dir(), name);
    home.mkdirs();
    // Throws if bin already exists, so the same home name works only once per reset.
    Files.createSymbolicLink(new File(home, "bin").toPath(),
                             new File(System.getProperty("user.dir"), "stubs/bin").getAbsoluteFile().toPath());
    return home.getAbsolutePath();
  }
}
