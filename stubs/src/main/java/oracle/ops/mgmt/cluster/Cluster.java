// Stand-in for the cluster library's Cluster class, which commands other machines. Here the nodes
// are folders on this machine: the system property cluster.nodes.dir names a folder in which node
// N's disk is <that folder>/N, so that a path P on node N is <that folder>/N + P.
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Cluster
{
  /**
   * True when the path is the same file on every node as here, as when each node folder is a
   * link to /.
   */
  public static boolean isSharedPath(String path, String[] nodes)
      throws InvalidNodeListException, SharedDeviceException
  {
    File here = new File(path);
    if (!here.exists())
    {
      throw new SharedDeviceException(path + " does not exist");
    }
    boolean shared = true;
    for (int i = 0; i < nodes.length; i++)
    {
      File folder = nodeFolder(nodes[i]);
      if (folder == null)
      {
        throw new InvalidNodeListException("node '" + nodes[i] +
                                           "' has no folder under cluster.nodes.dir");
      }
      File there = new File(folder, path);
      try
      {
        shared = shared && there.exists() &&
                 Files.isSameFile(here.toPath(), there.toPath());
      }
      catch (IOException ioe)
      {
        throw new SharedDeviceException("cannot check " + there + ": " + ioe);
      }
    }
    return shared;
  }

  /**
   * The folder of the node's disk, or null when cluster.nodes.dir is not set or has none for it.
   */
  static File nodeFolder(String node)
  {
    String nodesDir = System.getProperty("cluster.nodes.dir");
    File folder = (nodesDir == null) ? null : new File(nodesDir, node);
    return (folder != null && folder.isDirectory()) ? folder : null;
  }
}
