// Stand-in for the cluster library's ClusterCmd class, which copies files to other machines. The
// nodes are folders on this machine, as in the stand-in Cluster: a path P on node N is
// <cluster.nodes.dir>/N + P.
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

public class ClusterCmd
{
  /** Makes the folder on each node. */
  public boolean createDirInNodes(String[] nodes, String dir) throws ClusterException
  {
    File[] targets = onNodes(nodes, dir);
    boolean made = true;
    for (int i = 0; i < targets.length; i++)
    {
      made = (targets[i].isDirectory() || targets[i].mkdirs()) && made;
    }
    return made;
  }

  /** Copies the contents of the folder to the same folder on each node. */
  public boolean copyDirContentsToNodes(String[] nodes, String dir) throws ClusterException
  {
    File[] targets = onNodes(nodes, dir);
    Path source = new File(dir).toPath();
    for (int i = 0; i < targets.length; i++)
    {
      try (Stream<Path> paths = Files.walk(source))
      {
        Iterator<Path> it = paths.iterator();
        while (it.hasNext())
        {
          Path path = it.next();
          Path target = targets[i].toPath().resolve(source.relativize(path).toString());
          if (Files.isDirectory(path))
          { Files.createDirectories(target); }
          else
          { Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING); }
        }
      }
      catch (IOException ioe)
      {
        System.out.println("ERROR: copying " + dir + " to " + targets[i] + ": " + ioe);
        return false;
      }
    }
    return true;
  }

  /**
   * Packs the folder with the system's tar into tempDir, unpacks it into the same folder on each
   * node, and removes the archive.
   */
  public boolean copyFilesByTar(String[] nodes, String dir, String tempDir)
      throws ClusterException
  {
    File[] targets = onNodes(nodes, dir);
    File archive = new File(tempDir, "clustercmd" + System.nanoTime() + ".tar");
    try
    {
      boolean copied = run("tar", "-cf", archive.getPath(), "-C", dir, ".");
      for (int i = 0; i < targets.length && copied; i++)
      {
        copied = (targets[i].isDirectory() || targets[i].mkdirs()) &&
                 run("tar", "-xf", archive.getPath(), "-C", targets[i].getPath());
      }
      return copied;
    }
    finally
    {
      archive.delete();
    }
  }

  private static File[] onNodes(String[] nodes, String dir) throws ClusterException
  {
    File[] targets = new File[nodes.length];
    for (int i = 0; i < nodes.length; i++)
    {
      File folder = Cluster.nodeFolder(nodes[i]);
      if (folder == null)
      {
        throw new ClusterException("node '" + nodes[i] + "' has no folder under " +
                                   "cluster.nodes.dir (" +
                                   System.getProperty("cluster.nodes.dir") + ")");
      }
      targets[i] = new File(folder, dir);
    }
    return targets;
  }

  private static boolean run(String... command)
  {
    try
    {
      return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
    }
    catch (IOException | InterruptedException e)
    {
      System.out.println("ERROR: running " + String.join(" ", command) + ": " + e);
      return false;
    }
  }
}
