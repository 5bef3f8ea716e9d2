/*
 * Reads a sectioned deploy_db.ini file into an in-memory tree of OC4J instances, their
 * applications and their web-app bindings, and can write that tree back out. init() opens the file
 * and primes the first non-comment line through getNextLine. It then dispatches on each section
 * header to parseComponent, parseApplication or parseWebApp. Each parser consumes key=value lines
 * until the next header or end of file, leaving that header in _currentLine for init's loop.
 * Applications and web-apps attach to objects made by earlier sections, so a [component] must come
 * before its [application], and an [application] before its [web-app]. Callers set the ini file
 * name, call init(), then read results through getDeployInfo, getOc4jInstanceNames or write.
 */
package oracle.j2ee.tools.deploy;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DbOc4jDeployInfo contains the deployment information read
 * from a deploy_db.ini file.
 * One DbOc4jDeployInfo class contains a Oc4jInstanceInfo class
 * for each OC4J instance mentioned in the deploy_db.ini file.
 */
public class DbOc4jDeployInfo
{
  /**
   * Keys recognised on the left of '=' in section lines; getProperty compares against them
   * case-sensitively and maps each to the int code below.
   */
  protected static final String CMP_NAME_STRING            = "CMP_NAME";
  protected static final String HTTP_PORT_STRING           = "HTTP_PORT";
  protected static final String JMS_PORT_STRING            = "JMS_PORT";
  protected static final String RMI_PORT_STRING            = "RMI_PORT";
  protected static final String APP_LOCATION_STRING        = "APP_LOCATION";
  protected static final String APP_DEPLOYMENT_NAME_STRING = "APP_DEPLOYMENT_NAME";
  protected static final String WEB_APP_NAME_STRING        = "WEB_APP_NAME";
  protected static final String CONTEXT_ROOT_STRING        = "CONTEXT_ROOT";
  protected static final String BOUND_STRING               = "BOUND";
  protected static final String DEPLOYED_STRING            = "DEPLOYED";
  protected static final String DISTRIBUTED_STRING         = "DISTRIBUTED";
  protected static final String JVM_OPTION_STRING          = "JVM_OPTION";
  protected static final String OC4J_OPTION_STRING         = "OC4J_OPTION";

  /**
   * Codes returned by getProperty and used as switch labels in the three parse methods;
   * getProperty returns -1 for any other key.
   */
  protected static final int CMP_NAME            = 1;
  protected static final int HTTP_PORT           = 2;
  protected static final int JMS_PORT            = 3;
  protected static final int RMI_PORT            = 4;
  protected static final int APP_LOCATION        = 5;
  protected static final int APP_DEPLOYMENT_NAME = 6;
  protected static final int WEB_APP_NAME        = 7;
  protected static final int CONTEXT_ROOT        = 8;
  /**
   * BOUND and DEPLOYED share the value 9, so getProperty returns the same code for both keys, and
   * a switch cannot list both labels: parseApplication uses only DEPLOYED and parseWebApp only
   * BOUND.
   */
  protected static final int BOUND               = 9;
  protected static final int DEPLOYED            = 9;
  protected static final int DISTRIBUTED         = 10;
  protected static final int JVM_OPTION          = 11;
  protected static final int OC4J_OPTION         = 12;

  /**
   * Section header lines; init and the parse loops compare them ignoring case, so "[Component]"
   * also starts a component section.
   */
  protected static final String COMPONENT_HEADER   = "[component]";
  protected static final String APPLICATION_HEADER = "[application]";
  protected static final String WEB_APP_HEADER     = "[web-app]";

  /**
   * _iniFileName is the path init opens and the name printed in its error messages; it must be set
   * through useDeployIniFile before init is called.
   */
  private String _iniFileName = null;
  private String _xmlFileName = null;

  /**
   * Open only while init runs; the finally block in init closes it on every exit path.
   */
  private LineNumberReader _deployReader         = null;

