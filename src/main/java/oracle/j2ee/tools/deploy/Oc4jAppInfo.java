package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is used by Oc4jInstanceInfo to have an in-memory table of
 * what applications have been deployed to which OC4J instance.  Each OC4J
 * instance contains an Oc4jAppInfo class for each application to be
 * deployed to that instance, and each Oc4jAppInfo class contains an
 * Oc4jWebAppInfo class for each time that application is to be bound to
 * a web-app.
 */
public class Oc4jAppInfo
{
  private String _oc4jName = null;
  private String _appName = null;
  private String _appLocation = null;
  private boolean _deploySuccess = false;
  private boolean _hasBindings = false;
  private Hashtable _webAppInfo = new Hashtable();

  /**
   * deploySuccess is the DEPLOYED flag as read from the file.
   */
  Oc4jAppInfo(String oc4jName,
              String appName,
              String appLocation,
              boolean deploySuccess)
  {
    _oc4jName = oc4jName;
    _appName = appName;
    _appLocation = appLocation;
    _deploySuccess = deploySuccess;
  }

  public String getOc4jName()
  {
    return _oc4jName;
  }

  public String getAppName()
  {
    return _appName;
  }

  public String getAppLocation()
  {
    return _appLocation;
  }

  public boolean hasBindings()
  {
    return _hasBindings;
  }

  public boolean deployedSuccessfully()
  {
    return _deploySuccess;
  }

  public void setDeploySuccess(boolean deploySuccess)
  {
    _deploySuccess = deploySuccess;
  }

  /**
   * A web-app with the same name is replaced. _hasBindings becomes true once any added web-app
   * reports it is not bound, and nothing clears it again.
   */
  public void addWebAppInfo(Oc4jWebAppInfo webAppInfo)
  {
    _webAppInfo.put(webAppInfo.getWebAppName(), webAppInfo);
    if (!webAppInfo.boundSuccessfully())
    {
      _hasBindings = true;
    }
  }

  public Oc4jWebAppInfo getWebAppInfo(String webAppName)
  {
    return (Oc4jWebAppInfo)_webAppInfo.get(webAppName);
  }

  public Iterator getAllWebAppInfo()
  {
    return _webAppInfo.values().iterator();
  }

  /**
   * Writes an [application] section in the key=value form parseApplication reads back, with
   * DEPLOYED printed as "true" or "false". Web-apps follow in Hashtable order, each through its
   * own write method.
   */
  public void write(Writer out)
  {
    PrintWriter pw = new PrintWriter(out);
    pw.println("[application]");
    pw.println("CMP_NAME=" + getOc4jName());
    pw.println("APP_DEPLOYMENT_NAME=" + getAppName());
    pw.println("APP_LOCATION=" + getAppLocation());
    pw.println("DEPLOYED=" + _deploySuccess);
    pw.println("");
    Iterator webAppInfo = getAllWebAppInfo();
    while (webAppInfo.hasNext())
    {
      Oc4jWebAppInfo webApp = 
          (Oc4jWebAppInfo) webAppInfo.next();
      webApp.write(out);
    }
  }
}
