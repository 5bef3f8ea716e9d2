/*
 * Runs DbOc4jDeploy.deploy end to end on copies of the home named by the stubs.home property, and
 * checks its exit codes, what it printed and the files it wrote. The private deploy helper
 * captures stdout and stderr into printed and returns the exit code, and the remaining helpers
 * build ini text with fresh ports and archives inside the copied home. The node tests set
 * cluster.nodes.dir, which the stub Cluster and ClusterCmd read on every call, and one test also
 * moves java.io.tmpdir. restoreProperties resets both after each test so later tests see a single
 * machine.
 */
package oracle.j2ee.tools.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool on copies of the stand-in home that the stubs build lays out, with the stand-in
 * server, admin console and cluster library.
 */
public class DbOc4jDeployTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * JUnit creates a new instance for each test, so this holds the value from before any test
   * changed it.
   */
  private final String tmpDir = System.getProperty("java.io.tmpdir");
  private String printed;

  @After
  public void restoreProperties()
  {
    // Left set, it would give later tests node folders from an earlier test.
    System.clearProperty("cluster.nodes.dir");
    System.setProperty("java.io.tmpdir", tmpDir);
  }

  /** Runs the tool and keeps what it printed. */
  private int deploy(String... args)
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    // Both streams go to one buffer, so printed holds messages in the order they were written.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(bytes, true);
    System.setOut(capture);
    System.setErr(capture);
    try
    {
      return new DbOc4jDeploy().deploy(args);
    }
    finally
    {
      // In finally, so printed is set and the real streams come back even when deploy throws; the
      // captured text is echoed to keep it in the test log.
      System.setOut(out);
      System.setErr(err);
      printed = bytes.toString();
      out.print(printed);
    }
  }

  /** A copy of the stand-in home, its jdk link included. */
  private File home() throws IOException
  {
    Path source = Paths.get(System.getProperty("stubs.home"));
    Path home = temp.newFolder().toPath();
    try (Stream<Path> paths = Files.walk(source))
    {
      // skip(1) drops the source root, whose copy is the new folder itself; Files.walk yields each
      // folder before its contents, so every parent exists by the time a file is copied into it.
      Iterator<Path> it = paths.skip(1).iterator();
      while (it.hasNext())
      {
        Path path = it.next();
        // NOFOLLOW_LINKS copies the jdk link as a link rather than copying what it points to.
        Files.copy(path, home.resolve(source.relativize(path).toString()),
                   LinkOption.NOFOLLOW_LINKS);
      }
    }
    return home.toFile();
  }

  private static int freePort() throws IOException
  {
    // Port 0 lets the system pick a free port; the socket closes on return, so the port is only
    // likely to stay free, not reserved.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Lines after split: 0 is the header, 1 CMP_NAME, 2 HTTP_PORT, 3 JMS_PORT, 4 RMI_PORT. The RMI
   * port is passed in so callers can check or occupy it.
   */
  private static String component(String name, int rmiPort) throws IOException
  {
    return "[component]\nCMP_NAME=" + name + "\nHTTP_PORT=" + freePort() + "\nJMS_PORT=" +
           freePort() + "\nRMI_PORT=" + rmiPort + "\nJVM_OPTION=-Xmx64m\n\n";
  }

  private static String application(String cmpName, String name, File archive)
  {
    return "[application]\nCMP_NAME=" + cmpName + "\nAPP_DEPLOYMENT_NAME=" + name +
           "\nAPP_LOCATION=" + archive + "\n";
  }

  private static File archive(File home, String name) throws IOException
  {
    File archive = new File(home, name);
    Files.writeString(archive.toPath(), "archive " + name);
    return archive;
  }

  private static File writeIni(File home, String text) throws IOException
  {
    // The tool finds this file under -oraclehome without -inifile, as the success test shows when
    // it rewrites it.
    File ini = new File(home, "oc4j/j2ee/deploy_db.ini");
    Files.writeString(ini.toPath(), text);
    return ini;
  }

  private static String read(File file) throws IOException
  {
    return Files.readString(file.toPath());
  }

  @Test
  public void refusesBadCommandLinesAndBadIniFiles() throws Exception
  {
    // The temporary root holds no instance, and every case below stops before using it.
    String home = temp.getRoot().getPath();
    assertEquals(1, deploy("-help"));
    assertTrue(printed.contains("USAGE:"));
    assertEquals(1, deploy("-inifile", "deploy_db.ini"));
    assertTrue(printed.contains("'-oraclehome' was not specified"));
    assertEquals(1, deploy("-oraclehome", home, "-verbose"));
    assertTrue(printed.contains("-verbose is not a valid option"));
    assertEquals(1, deploy("-oraclehome", home, "-password"));
    assertTrue(printed.contains("'-password' requires an argument"));
    assertEquals(1, deploy("-oraclehome", home, "-nodelist", "a,b"));
    assertTrue(printed.contains("must be specified with the '-localnode' flag"));
    assertEquals(1, deploy("-oraclehome", home, "-nodelist", "a,b", "-localnode", "c"));
    assertTrue(printed.contains("must be included in the list of nodes"));

    // A component without applications makes deploy return 2.
    File ini = temp.newFile();
    Files.writeString(ini.toPath(), "[component]\nCMP_NAME=one\n");
    assertEquals(2, deploy("-oraclehome", home, "-inifile", ini.getPath()));
    assertTrue(printed.contains("No valid applications to deploy"));
  }

  @Test
  public void deploysAndBindsThenSkipsWhatIsDone() throws Exception
  {
    File home = home();
    int rmiPort = freePort();
    String component = component("demo", rmiPort);
    // shop gets a web app binding and reports has none, so both the deploy path and the bind path
    // run.
    File ini = writeIni(home, component +
        application("demo", "shop", archive(home, "shop.ear")) +
        "WEB_APP_NAME=shopweb\nCONTEXT_ROOT=/shop\n" +
        application("demo", "reports", archive(home, "reports.ear")));

    assertEquals(0, deploy("-oraclehome", home.getPath()));
    File j2ee = new File(home, "oc4j/j2ee");
    File config = new File(j2ee, "demo/config");
    String[] ports = component.split("\n");
    assertTrue(read(new File(config, "http-web-site.xml")).contains(
               "port=\"" + ports[2].substring("HTTP_PORT=".length()) + "\""));
    assertTrue(read(new File(config, "jms.xml")).contains(
               "port=\"" + ports[3].substring("JMS_PORT=".length()) + "\""));
    assertTrue(read(new File(config, "rmi.xml")).contains("port=\"" + rmiPort + "\""));
    // The stub server copies each deployed archive into oc4j_applications/<deployment name>.
    assertEquals("archive shop.ear",
                 read(new File(j2ee, "oc4j_applications/shop/shop.ear")));
    assertTrue(new File(j2ee, "oc4j_applications/reports/reports.ear").isFile());
    assertTrue(read(new File(config, "http-web-site.xml")).contains(
               "<web-app application=\"shop\" name=\"shopweb\" root=\"/shop\"/>"));
    // The tool rewrites the ini with DEPLOYED and BOUND set and keeps exactly one backup named
    // deploy_db.ini.<digits>.bak.
    String written = read(ini);
    assertTrue(written.contains("DEPLOYED=true") && !written.contains("DEPLOYED=false"));
    assertTrue(written.contains("BOUND=true"));
    assertEquals(1, j2ee.list((dir, name) -> name.matches("deploy_db\\.ini\\.\\d+\\.bak")).length);

    // Everything is already marked done, so the second run starts no instance and leaves the ini
    // byte for byte unchanged.
    assertEquals(0, deploy("-oraclehome", home.getPath()));
    assertFalse(printed.contains("Starting OC4J instance"));
    assertEquals(written, read(ini));
  }

  /**
   * The timeout leaves room for the stalled case, which waits 120 seconds by itself.
   */
  @Test(timeout = 180000)
  public void failuresEndWithTheirExitCodes() throws Exception
  {
    File home = home();
    File shop = archive(home, "shop.ear");

    // gone.ear is never created, so the deploy fails with 5 and the ini records DEPLOYED=false.
    File ini = writeIni(home, component("missing", freePort()) +
                              application("missing", "gone", new File(home, "gone.ear")));
    assertEquals(5, deploy("-oraclehome", home.getPath()));
    assertTrue(read(ini).contains("DEPLOYED=false"));

    int rmiPort = freePort();
    writeIni(home, component("password", rmiPort) + application("password", "shop", shop));
    // The stub server refuses the wrong password; the tool still shuts the instance down, and
    // binding its RMI port afterwards fails the test if the server had not released it.
    assertEquals(5, deploy("-oraclehome", home.getPath(), "-password", "wrong"));
    assertTrue(printed.contains("was terminated successfuly"));
    new ServerSocket(rmiPort, 50, InetAddress.getLoopbackAddress()).close();

    // The port stays held throughout the run, so the server cannot listen on it and the start
    // fails with 4.
    try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      writeIni(home, component("taken", taken.getLocalPort()) +
                     application("taken", "shop", shop));
      assertEquals(4, deploy("-oraclehome", home.getPath()));
    }

    // a server that never prints its startup line is stopped after 120 seconds
    writeIni(home, component("stalled", freePort()).replace("-Xmx64m",
                   "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=localhost:0") +
                   application("stalled", "shop", shop));
    assertEquals(4, deploy("-oraclehome", home.getPath()));
    assertTrue(printed.contains("FAILED! - timed out"));

    // Deleted last, because the earlier cases in this test share the home and need the template;
    // without it deploy returns 3.
    Files.delete(new File(home, "oc4j/j2ee/home/template_db.jar").toPath());
    writeIni(home, component("notemplate", freePort()) + application("notemplate", "shop", shop));
    assertEquals(3, deploy("-oraclehome", home.getPath()));
  }

  /** Runs the tool on a new home with a node list a,b whose node folders the caller made. */
  private File deployToNodes(File nodes, String instance) throws Exception
  {
    File home = home();
    System.setProperty("cluster.nodes.dir", nodes.getPath());
    File ini = writeIni(home, component(instance, freePort()) +
                              application(instance, "shop", archive(home, "shop.ear")));
    // The local node a is part of the list a,b, which the command line requires.
    assertEquals(0, deploy("-oraclehome", home.getPath(), "-nodelist", "a,b",
                           "-localnode", "a"));
    assertTrue(read(ini).contains("DISTRIBUTED=true"));
    return home;
  }

  @Test
  public void copiesTheInstanceToNodesOnSeparateDisks() throws Exception
  {
    File nodes = temp.newFolder();
    new File(nodes, "a").mkdir();
    new File(nodes, "b").mkdir();
    File tarDir = temp.newFolder();
    // Anything the tool leaves in the temporary folder would land here, and the test requires it
    // to be empty afterwards.
    System.setProperty("java.io.tmpdir", tarDir.getPath());

    File home = deployToNodes(nodes, "demo");
    // In the stub cluster, node b's copy of a path P is <nodes>/b + P.
    File onB = new File(nodes, "b" + home.getPath() + "/oc4j/j2ee");
    assertEquals(read(new File(home, "oc4j/j2ee/demo/config/rmi.xml")),
                 read(new File(onB, "demo/config/rmi.xml")));
    assertTrue(new File(onB, "oc4j_applications/shop/shop.ear").isFile());
    assertEquals(0, tarDir.list().length);

    // DISTRIBUTED=true is already recorded, so nothing is propagated again.
    assertEquals(0, deploy("-oraclehome", home.getPath(), "-nodelist", "a,b",
                           "-localnode", "a"));
    assertFalse(printed.contains("Propagating"));
  }

  @Test
  public void copiesTheInstanceBesideItselfOnASharedFileSystem() throws Exception
  {
    File nodes = temp.newFolder();
    // Both node folders link to /, so the stub finds the home to be the same file on every node,
    // and the tool reports a shared file system and copies the instance as demo_b beside demo.
    Files.createSymbolicLink(new File(nodes, "a").toPath(), Paths.get("/"));
    Files.createSymbolicLink(new File(nodes, "b").toPath(), Paths.get("/"));

    File home = deployToNodes(nodes, "demo");
    assertTrue(printed.contains("Detected a shared file system."));
    assertTrue(new File(home, "oc4j/j2ee/demo_b/config/rmi.xml").isFile());
  }

  @Test
  public void refusesANodeWithoutAFolder() throws Exception
  {
    File nodes = temp.newFolder();
    // Node b has no folder, so the stub throws InvalidNodeListException and deploy returns 9.
    new File(nodes, "a").mkdir();
    System.setProperty("cluster.nodes.dir", nodes.getPath());
    File home = home();
    writeIni(home, component("demo", freePort()));
    assertEquals(9, deploy("-oraclehome", home.getPath(), "-nodelist", "a,b", "-localnode", "a"));
    assertTrue(printed.contains("InvalidNodeListException"));
  }
}