  /**
   * Last non-comment line returned by getNextLine, or null at end of file; this is how a parse
   * method hands the header it stopped on back to init's loop.
   */
  private String _currentLine;
  /**
   * Counts every physical line read, including skipped comments and blanks, so error messages
   * report a position in the real file.
   */
  private int _lineNum;

  // Each entry in the hashtable _oc4js is an Oc4jInstanceInfo class.
  private Hashtable _oc4js        = new Hashtable();
  /**
   * Instance names in the order their [component] sections were read; parseComponent checks it to
   * reject a second section with the same CMP_NAME, and getOc4jInstanceNames copies it.
   */
  private Vector    _oc4jNames    = new Vector();
  private Vector    _appNames     = new Vector();

  /**
   * Only the name is stored here; the file is opened later by init.
   */
  public void useDeployIniFile(String file)
  {
    _iniFileName = file;
  }

  public void useDeployXmlFile(String file)
  {
    _xmlFileName = file;
  }

  /**
   * Enumerates the Oc4jInstanceInfo values of _oc4js in Hashtable order, which is not the file
   * order that getOc4jInstanceNames keeps.
   */
  public Enumeration getDeployInfo()
  {
    return _oc4js.elements();
  }

  /**
   * Builds a new array on each call, in [component] section order; it is empty until init has
   * stored at least one component.
   */
  public String[] getOc4jInstanceNames()
  {
    return (String[]) _oc4jNames.toArray(
            new String[ _oc4jNames.size() ] );
  }

