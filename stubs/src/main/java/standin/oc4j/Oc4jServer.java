// Stand-in for the application server that the deploy tool starts as oc4j.jar. It does not serve
// applications: it takes the admin console's commands on its RMI port, keeps deployed archives in
// oc4j_applications and records web app bindings in the web site's configuration file.
package standin.oc4j;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Oc4jServer
{
  private final File configDir;
  private final File applicationsDir;
  private final String password;

  /**
   * Run as: java [options] -jar oc4j.jar [options] -config <instance>/config/server.xml. Options
   * other than -config are ignored.
   */
  public static void main(String[] args) throws Exception
  {
    File config = null;
    for (int i = 0; i < args.length - 1; i++)
    {
      if (args[i].equals("-config"))
      { config = new File(args[i + 1]).getAbsoluteFile(); }
    }
    if (config == null)
    {
      System.err.println("ERROR: no -config <server.xml> given");
      System.exit(1);
    }
    Oc4jServer server = new Oc4jServer(config);
    int port = Integer.parseInt(read(new File(server.configDir, "rmi.xml"))
                                .getDocumentElement().getAttribute("port"));
    ServerSocket listener;
    try
    {
      listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }
    catch (IOException ioe)
    {
      System.err.println("ERROR: cannot listen on port " + port + ": " + ioe.getMessage());
      System.exit(1);
      return;
    }
    System.out.println("Stand-in OC4J server for " + config + " initialized on port " + port);
    while (true)
    {
      try (Socket socket = listener.accept())
      {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] command = new String[in.readInt()];
        for (int i = 0; i < command.length; i++)
        { command[i] = in.readUTF(); }
        String name = (command.length > 2) ? command[2] : "";
        String answer = "ok";
        try
        {
          server.execute(command);
        }
        catch (Exception e)
        {
          answer = "ERROR: " + e.getMessage();
        }
        System.out.println(name + ": " + answer);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(answer);
        out.flush();
        if (answer.equals("ok") && name.equals("-shutdown"))
        {
          System.exit(0);
        }
      }
      catch (IOException ioe)
      {
        System.err.println("ERROR: reading a command: " + ioe);
      }
    }
  }

  Oc4jServer(File config) throws Exception
  {
    configDir = config.getParentFile();
    applicationsDir = new File(configDir.getParentFile().getParentFile(), "oc4j_applications");
    password = read(config).getDocumentElement().getAttribute("admin-password");
  }

  /** command: the user, the password, then the command and its arguments. */
  void execute(String[] command) throws Exception
  {
    if (command.length < 3 || !command[1].equals(password))
    {
      throw new Exception("the admin password is wrong");
    }
    // -deploy reads the archive and the application name only by position (4 and 6) and ignores
    // the option names at 3 and 5. It accepts exactly this form and no other options. OC4J's admin
    // tool instead finds -file and -deploymentName by name and accepts further deploy options.
    if (command[2].equals("-deploy") && command.length == 7)
    {
      File archive = new File(command[4]);
      if (!archive.isFile())
      {
        throw new Exception("archive " + archive + " does not exist");
      }
      File appDir = new File(applicationsDir, command[6]);
      appDir.mkdirs();
      Files.copy(archive.toPath(), new File(appDir, archive.getName()).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
    }
    else if (command[2].equals("-bindWebApp") && command.length == 7)
    {
      if (!new File(applicationsDir, command[3]).isDirectory())
      {
        throw new Exception("application " + command[3] + " is not deployed");
      }
      File site = new File(configDir, command[5] + ".xml");
      Document document = read(site);
      Element webApp = document.createElement("web-app");
      webApp.setAttribute("application", command[3]);
      webApp.setAttribute("name", command[4]);
      webApp.setAttribute("root", command[6]);
      document.getDocumentElement().appendChild(webApp);
      TransformerFactory.newInstance().newTransformer()
          .transform(new DOMSource(document), new StreamResult(site));
    }
    else if (!command[2].equals("-shutdown"))
    {
      throw new Exception("unknown command " + command[2]);
    }
  }

  private static Document read(File file) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }
}
