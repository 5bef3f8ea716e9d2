package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * <p>Class used to encapsulate the OC4J instance and application
 * information for the state file when a web module is deployed.</p>
 *
 * <p>This class merely stores simple datatypes to represent a single
 * web module deployment.</p>
 *
 */

public class Oc4jWebAppInfo {
    /**
     * Fields and constructor are package-private, so only classes in this package create these
     * directly.
     */
    String _oc4jName = null;
    String _appName = null;
    String _webAppName = null;
    String _contextRoot = null;
    boolean _bindSuccess = false;

    /**
     *
     * Constructs an instance of this object.
     *
     * @param oc4jName a string giving the name of the OC4J instance
     * @param appName a string giving the name of the application
     * @param webAppName a string giving the name of the web module
     * @param contextRoot a string giving the web module context root
     * @param bindSuccess a boolean indicating if the bind was successfully
     *   performed.
     */
    Oc4jWebAppInfo(String oc4jName, String appName, String webAppName,
                   String contextRoot, boolean bindSuccess) {

        _oc4jName = oc4jName;
        _appName = appName;
        _webAppName = webAppName;
        _contextRoot = contextRoot;
        _bindSuccess = bindSuccess;
    }

    /**
     *
     * Get the OC4J instance name for this web module.
     * @return A string giving the OC4J instance name
     */
    public String getOc4jName() {
        return _oc4jName;
    }

    /**
     *
     * Get the application name for this bound web module.
     * @return A string giving the app name for this bound web module.
     */
    public String getAppName() {
        return _appName;
    }

    /**
     *
     * Get a string giving the web module name for this bound web module.
     * @return A string giving the web module name.
     */
    public String getWebAppName() {
        return _webAppName;
    }

    /**
     *
     * Get a string giving the context root for this bound web module.
     * @return A string giving the context root.
     */
    public String getContextRoot() {
        return _contextRoot;
    }

    /**
     *
     * Check if the web module was bound successfully.
     * @return true if the bind was successful, false otherwise.
     */
    public boolean boundSuccessfully() {
        return _bindSuccess;
    }

    /**
     *
     * Sets the bind flag to represent if binds were done or not.
     * @param bound true if binds were done, false otherwise.
     */
    public void setBindSuccess(boolean bound) {
        // Replaces the value given to the constructor; write reports whichever value was set last.
        _bindSuccess = bound;
    }

    /**
     *
     * Writes out this object to the specified Writer object.
     * @param writer The Writer to which to write the information.
     */
    public void write(Writer writer) {
        // Writes straight to writer without flushing or closing it; the caller owns the writer.
        PrintWriter out = new PrintWriter(writer);

        out.println("[web-app]");
        out.println("CMP_NAME=" + getOc4jName());
        // Null names or context root are printed as the text "null".
        out.println("APP_DEPLOYMENT_NAME=" + getAppName());
        out.println("WEB_APP_NAME=" + getWebAppName());
        out.println("CONTEXT_ROOT=" + getContextRoot());
        // Printed as "true" or "false".
        out.println("BOUND=" + _bindSuccess);
        // A blank line ends the web-app section.
        out.println("");
    }
}
