// Stand-in for the cluster library's ClusterException, thrown when a ClusterCmd command cannot reach a node.
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception
{
  public ClusterException(String message)
  {
    super(message);
  }
}
