package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * <p>This class represents information stored in a state file.
 * This data represents an oc4j instance.</p>
 *
 */

public class Oc4jInstanceInfo {

    private String _instanceName = null;
    private String _httpPort = null;
    private String _jmsPort = null;
    private String _rmiPort = null;
    private boolean _hasBeenDistributed = false;
    private boolean _deployErrors = false;
    private boolean _hasDeployments = false;
    private Vector _jvmOptions = new Vector();
    private Vector _oc4jOptions = new Vector();
    private Hashtable _appDeplInfo = new Hashtable();

    /**
     *
     * Constructor for this object.
     *
     * @param instanceName The OC4J instance name.
     * @param httpPort The http port for this OC4J instance.
     * @param jmsPort The jms port for this OC4J instance.
     * @param rmiPort The rmi port for this OC4J instance.
     * @param distributed Has this OC4J instance been distributed?
     */
    public Oc4jInstanceInfo(String instanceName, String httpPort, String jmsPort,
                            String rmiPort, boolean distributed) {

        _instanceName = instanceName;
        _httpPort = httpPort;
        _jmsPort = jmsPort;
        _rmiPort = rmiPort;
        _hasBeenDistributed = distributed;
    }

    /**
     *
     * Adds the given Oc4jAppInfo to the collection of data for
     * application information for this OC4J instance.
     * @param appInfo an Oc4jAppInfo instance for this OC4J instance.
     */
    public void addAppInfo(Oc4jAppInfo appInfo) {
        // Entries are keyed by app name, so a second info with the same name replaces the first.
        // Hashtable rejects a null key or value with a NullPointerException.
        _appDeplInfo.put(appInfo.getAppName(), appInfo);
        // The flag is only ever set here and never cleared, so it stays true even if the failing
        // entry is later replaced by a successful one.
        if (!appInfo.deployedSuccessfully())
            _hasDeployments = true;
    }

    /**
     *
     * Return the Oc4jAppInfo instance for a particular app name for this
     * OC4J instance.
     * @param appName A string giving the app name
     * @return A Oc4jAppInfo instance.
     */
    public Oc4jAppInfo getAppInfo(String appName) {
        // Returns null when no application of that name was added.
        return (Oc4jAppInfo)_appDeplInfo.get(appName);
    }

    /**
     *
     * Figure out if any applications failed to deploy for this OC4J instance.
     * @return true if at least one application had deployment errors.
     */
    public boolean hasDeployments() {
        // Set by addAppInfo when an added application did not deploy successfully; it is
        // independent of the flag kept by setDeployErrors.
        return _hasDeployments;
    }

    /**
     *
     * Figure out if any applications failed to bind for this OC4J instance.
     * @return true if at least one applications had a bind failure.
     */
    public boolean hasBindings() {
        // Stops at the first application reporting bindings; with no applications this returns
        // false.
        Iterator appInfoIter = getAllAppInfo();
        while (appInfoIter.hasNext()) {
            Oc4jAppInfo appInfo = (Oc4jAppInfo)appInfoIter.next();

            if (appInfo.hasBindings())
                return true;
        }

        return false;
    }

    /**
     *
     * Return an iterator on all Oc4jAppInfo instances for this OC4J
     * instance.
     * @return An iterator containing Oc4jAppInfo instances.
     */
    public Iterator getAllAppInfo() {
        // Hashtable gives no insertion order, so callers, including write, see applications in an
        // unspecified order.
        return _appDeplInfo.values().iterator();
    }

    /**
     *
     * Obtain the OC4J instance name.
     * @return A string giving the OC4J instance name
     */
    public String getOc4jInstanceName() {
        return _instanceName;
    }

    /**
     *
     * Obtain the HTTP port for this OC4J instance.
     * @return A string giving the OC4J http port
     */
    public String getHttpPort() {
        return _httpPort;
    }

    /**
     *
     * Obtain the JMS port for this OC4J instance.
     * @return A string giving the oc4j JMS port
     */
    public String getJmsPort() {
        return _jmsPort;
    }

    /**
     *
     * Obtain the RMI port for this OC4J instance.
     * @return A string giving the OC4J RMI port
     */
    public String getRmiPort() {
        return _rmiPort;
    }

