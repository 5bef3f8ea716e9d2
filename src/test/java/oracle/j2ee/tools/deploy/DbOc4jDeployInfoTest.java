/*
 * Tests the ini parser DbOc4jDeployInfo by writing text to a temporary file, pointing a new parser
 * at it and calling init, which returns true when the file is accepted. One test reads a good
 * file, checks the parsed instance, application and web app state, writes the state back out with
 * write, and checks that rereading that output gives the same state. The other test feeds bad
 * files and captures System.out to check that init prints the expected error while returning
 * false.
 */
package oracle.j2ee.tools.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbOc4jDeployInfoTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * A complete component section with all three ports, which most inputs start from so that only
   * the part under test is wrong.
   */
  private static final String COMPONENT =
      "[component]\nCMP_NAME=one\nHTTP_PORT=8888\nJMS_PORT=9127\nRMI_PORT=23791\n";

  /** A parser for an ini file holding the text. */
  private DbOc4jDeployInfo parser(String text) throws Exception
  {
    File ini = temp.newFile();
    Files.writeString(ini.toPath(), text);
    DbOc4jDeployInfo info = new DbOc4jDeployInfo();
    // The file must be named before init runs, because init (called by read and refused) parses
    // the file given here.
    info.useDeployIniFile(ini.getPath());
    return info;
  }

  private DbOc4jDeployInfo read(String text) throws Exception
  {
    DbOc4jDeployInfo info = parser(text);
    assertTrue(info.init());
    return info;
  }

  /** Reads the text, which must be refused, and returns what the parser printed. */
  private String refused(String text) throws Exception
  {
    DbOc4jDeployInfo info = parser(text);
    // System.out is saved and restored in finally, so a failed assertion cannot leave later tests
    // printing into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      assertFalse(text, info.init());
    }
    finally
    {
      System.setOut(out);
    }
    return printed.toString();
  }

  /**
   * Used on both the first read and the reread, so the written file must rebuild exactly this
   * state. The two JVM_OPTION lines are expected joined as "-Xmx256m -Dx=y ", each option followed
   * by one space, and the single OC4J_OPTION also ends in a space. shopweb comes from the
   * application section without BOUND and is unbound, while admin has BOUND=true.
   */
  private static void assertState(DbOc4jDeployInfo info)
  {
    assertEquals("one", String.join(",", info.getOc4jInstanceNames()));
    // The file has a single component, so the first element is instance one.
    Oc4jInstanceInfo one = (Oc4jInstanceInfo) info.getDeployInfo().nextElement();
    assertEquals("8888 9127 23791", one.getHttpPort() + " " + one.getJmsPort() + " " +
                 one.getRmiPort());
    assertEquals("-Xmx256m -Dx=y ", one.getJvmOptions());
    assertEquals("-verbosity 10 ", one.getOc4jOptions());
    assertFalse(one.hasBeenDistributed());
    assertTrue(one.hasDeployments());
    assertTrue(one.hasBindings());
    Oc4jAppInfo shop = one.getAppInfo("shop");
    assertEquals("/apps/shop.ear", shop.getAppLocation());
    assertFalse(shop.deployedSuccessfully());
    Oc4jWebAppInfo web = shop.getWebAppInfo("shopweb");
    assertEquals("/shop", web.getContextRoot());
    assertFalse(web.boundSuccessfully());
    Oc4jWebAppInfo admin = shop.getWebAppInfo("admin");
    assertEquals("/shop/admin", admin.getContextRoot());
    assertTrue(admin.boundSuccessfully());
  }

  @Test
  public void readsAGoodFileAndWritesItBackToTheSameState() throws Exception
  {
    // The input covers a leading ; comment line, spaces around = in "CMP_NAME = one", blank lines
    // between sections and an upper-case [WEB-APP] header; the bad-file test uses [web-app], and
    // both must parse.
    DbOc4jDeployInfo info = read(
        "; deployments\n" + COMPONENT +
        "JVM_OPTION=-Xmx256m\nJVM_OPTION=-Dx=y\nOC4J_OPTION=-verbosity 10\n\n" +
        "[application]\nCMP_NAME = one\nAPP_DEPLOYMENT_NAME=shop\n" +
        "APP_LOCATION=/apps/shop.ear\nWEB_APP_NAME=shopweb\nCONTEXT_ROOT=/shop\n\n" +
        "[WEB-APP]\nCMP_NAME=one\nAPP_DEPLOYMENT_NAME=shop\nWEB_APP_NAME=admin\n" +
        "CONTEXT_ROOT=/shop/admin\nBOUND=true\n");
    assertState(info);

    // The try-with-resources closes the writer before the file is read back, so all of the output
    // is on disk.
    File written = temp.newFile();
    try (FileWriter writer = new FileWriter(written))
    {
      info.write(writer);
    }
    assertState(read(Files.readString(written.toPath())));
  }

  @Test
  public void refusesBadFilesWithTheParsersErrors() throws Exception
  {
    String app = "[application]\nCMP_NAME=one\nAPP_DEPLOYMENT_NAME=shop\nAPP_LOCATION=/a.ear\n";
    // A component without RMI_PORT.
    assertTrue(refused("[component]\nCMP_NAME=one\nHTTP_PORT=1\nJMS_PORT=2\n")
               .contains("must include a RMI_PORT entry"));
    // The same CMP_NAME defined in two component sections.
    assertTrue(refused(COMPONENT + COMPONENT)
               .contains("more than one [component] section with CMP_NAME equal to 'one'"));
    // An application naming a component that no section defines.
    assertTrue(refused(app).contains("CMP_NAME 'one' found in an [application] section " +
                                     "has not been defined in a [component] section"));
    // A web app naming an application deployment that no application section defines.
    assertTrue(refused(COMPONENT + app + "[web-app]\nCMP_NAME=one\nAPP_DEPLOYMENT_NAME=other\n" +
                       "WEB_APP_NAME=w\nCONTEXT_ROOT=/w\n")
               .contains("APP_DEPL_NAME 'other' found in a [web-app] section"));
    // An empty value; the error quotes the whole line between >> and <<.
    assertTrue(refused(COMPONENT + "JVM_OPTION=\n").contains(">>JVM_OPTION=<<"));
    assertTrue(refused(COMPONENT + app + "CONTEXT_ROOT=\n").contains("Invalid ini file"));
    // A key before any section header.
    assertTrue(refused("CMP_NAME=one\n" + COMPONENT).contains("invalid format in line"));
  }
}
