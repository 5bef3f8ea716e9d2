// Stand-in for the application server's admin console, which the deploy tool loads by name. It
// sends one command to the stand-in server (standin.oc4j.Oc4jServer) and fails with the server's
// message when the server refuses it.
package com.evermind.client.orion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URI;

public class Oc4jAdminConsole
{
  /**
   * args[0] is ormi://host:port; the rest (user, password, command and its arguments) is sent to
   * the server listening there.
   */
  public static void executeCommand(String[] args) throws Exception
  {
    URI server = new URI(args[0]);
    try (Socket socket = new Socket(server.getHost(), server.getPort()))
    {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(args.length - 1);
      for (int i = 1; i < args.length; i++)
      {
        out.writeUTF(args[i]);
      }
      out.flush();
      String answer = new DataInputStream(socket.getInputStream()).readUTF();
      if (!answer.equals("ok"))
      {
        throw new Exception(answer);
      }
    }
  }
}