    /**
     *
     * Obtain a string of all JVM options set on this OC4J instance.
     * @return A string giving all JVM options
     */
    public String getJvmOptions() {
        // Each option is followed by one space, e.g. options "a" and "b" give "a b " with a
        // trailing space; no options give "".
        String retVal = "";
        Enumeration options = _jvmOptions.elements();

        while (options.hasMoreElements())
            retVal = retVal + options.nextElement() + " ";

        return retVal;
    }

    /**
     *
     * Returns a string of all OC4J options set on this OC4J instance.
     * @return A string giving all OC4J options
     */
    public String getOc4jOptions() {
        // Same format as getJvmOptions: every option followed by a single space, or "" when empty.
        String retVal = "";
        Enumeration options = _oc4jOptions.elements();

        while (options.hasMoreElements())
            retVal = retVal + options.nextElement() + " ";

        return retVal;
    }
    
    /**
     *
     * Adds a JVM option to this OC4J instance.
     * @param jvmOption The JVM option
     */
    public void addJvmOption(String jvmOption) {
        // Duplicates are kept and insertion order is preserved, which is the order written to the
        // state file.
        _jvmOptions.add(jvmOption);
    }
        
    /**
     *
     * Adds an OC4J option to this OC4J instance.
     * @param oc4jOption The OC4J option
     */
    public void addOc4jOption(String oc4jOption) {
        _oc4jOptions.add(oc4jOption);
    }

    /**
     *
     * Adds a collection of JVM options to this OC4J instance.
     * @param jvmOption A collection of JVM options
     */
    public void addJvmOptions(Collection jvmOption) {
        _jvmOptions.addAll(jvmOption);
    }

    /**
     *
     * Adds a collection of OC4J options to this OC4J instance.
     * @param oc4jOption A collection of OC4J options
     */
    public void addOc4jOptions(Collection oc4jOption) {
        _oc4jOptions.addAll(oc4jOption);
    }

    /**
     *
     * Sets if this OC4J instance was distributed or not
     * @param distributed the new distribution status
     */    
    public void setDistributed(boolean distributed) {
        _hasBeenDistributed = distributed;
    }

    /**
     *
     * Returns the distribution status for this OC4J instance
     * @return the distribution status
     */      
    public boolean hasBeenDistributed() {
        return _hasBeenDistributed;
    }

    /**
     *
     * Sets a flag indicating whether or not there are deployment errors.
     * @param deployErrors true if there are deployment errors.
     */
    public void setDeployErrors(boolean deployErrors) {
        // Kept separately from hasDeployments, which addAppInfo derives on its own.
        _deployErrors = deployErrors;
    }

    /**
     *
     * Get the deployment error flag for this oc4jInstanceInfo object.
     * @return true if there are deployment errors on this instance.
     */
    public boolean getDeployErrors() {
        return _deployErrors;
    }

    /**
     *
     * Write this OC4J instance information and its application information
     * out to the given Writer object.
     * @param writer The Writer to which this information should be written.
     */
    public void write(Writer writer) {
        // PrintWriter over a Writer writes straight through, so this section reaches writer before
        // the application sections that follow; it is neither flushed nor closed here.
        PrintWriter out = new PrintWriter(writer);

        out.println("[component]");
        // A null field is printed as the text "null", e.g. "HTTP_PORT=null".
        out.println("CMP_NAME=" + getOc4jInstanceName());
        out.println("HTTP_PORT=" + getHttpPort());
        out.println("JMS_PORT=" + getJmsPort());
        out.println("RMI_PORT=" + getRmiPort());
        // Printed as "true" or "false".
        out.println("DISTRIBUTED=" + _hasBeenDistributed);

        // One line per option, so an option list with n entries produces n JVM_OPTION lines.
        Enumeration options = _jvmOptions.elements();
        while (options.hasMoreElements())
            out.println("JVM_OPTION=" + options.nextElement());

        options = _oc4jOptions.elements();
        while (options.hasMoreElements())
            out.println("OC4J_OPTION=" + options.nextElement());

        // A blank line ends the component section before the application sections.
        out.println("");

        // Write app deployment data
        Iterator appIter = getAllAppInfo();
        while (appIter.hasNext()) {
            Oc4jAppInfo appInfo = (Oc4jAppInfo)appIter.next();
            // Each application writes its own section to the same underlying writer, after this
            // component's lines.
            appInfo.write(writer);
        }
    }
}