  /**
   * Returns false after printing a message on the first problem; sections parsed before the
   * failure stay in _oc4js and _oc4jNames, so a failed init leaves a partial table.
   */
  public boolean init()
  {
    // First get deployment information from deploy_db.ini.
    if ((_iniFileName == null) && (_xmlFileName == null))
    {
      System.out.println("ERROR: No deploy file provided to DbOc4jDeployInfo");
      return false;
    }

    // Reset so reported line numbers count from the start of the file; getNextLine increments it
    // once per physical line.
    _lineNum = 0;
    try
    {
      System.out.println("\nReading ini file - '" + _iniFileName + "'\n");
      _deployReader = new LineNumberReader( new FileReader(_iniFileName));

      // Primes _currentLine with the first non-comment line; after this the loop never reads a
      // line itself, because each parse method stops on the next header, or null at end of file,
      // and leaves it in _currentLine.
      getNextLine();
      while (currentLine() != null)
      {    
        // Each section starts with a header line.
        String first = currentLine();
        if (first.equalsIgnoreCase(COMPONENT_HEADER))
        {
          if (!parseComponent())
          {
            return false;
          }
        }
        else if (first.equalsIgnoreCase(APPLICATION_HEADER))
        {
          if (!parseApplication())
          {
            return false;
          }
        } 
        else if (first.equalsIgnoreCase(WEB_APP_HEADER))
        {
          if (!parseWebApp())
          {
            return false;
          }
        } 
        else
        {
          // A first line that is not a header, such as a key=value line before any section, ends
          // parsing here.
          System.out.print(
                "\nERROR: invalid format in line:\n" +
                "    >>" + first + "<<\n" +
                "Expected " + COMPONENT_HEADER + " or " + APPLICATION_HEADER +
                " or " + WEB_APP_HEADER +
                ".");
          return false;
        }
      }
    }
    catch (Throwable tr)
    {
      // Catching Throwable turns a failure to open the file and any runtime error from the parsers
      // into a false return instead of an exception.
      System.out.println("Caught Exception reading ini file " + 
            _iniFileName + ": "  + tr);
      tr.printStackTrace();

      return false;
    }
    finally
    {
      // Runs on the early returns inside the loop as well; an IOException from close is ignored so
      // it cannot change init's result.
      if (_deployReader != null)
      {
        try
        {
          _deployReader.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }

    System.out.println("");
    return true;
  } // end of init()
  /**
   * Writes each instance through its own write method, in Hashtable order rather than file order;
   * out is neither flushed nor closed here, so that stays with the caller.
   */
  public void write(Writer out)
  {
    Enumeration oc4jInfo = getDeployInfo();
    while (oc4jInfo.hasMoreElements())
    {
      Oc4jInstanceInfo instanceInfo =
          (Oc4jInstanceInfo) oc4jInfo.nextElement();
      instanceInfo.write(out);
    }
  }


/**************************************** Utility methods ******************/

  // Parsing methods
  // Each of these methods assume that the current line is the
  // section header; parsing starts with the line after it.
  private boolean parseComponent()
  {
    // A component section contains an OC4J instance name and information
    // about how to create that instance.

    String cmpName = null;
    // Each single-valued setting stays null until its key is seen; a non-null value is how the
    // switch detects a key given twice.
    String http_port = null;
    String jms_port = null;
    String rmi_port = null;
    String distributed = null;
    Vector jvm_options = null;
    Vector oc4j_options = null;

    // Stays false unless DISTRIBUTED is present and parses as true.
    boolean dist_flag = false;

    try
    {
      // Extract all required information in the [component] section.
      String next;
      // Reads lines until end of file or any of the three headers; the header that stops the loop
      // remains in _currentLine for init.
      while (((next = getNextLine()) != null) &&
             !next.equalsIgnoreCase(COMPONENT_HEADER) && 
             !next.equalsIgnoreCase(APPLICATION_HEADER) &&
             !next.equalsIgnoreCase(WEB_APP_HEADER))
      {
            
        // Component section entries are of the form "param=value"
        int index = next.indexOf('=');
        // Rejects a line without '=' and one whose '=' is its last character, for example
        // "HTTP_PORT=" (index 9, length 10); a line starting with '=' passes here, but its empty
        // key then fails in getProperty.
        if ((index == -1) || (index == (next.length() - 1)))
        {
          System.out.println("\nERROR: invalid deploy_db.ini line:\n    >>" 
              + next + "<<");
          return false;
        }
        // Splits at the first '=' without trimming, so "RMI_PORT=a=b" yields the value "a=b",
        // while spaces around the '=' make the key unknown.
        String param = next.substring(0, index);
        String value = next.substring(index+1);
            
        // Only component keys have cases here; keys valid in other sections, such as APP_LOCATION,
        // fall into default and fail.
        switch (getProperty(param))
        {
          case CMP_NAME:
            if (cmpName != null)
            {
              System.out.println(
                  "\nERROR: CMP_NAME specified twice in " +
                  "[component] section.");
              return false;
            }
            cmpName = value;
            break;
          case HTTP_PORT:
            if (http_port != null)
            {
              System.out.println(
                  "\nERROR: HTTP_PORT specified twice in "  +
                  COMPONENT_HEADER + " section.");
              return false;
            }
            http_port = value;
            break;
          case JMS_PORT:
            if (jms_port != null)
            {
              System.out.println(
                  "\nERROR: JMS_PORT specified twice in "  +
                  COMPONENT_HEADER + " section.");
              return false;
            }
            jms_port = value;
            break;
          case RMI_PORT:
            if (rmi_port != null)
            {
              System.out.println(
                  "\nERROR: RMI_PORT specified twice in " +
                  COMPONENT_HEADER + " section.");
              return false;
            }
            rmi_port = value;
            break;
          case DISTRIBUTED:
            if (distributed != null)
            {
              System.out.println(
                  "\nERROR: DISTRIBUTED flag specified twice in " +
                  COMPONENT_HEADER + " section.");
              return false;
            }
            distributed = value;
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, such
            // as "yes" or "1", gives false.
            dist_flag = Boolean.valueOf(distributed).booleanValue();
            break;

          // Unlike the single-valued keys, JVM_OPTION and OC4J_OPTION may repeat; values keep file
          // order, and the Vector is created on first use so an instance without options passes
          // nothing on.
          case JVM_OPTION:
            if (jvm_options == null)
            {
              jvm_options = new Vector();
            }
            jvm_options.add(value);
            break;


          case OC4J_OPTION:
            if (oc4j_options == null)
            {
              oc4j_options = new Vector();
            }
            oc4j_options.add(value);
            break;


          default:
            System.out.print(
                "\nERROR: invalid deploy_db.ini line:\n    >>" +
                next +
                "<<");
            return false;
        } // end of switch
      }      
    }
    catch (IOException ex)
    {
      // Thrown by getNextLine; _lineNum then holds the count of lines read so far.
      System.out.println("ERROR: Caught IOException parsing ini file - " +
          _iniFileName + " line " + _lineNum + ".\n");
      return false;
    }
    
    // Check that all the necessary data has been collected before
    // adding the component data to the deployInfo class.

    if (cmpName == null)
    {
      System.out.println("\nERROR: [component] section must include a " +
          CMP_NAME_STRING + " entry.");
      return false;
    }
    if (http_port == null)
    {
      System.out.println("\nERROR: [component] section must include a " + 
          HTTP_PORT_STRING + " entry.");
      return false;
    }
    if (jms_port == null)
    {
      System.out.println("\nERROR: [component] section must include a " + 
          JMS_PORT_STRING + " entry.");
      return false;
    }
    if (rmi_port == null)
    {
      System.out.println("\nERROR: [component] section must include a " + 
          RMI_PORT_STRING + " entry.");
      return false;
    }
    // Checked only after the whole section is read, so the error appears at the end of the second
    // section that uses the name.
    if (_oc4jNames.contains(cmpName))
    {
      System.out.println("\nERROR: found more than one " + COMPONENT_HEADER +
          " section with CMP_NAME equal to '" + cmpName + "'.");
      return false;
    }
    // The instance is stored below in both branches; only the message differs, and later sections
    // call hasBeenDistributed on it to choose their own message.
    if (dist_flag)
    {
      System.out.println("Ignoring OC4J instance '" + cmpName +
          "' - it has already been successfully distributed.");
    }
    else
    {
      System.out.println("Adding OC4J instance '" + cmpName + "'.");
    }

    // Add a new Oc4jInstanceInfo class to deployInfo with this data

    Oc4jInstanceInfo oc4j = new Oc4jInstanceInfo(cmpName, 
        http_port, jms_port, rmi_port, dist_flag);

    if (jvm_options != null)
      oc4j.addJvmOptions(jvm_options);

    if (oc4j_options != null)
      oc4j.addOc4jOptions(oc4j_options);

    // _oc4js is the table parseApplication and parseWebApp search by CMP_NAME, so a component is
    // visible only to sections after it.
    _oc4js.put(cmpName, oc4j);

    _oc4jNames.add(cmpName);

    return true;
  } 

  /**
   * Reads one [application] section and attaches an Oc4jAppInfo to the instance named by CMP_NAME,
   * which an earlier [component] section must have created. An optional WEB_APP_NAME with
   * CONTEXT_ROOT adds a web-app to that application in the same step.
   */
  private boolean parseApplication()
  {
    // An application section contains information about an application
    // to be deployed to 1 OC4J instance.

    String cmpName = null;
    String app_location  = null;
    String app_name = null;
    String web_app_name = null;
    String context_root = null;
    String deployed = null;

    boolean dep_flag = false;

    try
    {
      // Extract all required information in the [application] section.
      String next;
      while (((next = getNextLine()) != null) &&
             !next.equalsIgnoreCase(COMPONENT_HEADER) && 
             !next.equalsIgnoreCase(APPLICATION_HEADER) &&
             !next.equalsIgnoreCase(WEB_APP_HEADER))
      {
            
        // Application section entries are of the form "param=value"
                    
        StringTokenizer st = new StringTokenizer(next, "=");
        // StringTokenizer treats '=' as a delimiter and skips empty tokens, so "APP_LOCATION = /x"
        // gives "APP_LOCATION" and "/x" after trim, "A==b" gives "A" and "b", "A=b=c" keeps only
        // "b", and "A=" has no second token and throws NoSuchElementException.
        String param = st.nextToken().trim();
        String value = st.nextToken().trim();

        switch (getProperty(param))
        {
          case CMP_NAME:
            if (cmpName != null)
            {
              System.out.println(
                  "\nERROR: CMP_NAME specified twice in " + 
                  "[application] section.");
              return false;
            }
            cmpName = value;
            break;
              
          case APP_LOCATION:
            if (app_location != null)
            {
              System.out.println(
                  "\nERROR: APP_LOCATION specified twice in "  +
                  "[application] section.");
              return false;
            }
            app_location = value;
            break;

          case APP_DEPLOYMENT_NAME:
            if (app_name != null)
            {
              System.out.println("\nERROR: APP_DEPLOYMENT_NAME specified twice in " +
                  "[application] section.");
              return false;
            }
            app_name = value;
            break;

          case WEB_APP_NAME:
            if (web_app_name != null)
            {
              System.out.println("\nERROR: WEB_APP_NAME specified twice in " +
                  "[application] section.");
              return false;
            }
            web_app_name = value;
            break;

          case CONTEXT_ROOT:
            if (context_root != null)
            {
              System.out.println("\nERROR: CONTEXT_ROOT specified twice in " +
                  "[application] section.");
              return false;
            }
            context_root = value;
            break;

          case DEPLOYED:
            if (deployed != null)
            {
              System.out.println("\nERROR: DEPLOYED flag specified twice in " +
                  APPLICATION_HEADER + " section.");
              return false;
            }
            deployed = value;
            dep_flag = Boolean.valueOf(deployed).booleanValue();
            break;

          
          default:
            System.out.print(
                "\nERROR: invalid deploy_db.ini line:\n    >>" +
                next +
                "<<");
            return false;
        } // end of switch
      }           
    } 
    catch (NoSuchElementException ex)
    {
      //These exception generated by StringTokenizer, indicate missing values
      System.out.println("ERROR: Invalid ini file - " +
          _iniFileName + ": line " + _lineNum +
          "\n");
      // The tokenizer fails before any further read, so _lineNum here is the line that lacked a
      // value.
      return false;
    }
    catch (IOException ex)
    {
      System.out.println("ERROR: Caught IOException parsing ini file - " +
          _iniFileName + " line " + _lineNum + ".\n");
      return false;
    }

    // Check that all the necessary data has been collected before
    // adding the application data to the deployInfo class.

    if (cmpName == null)
    {
      System.out.println("\nERROR: [application] section must include a " + 
          CMP_NAME_STRING + " entry.");
      return false;
    }
    
    if (app_location == null)
    {
      System.out.println("\nERROR: [application] section must include an " + 
          APP_LOCATION_STRING + " entry.");
      return false;
    }
    
    if (app_name == null)
    {
      System.out.println("\nERROR: [application] section must include an " + 
          APP_DEPLOYMENT_NAME_STRING + " entry.");
      return false;
    }
    
    // Enforces both-or-neither: the comparison is true exactly when one of the two values is null
    // and the other is not.
    if ((web_app_name == null) != (context_root == null))
    {
      System.out.println("\nERROR: [application] section must either include " +
          "both " + WEB_APP_NAME_STRING + " and " + CONTEXT_ROOT_STRING +
          ", or neither.");
      return false;
    }

    // A component must already be defined with the specified CMP_NAME
    // that this application will be added to.  If not, this is an
    // error.

    Oc4jInstanceInfo oc4j = (Oc4jInstanceInfo) _oc4js.get(cmpName);
    // The lookup sees only components already parsed, so a [component] section placed later in the
    // file does not satisfy it.
    if (oc4j == null)
    {
      System.out.println("\nERROR: CMP_NAME '" + cmpName +
          "' found in an " + APPLICATION_HEADER + " section has not been " +
          "defined in a " + COMPONENT_HEADER + " section.");
      return false;
    }

    // An Oc4jAppInfo class must not already exist for this
    // application's name.
    Oc4jAppInfo appInfo = oc4j.getAppInfo(app_name);
    // The duplicate check asks only this instance, through getAppInfo on the Oc4jInstanceInfo
    // found above.
    if (appInfo != null)
    {
      System.out.println("\nERROR: found more than one " + APPLICATION_HEADER + 
          " section with APP_DEPL_NAME equal to '" + app_name + "'.");
      return false;
    }

    // The application is stored in every branch; dep_flag travels in the Oc4jAppInfo, and its
    // write method prints it back as DEPLOYED.
    if (dep_flag)
    {
      System.out.println("Skipping application '" + app_name +
          "', already deployed to instance '" + cmpName + "'.");
    }
    else if (oc4j.hasBeenDistributed())
    {
      System.out.println("Ignoring application '" + app_name + 
          " - target OC4J instance '" + cmpName + 
          "' has already been distributed.  New apps may not be deployed.");
    }
    else
    {
      System.out.println("Adding application '" + app_name + "' to component '" + cmpName + "'.");
    }


    // Add the new Oc4jAppInfo class to the Oc4jInstance class.


    appInfo = new Oc4jAppInfo(cmpName, app_name, app_location, dep_flag);

    oc4j.addAppInfo(appInfo);

    // The inline web-app is stored even when the instance has been distributed; only the printed
    // message changes.
    if (web_app_name != null)
    {
      if (oc4j.hasBeenDistributed())
      {
        System.out.println("Ignoring web-app '" + web_app_name + 
            " - target OC4J instance '" + cmpName + 
            "' has already been distributed.  New web-apps may not be bound.");
      }
      else
      {
        System.out.println("Adding web-app '" + web_app_name
          + "' for application '" + app_name
          + "' in component '" + cmpName + "'.");
      }

      // Created with a false flag, whereas a [web-app] section passes its BOUND value;
      // Oc4jAppInfo.addWebAppInfo sets its bindings flag when the web-app reports it is not bound.
      Oc4jWebAppInfo web_app = new Oc4jWebAppInfo(cmpName, 
          app_name, web_app_name, context_root, false);
    
      appInfo.addWebAppInfo(web_app);
    }

    return true;

  } 

  /**
   * Reads one [web-app] section and adds an Oc4jWebAppInfo to an application already created for
   * the same CMP_NAME. All four names are required here, unlike the optional WEB_APP_NAME and
   * CONTEXT_ROOT pair in an [application] section.
   */
  private boolean parseWebApp()
  {
    // A webApp section contains information about a webApp
    // to be bound to an application

    String cmpName = null;
    String app_name  = null;
    String web_app_name = null;
    String context_root = null;
    String bound = null;

    boolean bound_flag = false;

    try
    {
      // Extract all required information in the [web-app] section.
      String next;
      while (((next = getNextLine()) != null) &&
             !next.equalsIgnoreCase(COMPONENT_HEADER) && 
             !next.equalsIgnoreCase(APPLICATION_HEADER) &&
             !next.equalsIgnoreCase(WEB_APP_HEADER))
      {
            
        // web_app section entries are of the form "param=value"
                    
        StringTokenizer st = new StringTokenizer(next, "=");
        // Same tokenizing as parseApplication: empty tokens are skipped and a missing value throws
        // NoSuchElementException, caught below.
        String param = st.nextToken().trim();
        String value = st.nextToken().trim();

        switch (getProperty(param))
        {
          case CMP_NAME:
            if (cmpName != null)
            {
              System.out.println(
                  "\nERROR: CMP_NAME specified twice in " + 
                  WEB_APP_HEADER + " section.");
              return false;
            }
            cmpName = value;
            break;
              
          case APP_DEPLOYMENT_NAME:
            if (app_name != null)
            {
              System.out.println("\nERROR: APP_DEPLOYMENT_NAME specified twice in " +
                  WEB_APP_HEADER + " section.");
              return false;
            }
            app_name = value;
            break;

          case WEB_APP_NAME:
            if (web_app_name != null)
            {
              System.out.println("\nERROR: WEB_APP_NAME specified twice in " +
                  WEB_APP_HEADER + " section.");
              return false;
            }
            web_app_name = value;
            break;

          case CONTEXT_ROOT:
            if (context_root != null)
            {
              System.out.println("\nERROR: CONTEXT_ROOT specified twice in " +
                  WEB_APP_HEADER + " section.");
              return false;
            }
            context_root = value;
            break;

          // Parsed with Boolean.valueOf, so only "true" in any letter case sets bound_flag.
          case BOUND:
            if (bound != null)
            {
              System.out.println("\nERROR: BOUND flag specified twice in " +
                  WEB_APP_HEADER + " section.");
              return false;
            }
            bound = value;
            bound_flag = Boolean.valueOf(bound).booleanValue();
            break;

          
          default:
            System.out.print(
                "\nERROR: invalid deploy_db.ini line:\n    >>" +
                next +
                "<<");
            return false;
        } // end of switch
      }                 
    } 
    catch (NoSuchElementException ex)
    {
      //These exception generated by StringTokenizer, indicate missing values
      System.out.println("ERROR: Invalid ini file - " +
          _iniFileName + ": line " + _lineNum +
          "\n");
      return false;
    }
    catch (IOException ex)
    {
      System.out.println("ERROR: Caught IOException parsing ini file - " +
              _iniFileName + " line " + _lineNum + ".\n");
      return false;
    }

    // Check that all the necessary data has been collected before
    // adding the application data to the deployInfo class.

    if (cmpName == null)
    {
      System.out.println("\nERROR: "+ WEB_APP_HEADER + " section must include a " + 
          CMP_NAME_STRING + " entry.");
      return false;
    }
    
    if (app_name == null)
    {
      System.out.println("\nERROR: " + WEB_APP_HEADER +
          " section must include an " +
          APP_DEPLOYMENT_NAME_STRING + " entry.");
      return false;
    }
    
    if (web_app_name == null)
    {
      System.out.println("\nERROR: " + WEB_APP_HEADER + 
          " section must include a " +
          WEB_APP_NAME_STRING + " entry.");
      return false;
    }

    if (context_root == null)
    {
      System.out.println("\nERROR: " + WEB_APP_HEADER +
          " section must include a " +
          CONTEXT_ROOT_STRING + " entry.");
      return false;
    }

    // A component must already be defined with the specified CMP_NAME.
    // If not, this is an error.

    Oc4jInstanceInfo oc4j = (Oc4jInstanceInfo) _oc4js.get(cmpName);

    if (oc4j == null)
    {
      System.out.println("\nERROR: CMP_NAME '" + cmpName +
          "' found in a " + WEB_APP_HEADER + " section has not been " +
          "defined in a " + COMPONENT_HEADER + " section.");
      return false;
    }

    // An application must already be defined with the specified APP_DEPL_NAME.
    // If not, this is an error.

    Oc4jAppInfo appInfo = oc4j.getAppInfo(app_name);
    // Both lookups match names exactly, so the matching [application] section must come before
    // this one in the file.
    if (appInfo == null)
    {
      System.out.println("\nERROR: APP_DEPL_NAME '" + app_name +
          "' found in a " + WEB_APP_HEADER + " section for component '" + 
          cmpName + "' has not been " +
          "defined in an " + APPLICATION_HEADER + " section.");
      return false;
    }

    // An Oc4jWebAppInfo class must not already exist for this
    // web-app's name.

    Oc4jWebAppInfo webAppInfo = appInfo.getWebAppInfo(web_app_name);
    // getWebAppInfo reads the same table that addWebAppInfo fills, so a name already added,
    // including an [application] section's inline WEB_APP_NAME, is rejected here.
    if (webAppInfo != null)
    {
      System.out.println("\nERROR: found more than one " + WEB_APP_HEADER +
          " section with WEB_APP_NAME equal to '" + web_app_name +
          "' for component '" + cmpName + "'.");
      return false;
    }

    // As with applications, the web-app is stored in every branch; only the printed message
    // depends on bound_flag and hasBeenDistributed.
    if (bound_flag)
    {
      System.out.println("Skipping web-app '" + web_app_name +
          "', already bound to for application '" + app_name + "'.");
    }
    else if (oc4j.hasBeenDistributed())
    {
      System.out.println("Ignoring web-app '" + web_app_name + 
          " - target OC4J instance '" + cmpName + 
          "' has already been distributed.  New web-apps may not be bound.");
    }
    else
    {
      System.out.println("Adding web-app '" + web_app_name + "' to application '" + app_name + "' for component '" + cmpName + "'.");
    }

    // Add the new Oc4jWebAppInfo class to the Oc4jAppInfo class.


    webAppInfo = new Oc4jWebAppInfo(cmpName, app_name,
                                    web_app_name, context_root, bound_flag);
    
    // Oc4jAppInfo keys its table by web-app name and sets its bindings flag when this entry is not
    // bound.
    appInfo.addWebAppInfo(webAppInfo);

    return true;

  } 

  /**
   * Maps a key to its code by exact, case-sensitive comparison, so "cmp_name" or "CMP_NAME "
   * returns -1; -1 matches no case label and lands in each parser's default error.
   */
  private int getProperty(String param)
  {
    if (param.equals(CMP_NAME_STRING))
    {
      return CMP_NAME;
    }
    
    if (param.equals(HTTP_PORT_STRING))                
    {
      return HTTP_PORT;
    }

    if (param.equals(JMS_PORT_STRING))                
    {
      return JMS_PORT;
    }
    
    if (param.equals(RMI_PORT_STRING))
    {
      return RMI_PORT;
    }
    
    if (param.equals(APP_LOCATION_STRING))
    {
      return APP_LOCATION;
    }
    
    if (param.equals(APP_DEPLOYMENT_NAME_STRING))
    {
      return APP_DEPLOYMENT_NAME;
    }

    if (param.equals(WEB_APP_NAME_STRING))
    {
      return WEB_APP_NAME;
    }

    if (param.equals(CONTEXT_ROOT_STRING))
    {
      return CONTEXT_ROOT;
    }

    if (param.equals(BOUND_STRING))
    {
      return BOUND;
    }

    if (param.equals(DEPLOYED_STRING))
    {
      return DEPLOYED;
    }

    if (param.equals(DISTRIBUTED_STRING))
    {
      return DISTRIBUTED;
    }

    if (param.equals(JVM_OPTION_STRING))
    {
      return JVM_OPTION;
    }

    if (param.equals(OC4J_OPTION_STRING))
    {
      return OC4J_OPTION;
    }

    return -1;
  }


  /**
   * Returns what the last getNextLine left without reading anything; init's loop uses it to see
   * the header a parser stopped on.
   */
  private String currentLine() 
  {
    return _currentLine;
  }

  /**
   * getNextLine() reads lines from the deploy_db.ini file until it gets
   * a non-comment line.  This line is set into the _currentLine variable
   * and returned as the value of this method.
   */
  private String getNextLine() throws IOException
  {
    String line = null;
    // At end of file readLine returns null, which becomes _currentLine and ends the loops in init
    // and in the parsers.
    while ((line = _deployReader.readLine()) != null)
    {
      line = line.trim();
      // Counted before the comment test, so skipped lines still advance the reported line number.
      ++_lineNum;
      // Lines are trimmed first, so an indented ";" comment or a line of only spaces is skipped
      // too.
      if (line.startsWith(";") || line.equals(""))
      {
        continue;
      }
      break;
    }
 

    _currentLine = line;
    return _currentLine;

  } 
}
