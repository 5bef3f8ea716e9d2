// Stand-in for the cluster library's SharedDeviceException, thrown when a path cannot be checked for sharing.
package oracle.ops.mgmt.cluster;

public class SharedDeviceException extends Exception
{
  public SharedDeviceException(String message)
  {
    super(message);
  }
}
