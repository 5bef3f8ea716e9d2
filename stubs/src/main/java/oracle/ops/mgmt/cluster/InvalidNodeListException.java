// Stand-in for the cluster library's InvalidNodeListException, thrown when a node of the list has no folder.
package oracle.ops.mgmt.cluster;

public class InvalidNodeListException extends Exception
{
  public InvalidNodeListException(String message)
  {
    super(message);
  }
}
