package oracle.j2ee.tools.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;

//-------------------------------------------------------------------------------
//Program to deploy applications to Oc4j servers.
//-------------------------------------------------------------------------------
public class DbOc4jDeploy
{
  // defines
  private static final int ORACLE_HOME  = 1;
  private static final int JDK_HOME     = 2;
  private static final int INIFILE      = 3;
  private static final int NODELIST     = 4;
  private static final int LOCALNODE    = 5;
  private static final int PASSWORD     = 6;
  private static final int DEBUG        = 7;
  private static final int HELP         = 8;
  
  /**
   * Exit codes returned by deploy() and passed to System.exit; 0 means every step succeeded.
   */
  private static final int INVALID_USAGE   = 1;
  private static final int BAD_INIFILE     = 2;
  private static final int CREATE_FAILED   = 3;
  private static final int STARTUP_FAILED  = 4;
  private static final int DEPLOY_FAILED   = 5;
  private static final int BIND_FAILED     = 6;
  private static final int SHUTDOWN_FAILED = 7;
  private static final int IO_ERROR        = 8;
  private static final int CLUSTER_ERROR   = 9;

  /**
   * These are literal markers searched for in the templates; "%s" is plain text, not a format
   * specifier.
   */
  private static final String HTTP_PORT_VARNAME = "%s_oc4jWebsitePort%";
  private static final String RMI_PORT_VARNAME  = "%s_oc4jRmiPort%";
  private static final String JMS_PORT_VARNAME  = "%s_oc4jJmsPort%";
  /**
   * The templates sit in each instance's config directory, and the filled-in file is written
   * beside each one without the ".sbs" suffix.
   */
  private static final String HTTP_TEMPLATE_FILENAME = "http-web-site.xml.sbs";
  private static final String RMI_TEMPLATE_FILENAME  = "rmi.xml.sbs";
  private static final String JMS_TEMPLATE_FILENAME  = "jms.xml.sbs";
  private static final String TEMPLATE_JAR_NAME = "template_db.jar";

  private static final String DEBUG_PREFIX = "#### DEBUG ";

  /**
   * Relative to oracleHomeDir, which always ends with a separator.
   */
  private static final String DEFAULT_DEPLOY_INI = 
    "oc4j" + File.separator + "j2ee" + 
    File.separator + "deploy_db.ini";
  
  // variables
  private String           oracleHomeDir = null;
  private String               j2eeHomeDir = null;
  private String              jdkHomeDir = null;
  private String               iniFileName = null;
  private String[]        allNodesList = null;
  private String[] remoteNodesList          = null;
  private String                 localNode;
  /**
   * Used unless -password is given. It is masked only in the debug output.
   */
  private String                password = "welcome";
  private boolean                    debug = false;
  private Method        executeMethod      = null;
  
  private DbOc4jDeployInfo deployInfo = null;
  
  //-----------------------------------------------------------------------------
  // main()
  //
  // parameters: args - as specified by the user on the command line
  //
  // value:      none
  //
  // global vars: none
  //
  public static void main(String[] args)
  {
    // The value returned by deploy() becomes the process exit status.
    System.exit(new DbOc4jDeploy().deploy(args));
  }
  
  //-----------------------------------------------------------------------------
  // deploy()
  //
  // parameters: args - as specified by the user on the command line
  //
  // value:      returns an int indicating the exit code
  //
  // global vars: modifies oracleHomeDir, jdkHomeDir, iniFileName . . .
  //
  public int deploy(String[] args)
  {
    int exitCode = 0;
    
    // Process command line options
    for (int i = 0; i < args.length; i++)
    {
      // An unrecognized or malformed flag parses to 0, which matches no case and ends in
      // INVALID_USAGE. The message was already printed by parseCommandLineFlag.
      switch (parseCommandLineFlag(args[i]))
      {
        case (ORACLE_HOME):
          // Each option that takes a value consumes the next argument. An i equal to args.length
          // means the flag was the last argument.
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-oraclehome' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          oracleHomeDir = args[i];
          // A trailing separator is guaranteed because later paths are built by plain
          // concatenation, e.g. "/u01/ora" becomes "/u01/ora/" and then "/u01/ora/jdk/".
          if (!oracleHomeDir.endsWith(File.separator))
          {
            oracleHomeDir = oracleHomeDir + File.separator;
          }
          break;
        
        case (JDK_HOME):
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-jdkhome' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          jdkHomeDir = args[i];
          if (!jdkHomeDir.endsWith(File.separator))
          {
            jdkHomeDir = jdkHomeDir + File.separator;
          }
          break;
          
        case (INIFILE):
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-inifile' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          iniFileName = args[i];
          break;
          
        case (NODELIST):
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-nodelist' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          
          // StringTokenizer skips empty fields, so "a,,b" yields two nodes. An empty argument
          // yields none, and the local-node check below then rejects it.
          StringTokenizer tokens = new StringTokenizer(args[i], ",");
          allNodesList = new String[tokens.countTokens()];
          for (int j = 0; j < allNodesList.length; j++)
          {
            allNodesList[j] = tokens.nextToken();
          }
          break;
        
        case (LOCALNODE):
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-localnode' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          localNode = args[i]; 
          break;
        
        case (PASSWORD):
          i++;
          if (i == args.length)
          {
            System.out.println("\nERROR: Option '-password' requires an " +
                               "argument.");
            usage(); 
            return INVALID_USAGE;
          }
          password = args[i]; 
          break;
        
        case (DEBUG):
          debug = true;
          break;
          
        case (HELP):
          usage();
          return INVALID_USAGE;
        
        default:
          return INVALID_USAGE;
      }
    }
    
    // Checked after all arguments are read, so the flags may come in any order.
    if (oracleHomeDir == null)
    {
      System.out.println("\nERROR:  Option '-oraclehome' was not specified.");
      usage(); 
      return INVALID_USAGE;      
    }
    
    // -localnode without -nodelist is accepted and has no effect.
    if (allNodesList != null)
    {
      if (localNode == null)
      {
        System.out.println("\nERROR:  The local node name must be " +
                           "specified with the '-localnode' flag " +
                           "when the '-nodelist' option is used.");
        usage(); 
        return INVALID_USAGE;
      }
      
      // verify that the local node is in the list of nodes
      int localNodeIndex = -1;
      for (int j = 0; j < allNodesList.length; j++)
      {
        if (allNodesList[j].equals(localNode))
        {
          localNodeIndex = j;
          break;
        }
      }
      if (localNodeIndex == -1)
      {
        System.out.println("\nERROR:  The name denoted by the '-localnode' " +
                           "option must be included in the list of nodes " +
                           "specified by the '-nodelist' option.");
        usage(); 
        return INVALID_USAGE;
      }
        
      // create the nodes list
      remoteNodesList = new String[allNodesList.length - 1];
      for (int i = 0; i < remoteNodesList.length; i++)
      {
        if (i < localNodeIndex)
        {
          remoteNodesList[i] = allNodesList[i];
        }
        else
        {
          remoteNodesList[i] = allNodesList[i + 1];
        }
      }
    }
    
    // Default the JDK home directory, if not specified
    if (jdkHomeDir == null)
    {
      jdkHomeDir = oracleHomeDir + "jdk" + File.separator;
    }
      
    // Set the location of the J2EE home directory
    j2eeHomeDir = oracleHomeDir + "oc4j" + File.separator +
                  "j2ee" + File.separator + "home" + File.separator;
      
    // Parse the deploy_db.ini file
    if (iniFileName == null)
    {
      iniFileName = oracleHomeDir + DEFAULT_DEPLOY_INI;
    }
    
    deployInfo = new DbOc4jDeployInfo();
    deployInfo.useDeployIniFile(iniFileName);
    // If the ini file yields nothing to deploy, the program exits with BAD_INIFILE before any
    // instance is touched.
    if (!deployInfo.init())
    {
      System.out.println("\nNo valid applications to deploy - exiting\n");
      return BAD_INIFILE;
    }
    
    Process process = null;
    StreamEater errorEater = null;
    StreamEater outputEater = null;
    
    // first detect whether we're on a shared drive
    // (so that the we will know whether/how to propagate files)
    boolean sharedPath = false;
    // The shared-path test only runs when a node list is given. It decides between per-node copies
    // on the shared disk and ClusterCmd transfers.
    if (allNodesList != null)
    {
      try
      {
        sharedPath = Cluster.isSharedPath(oracleHomeDir + "oc4j" + 
                                        File.separator + "j2ee",
                                        allNodesList);
                         
        if (sharedPath)
        { System.out.println("Detected a shared file system."); }
      }
      catch (InvalidNodeListException ine)
      {
        System.out.flush();
        System.out.println("ERROR: caught exception testing for shared drive:");
        ine.printStackTrace();  
        return CLUSTER_ERROR;
      }
      catch (SharedDeviceException sde)
      {
        System.out.flush();
        System.out.println("ERROR: caught exception testing for shared drive:");
        sde.printStackTrace();
        return CLUSTER_ERROR;
      }
    }

    // this gets used when we need to take action based on a Windows platform.
    boolean isWindows;
    String os_name = System.getProperty("os.name", "");
    // Case-insensitive substring test on os.name. An unset property gives "", which counts as
    // non-Windows.
    if (os_name.toUpperCase().indexOf("WIN") != -1)
    { isWindows = true; }
    else
    { isWindows = false; }

    // for tar files, we need a temporary directory
    String tempDir = System.getProperty("java.io.tmpdir", "");
        
    //--------------------------------------------------------------------
    // ***** MAIN LOOP *****
    //    for each OC4J instance not already distributed:
    //       if it doesn't exist, instantiate it
    //       if it needs to be started or have anything deployed or bound:
    //          start it
    //          for each app that still requires it:
    //             deploy it
    //             for each web app that still requires it:
    //                bind it
    //          stop it
    //       if there were no errors and a node list was given:
    //          on a shared drive, copy the instance for each remote node
    //          otherwise, copy the instance to the remote nodes with ClusterCmd
    //    if ClusterCmd was used, propagate j2ee/oc4j_applications
    //--------------------------------------------------------------------

    ClusterCmd clusterCmd = null;
    // Set once any ClusterCmd propagation completes without a ClusterException, even if a call
    // returned false. It gates the oc4j_applications propagation after the loop, which reuses the
    // last ClusterCmd created.
    boolean clusterCmdUsed = false;

    Enumeration instances = deployInfo.getDeployInfo();
    while (instances.hasMoreElements())
    {
      Oc4jInstanceInfo oc4jInstanceInfo = (Oc4jInstanceInfo)
                                          instances.nextElement();
      
      // Instances already marked as distributed are skipped entirely: they are not created,
      // started, deployed or propagated.
      if (oc4jInstanceInfo.hasBeenDistributed())
      { continue; }
      
      String oc4jInstanceName = oc4jInstanceInfo.getOc4jInstanceName();
      
      String instanceDirString = oracleHomeDir + "oc4j" + File.separator + 
                                 "j2ee" + File.separator + oc4jInstanceName;
      String instanceDirStringSlash = instanceDirString + File.separator;
      File instanceDir = new File(instanceDirStringSlash);
      
      // Make sure that we have an instance.  We'll instantiate one if
      // necessary and insert its ports into the config files.

      // first check to see if the instance already exists
      if (instanceDir.exists())
      {
        System.out.println("OC4J instance '" + oc4jInstanceName + 
                         "' already exists.");
      }       
      else
      {
        // if instance doesn't exist, instantiate the instance.
        System.out.print("Creating OC4J instance '" + oc4jInstanceName + "'...");

        // 1. make the instance/directory
        if (!instanceDir.mkdir())
        {
          System.out.flush();
          System.out.println("\nERROR: Could not create directory "
                           + instanceDirStringSlash);
          exitCode = CREATE_FAILED;
          continue;
        }

        try
        {
        // 2. unjar the template file
          if (!unjarTemplateJarfile(instanceDirStringSlash))
          {
            exitCode = CREATE_FAILED;
            continue;
          }
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("\nERROR unjarring template jarfile:");
          e.printStackTrace();
          exitCode = CREATE_FAILED;
          continue;
        }

        try
        {
        // 3. insert ports into config files
          if (!(   insertVarIntoFile(HTTP_PORT_VARNAME,
                                   oc4jInstanceInfo.getHttpPort(),
                                   instanceDirStringSlash + "config" + File.separator + HTTP_TEMPLATE_FILENAME)
                && insertVarIntoFile(RMI_PORT_VARNAME,
                                   oc4jInstanceInfo.getRmiPort(),
                                   instanceDirStringSlash + "config" + File.separator + RMI_TEMPLATE_FILENAME)
                && insertVarIntoFile(JMS_PORT_VARNAME,
                                   oc4jInstanceInfo.getJmsPort(),
                                   instanceDirStringSlash + "config" + File.separator + JMS_TEMPLATE_FILENAME)))
          {
            System.out.flush();
            System.out.println("\nERROR: could not instantiate port info in config files");
            exitCode = CREATE_FAILED;
            continue;
          }
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("\nERROR instantiating port info in config files:");
          e.printStackTrace();
          exitCode = CREATE_FAILED;
          continue;
        }

        System.out.println("done.");
      }

      // Don't start up the instance if no apps need to be deployed or bound
      if (!oc4jInstanceInfo.hasDeployments() && !oc4jInstanceInfo.hasBindings())
      {
        continue;
      }

      String startCommand;

      String instanceOc4jOptions = oc4jInstanceInfo.getOc4jOptions();
      String instanceJvmOptions  = oc4jInstanceInfo.getJvmOptions();
      
      // The option strings are joined with no separator of their own, so each must be empty or end
      // in a space. With JVM options "-Xmx256m " and no OC4J options this gives "<jdk>bin/java
      // -Xmx256m -jar <j2ee home>oc4j.jar -config <instance>/config/server.xml".
      startCommand = jdkHomeDir + "bin" + File.separator + "java " +
                     instanceJvmOptions + "-jar " + j2eeHomeDir + 
                     "oc4j.jar " + instanceOc4jOptions + "-config " + 
                     instanceDirStringSlash + "config" + File.separator +
                     "server.xml";
    
      // Start up the server
      process = null;
      errorEater = null;
      outputEater = null;
      ThreadInterrupter startupInterrupter = null;
      boolean goodStart = false;
      try
      {
        try
        {
          if (debug)
          {
            System.out.println("\n" + DEBUG_PREFIX + "Start command = \n" +
                           DEBUG_PREFIX + startCommand + "\n");
            System.out.println("Starting OC4J instance '" + oc4jInstanceName +
                           "'.");
          }
          else
          {
            System.out.print("Starting OC4J instance '" + oc4jInstanceName +
                         "'...");
          }

          // Runtime.exec(String) splits the command on whitespace, so none of the directories in
          // it may contain spaces.
          process = Runtime.getRuntime().exec(startCommand);

          BufferedReader outputReader =
              new BufferedReader(new InputStreamReader(
                                  process.getInputStream()));

          // Bounds the wait for the startup line to 120 seconds. The interrupter interrupts this
          // thread and destroys the server, which ends its stdout, and the check after the read
          // loop reports the interrupt as a timeout.
          startupInterrupter = new ThreadInterrupter(
                                                Thread.currentThread(), 120);
          startupInterrupter._process = process;
          startupInterrupter.start();

          BufferedReader errorReader = 
              new BufferedReader(new InputStreamReader(
                                  process.getErrorStream()));

          String prefix = "##-" + oc4jInstanceName + " Error Output-##";
          if (debug)
          {
            System.out.println("");
            // stderr is drained on its own thread while this thread reads stdout, so the server
            // cannot stall on a full error pipe before printing its startup line.
            errorEater = new StreamEater(errorReader, System.out, prefix);
          }
          else
          {
            errorEater = new StreamEater(errorReader);
          }

          errorEater.start();

          // Startup counts as successful when any stdout line contains this text. Reaching the end
          // of stdout without it means the start failed.
          String success = "initialized";

          String line;
          prefix = "##-" + oc4jInstanceName + " Output-##";
          while ((line = outputReader.readLine()) != null)
          {
            if (debug)
            {
              System.out.println(prefix + line);
            }
            if (line.indexOf(success) != -1)
            {
              System.out.println("done.");
              goodStart = true;
              break;
            }
          }
          if (Thread.interrupted())
          { throw new InterruptedIOException(); }

          // Cancels the timer once a verdict is reached, so it cannot interrupt this thread during
          // deployment.
          startupInterrupter.interrupt();

          if (!goodStart)
          {
            if (debug)
            {
              System.out.println("Startup of '" + oc4jInstanceName + "' FAILED!");
            }
            else
            {
              System.out.println("FAILED!");
            }
          }
          // stdout keeps being drained after the success line, for the same reason stderr is.
          if (debug)
          {
            outputEater = new StreamEater(outputReader, System.out, prefix);
          }
          else
          {
            outputEater = new StreamEater(outputReader);
          }

          outputEater.start();
        }
        catch (InterruptedIOException iioe)
        {
          System.out.println("FAILED! - timed out");
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("\nERROR starting OC4J instance:");
          e.printStackTrace();
          exitCode = STARTUP_FAILED;
          continue;
        }
        finally
        {
          // Runs on every exit from the startup block, including the timeout and the catch-all.
          // Without a confirmed start, the timer is cancelled, the server process is destroyed,
          // the instance is marked with deploy errors and the loop moves to the next instance. The
          // outer finally then skips shutdown because goodStart is false.
          if (!goodStart)
          {
            if (startupInterrupter != null)
            { startupInterrupter.interrupt(); }
            if (process != null)
            { process.destroy(); }
            oc4jInstanceInfo.setDeployErrors(true);
            exitCode = STARTUP_FAILED;
            continue;
          }
        }
    
        // now for each app that this instance needs to deploy
        Iterator appInfos = oc4jInstanceInfo.getAllAppInfo();
        while (appInfos.hasNext())
        {
          Oc4jAppInfo appInfo = (Oc4jAppInfo)appInfos.next();
          String appname = appInfo.getAppName();
      
          // Apps already marked as deployed are not redeployed, but their web apps that are not
          // yet bound are still bound.
          if (!appInfo.deployedSuccessfully())
          {
            String[] execArgs = {"ormi://localhost:" + 
                                oc4jInstanceInfo.getRmiPort(),
                                "admin", password, "-deploy",
                                "-file", appInfo.getAppLocation(),
                                "-deploymentName", appname };
    
            //NOTE: execString is only used by the debug output. It is a
            //pseudo command equivalent to the deployment that is executed,
            //with the admin password redacted.
            String execString = jdkHomeDir + "bin" + File.separator +
                                "java -jar " + j2eeHomeDir +
                                "admin.jar " +
                                "ormi://localhost:" + 
                                oc4jInstanceInfo.getRmiPort() +
                                " admin <admin_password> -deploy " +
                                "-file " + appInfo.getAppLocation() +
                                " -deploymentName " + appname;
    
            System.out.println("Deploying app '" + appname +
                               "' to OC4J instance '" + oc4jInstanceName + 
                               "'...");
    
            if (debug)
            {
              System.out.println("\n" + DEBUG_PREFIX + "Deployment command = \n" +
                              DEBUG_PREFIX + execString);
            }
    
            // Now execute the deploy command
            try
            {
              // The argument array is wrapped in an Object[] so that invoke passes it as the
              // single String[] parameter instead of spreading its elements. The null receiver
              // requires executeCommand to be static.
              getExecuteMethod().invoke(null, new Object[] {execArgs});
    
              System.out.println("Application '" + appname +
                                  "' deployed successfully.");
    
              appInfo.setDeploySuccess(true);
            }
            catch (Throwable t)
            {
              System.out.flush();
              System.out.println("ERROR: Caught exception while deploying '" +
                                appname + "' to '" + oc4jInstanceName + "':");
              t.printStackTrace();
              oc4jInstanceInfo.setDeployErrors(true);
              exitCode = DEPLOY_FAILED;
              // A failed deploy skips that app's bindings and goes on to the next app.
              // DEPLOY_FAILED overwrites any earlier exit code, whereas bind, shutdown and cluster
              // failures set it only while it is still 0.
              continue;
            }
          }
    
          // now for each bind for that app
          Iterator webAppInfos = appInfo.getAllWebAppInfo();
          while (webAppInfos.hasNext())
          {
            Oc4jWebAppInfo webAppInfo = (Oc4jWebAppInfo)webAppInfos.next();
    
            if (!webAppInfo.boundSuccessfully())
            {
              String webappname = webAppInfo.getWebAppName();
              String contextRoot = webAppInfo.getContextRoot();
    
              String[] bindArgs = {"ormi://localhost:" + oc4jInstanceInfo.getRmiPort(),
                                   "admin", password, "-bindWebApp", appname,
                                   webappname, "http-web-site", contextRoot };
    
              System.out.println("Binding web app '" + webappname + "' to http-web-site' " +
                                 "for application '" + appname + "' in OC4J instance '" +
                                 oc4jInstanceName + "'");
    
              try
              {
                getExecuteMethod().invoke(null, new Object[] {bindArgs});
                System.out.println("Web app '" + webappname + "' bound successfully.");
                webAppInfo.setBindSuccess(true);
              }
              catch (Throwable t)
              {
                System.out.flush();
                System.out.println("ERROR: Caught exception while binding web app '" +
                                webappname + "' to http-web-site:");
                t.printStackTrace();
                oc4jInstanceInfo.setDeployErrors(true);
                // Recorded only if nothing earlier set the exit code, so an earlier create,
                // startup or deploy failure keeps precedence.
                if (exitCode == 0)
                { exitCode = BIND_FAILED; }
              }
            }
          }
        }
      }
      finally
      {
        // Shut down the server
        if (goodStart)
        {
          String[] shutdownArgs = {"ormi://localhost:" + oc4jInstanceInfo.getRmiPort(),
                                   "admin", password, "-shutdown"};
    
          System.out.println("Stopping OC4J instance '" + oc4jInstanceName + "'...");
          if (debug)
          {
            System.out.print("\n" + DEBUG_PREFIX + "Stop arguments = \n" +
                                      DEBUG_PREFIX);
            for (int i = 0; i < shutdownArgs.length; i++)
            {
              // the admin password is not printed
              System.out.print((i == 2 ? "<admin_password>" : shutdownArgs[i]) + " ");
            }
            System.out.print("\n...");
          }
    
          boolean cleanShutdown = false;
          try
          {
            // invoke the shutdown
            getExecuteMethod().invoke(null, new Object[] {shutdownArgs});
    
           ThreadInterrupter interrupter = new ThreadInterrupter(
                                                 Thread.currentThread(), 60);
           interrupter.start();
    
            try
            {
              // If the interrupter fires after 60 seconds, waitFor throws InterruptedException and
              // the forced termination below follows.
              process.waitFor();
              interrupter.interrupt();
              cleanShutdown = true;
              System.out.println("OC4J instance '" + oc4jInstanceName +
                                 "' was stopped successfully.\n");
            }
            catch (InterruptedException ie)
            {
              System.out.println("Timed out waiting for OC4J instance '" +
                                 oc4jInstanceName + "' to shut down.");
            }
          }
          catch (Throwable t)
          {
            if (exitCode == 0)
            {
              exitCode = SHUTDOWN_FAILED;
            }
            System.out.flush();
            System.out.println("ERROR: Caught exception while attempting to " +
                               "stop OC4J instance '" + oc4jInstanceName + "':");
            t.printStackTrace();
          }
    
          // Reached when the admin shutdown threw or the 60-second wait ran out. After destroy()
          // the process gets another 60 seconds to end.
          if (!cleanShutdown)
          {
            // waited too long for the app to verify the shutdown.
            // kill the process.
            System.out.println("Attempting to terminate the '" + oc4jInstanceName +
                               "' OC4J process forcefully.");
            process.destroy();
    
            try
            {
              ThreadInterrupter interrupter = new ThreadInterrupter(Thread.currentThread(), 60);
              interrupter.start();
              process.waitFor();
              interrupter.interrupt();
              System.out.println("The '" + oc4jInstanceName + "' OC4J instance was terminated successfuly.");
            }  
            catch (InterruptedException ie)
            {
              System.out.flush();
              System.out.println("ERROR:  Could not terminate the '" + oc4jInstanceName +
                               "' OC4J instance.");
              if (exitCode == 0)
              { exitCode = SHUTDOWN_FAILED; }
            }
          }
        }
    
        // close the reader and process streams
        if (errorEater != null && !debug)
        { errorEater.close(); }
    
        if (outputEater != null && !debug)
        { outputEater.close(); }
      }

      // now if this instance hasn't thrown any errors, and it's
      // in a cluster, propagate it
      if (!oc4jInstanceInfo.getDeployErrors() && allNodesList != null)
      {
        boolean propagateSucceeded = true;
 
        // empty directory buffer, which we may not need to allocate
        byte[] buffer = null;  

        if (sharedPath)
        {
          // for each node, create the directory and then copy 
          // the original instance over
          for (int j = 0; j < remoteNodesList.length; j++)
          {
            System.out.println("Propagating instance to node '" + 
                               remoteNodesList[j] + "'.");
            
            // 1.  create the directory on this cluster node
            String destInstanceDirString = instanceDirString + "_" + 
                                           remoteNodesList[j] + File.separator;
            File destInstanceDir = new File(destInstanceDirString);
            if (!destInstanceDir.mkdir())
            {
              System.out.flush();
              System.out.println("ERROR: Could not create directory " +
                                 destInstanceDirString + " for OC4J instance '"
                                 + oc4jInstanceName + "' on node '" +
                                 remoteNodesList[j] + "'.");
              propagateSucceeded = false;
              continue;
            }
            
            // 2.  copy our instance to the other node
            if (buffer == null)
            {
              buffer = new byte[4096];
            }
            
            if (!copyDirContents(instanceDir, destInstanceDir, buffer))
            {
              propagateSucceeded = false;
            }
          }
        }
        else // not a shared drive
        {
          // copy the instance directory, using the ClusterCmd class 
          try
          {
            System.out.println("Propagating instance to nodes in nodelist.");
            clusterCmd = new ClusterCmd();
            // On Windows the directory is created and then filled, and the copy is attempted even
            // when directory creation reported false. Elsewhere the instance is sent with tar
            // through tempDir.
            if (isWindows)
            {
              if (!clusterCmd.createDirInNodes(remoteNodesList,
                                               instanceDirStringSlash))
              {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.createDirInNodes() " +
                                   "returned false.");
                propagateSucceeded = false;
                if (exitCode == 0)
                { exitCode = CLUSTER_ERROR; }
              }

              if (!clusterCmd.copyDirContentsToNodes(remoteNodesList,
                                                     instanceDirStringSlash))
              {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.copyDirContentsToNodes() " +
                                   "returned false.");
                propagateSucceeded = false;
                if (exitCode == 0)
                { exitCode = CLUSTER_ERROR; }
              }
            }
            else 
            {
              // OS is not Microsoft Windows.  Use tar.
              if (!clusterCmd.copyFilesByTar(remoteNodesList,
                                             instanceDirStringSlash,
                                             tempDir))
              {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.copyFilesByTar() " +
                                   "returned false.");
                propagateSucceeded = false;
                if (exitCode == 0)
                { exitCode = CLUSTER_ERROR; }
              }
            }
            clusterCmdUsed = true;
          }
          catch (ClusterException ce)
          {
            System.out.flush();
            System.out.println("\nERROR: Caught ClusterException while " +
                               "copying files:");
            ce.printStackTrace();
            propagateSucceeded = false;
            if (exitCode == 0)
            { exitCode = CLUSTER_ERROR; }
          }
        }
        // Only a copy that succeeded for every remote node marks the instance as distributed.
        oc4jInstanceInfo.setDistributed(propagateSucceeded);
      }
    }
    // -------  end of loop through instances ------------

    // propagate the oc4j_applications
    if (clusterCmdUsed)
    {
      // copy the oc4j_applications directory, using the ClusterCmd class 
      System.out.print("Propagating j2ee/oc4j_applications files...");

      String oc4jAppsDirName =   oracleHomeDir + "oc4j" + File.separator 
                               + "j2ee" + File.separator + "oc4j_applications" 
                               + File.separator;

        // oc4j_applications is sent once, after all instances, using the same Windows or tar
        // choice as for the instances. The result of createDirInNodes is not checked.
        try
        {
          if (isWindows)
          {
            clusterCmd.createDirInNodes(remoteNodesList, oc4jAppsDirName);
            if (!clusterCmd.copyDirContentsToNodes(remoteNodesList, 
                                                   oc4jAppsDirName))
            {
              System.out.println("FAILED!");
              if (exitCode == 0)
              { exitCode = CLUSTER_ERROR; }
            }
          }
          else
          {
            // OS is not Microsoft Windows.  Use tar.
            if (!clusterCmd.copyFilesByTar(remoteNodesList, 
                                           oc4jAppsDirName, tempDir))
            {
              System.out.println("FAILED!");
              if (exitCode == 0)
              { exitCode = CLUSTER_ERROR; }
            }
          }
          System.out.println("done.");
        }
        catch (ClusterException ce)
        {
          System.out.flush();
          System.out.println("\nERROR: Caught ClusterException while " +
                             "propagating j2ee/application dir:");
          ce.printStackTrace();
          if (exitCode == 0)
          { exitCode = CLUSTER_ERROR; }
        }
      }      
    
    // finally, renaming deploy_db.ini and write new one out containing
    // deployment information
    boolean goodRename = false;
    long now = System.currentTimeMillis();
    // The backup name carries the current time in milliseconds, as in deploy_db.ini.<millis>.bak,
    // so backups from successive runs get different names.
    String oldFilename = iniFileName + "." + now + ".bak";
    File oldfile = new File(oldFilename);
    File inifile = new File(iniFileName);
    
    System.out.println("Copying " + iniFileName + " to " + 
                       oldFilename + ".");
    try
    {
      // renameTo reports most failures by returning false rather than throwing. In that case the
      // original file stays in place and no results are written.
      goodRename = inifile.renameTo(oldfile);
    }
    catch (Throwable t)
    {
      System.out.flush();
      System.out.println("\nERROR: Caught exception while renaming " + 
                         iniFileName + " to " + oldFilename + ":");
      t.printStackTrace();
      exitCode = IO_ERROR;
    }
    
    if (goodRename)
    {
      File outiniFile = new File(iniFileName);
      BufferedWriter writer = null;
      
      System.out.println("Writing results to " + iniFileName + ".");
      try
      {
        writer = new BufferedWriter(new FileWriter(outiniFile));
        deployInfo.write(writer);
        // Flushed here so that a failed write of the buffered results is reported.
        writer.flush();
      }
      catch (IOException ioe)
      {
        System.out.flush();
        System.out.println("\nERROR: Caught exception while writing results " +
                           "to " + iniFileName + ":");
        ioe.printStackTrace();
        exitCode = IO_ERROR;
      }
      finally
      {
        // close the writer
        if (writer != null)
        {
          try
          { writer.close(); }
          catch (IOException ioe) { }
        }
      }
    }
    
    System.out.flush();
    return exitCode;
  }
  //end method deploy
  
  
  // initialize the (private) executeMethod member, if needed
  private Method getExecuteMethod() 
    throws ClassNotFoundException, NoSuchMethodException
  {
    // The admin console class is loaded by name on first use and the Method is cached. If the
    // class or method cannot be found, the exception surfaces in the Throwable handlers as a
    // deploy, bind or shutdown failure.
    if (executeMethod == null)
    {
      Class c = Class.forName("com.evermind.client.orion.Oc4jAdminConsole");

      executeMethod =  c.getMethod("executeCommand", 
        new Class[] {String[].class});
    }

    return executeMethod;
  }
  
  //-----------------------------------------------------------------------------
  // getListOfFiles()
  //
  // parameters: dir         - Directory to recursively check
  //             includeDirs - whether to include the directory itself in the
  //                           returned list of files
  //
  // value:      Vector of absolute pathnames of files and directories under
  //             the specified directory
  //
  // global vars: none
  //
  private Vector getListOfFiles(File dir, boolean includeDirs)
  {
    // Entries are collected depth first, each directory before its contents. With includeDirs, the
    // starting directory is appended last.
    Vector files = new Vector();
    _getListOfFiles(dir, files);
    if (includeDirs)
    { files.add(dir.getAbsolutePath()); }
    return files;
  }
  //end method getListOfFiles
  
  
  // Recursive helper for getListOfFiles()
  private void _getListOfFiles(File dir, Vector files)
  {
    // dir must be a readable directory, because listFiles returns null otherwise.
    File[] allFiles = dir.listFiles();
    for (int i = 0; i < allFiles.length; i++)
    {
      File curFile = allFiles[i];
      files.add(curFile.getAbsolutePath());
      
      // if the file is a directory, recurse
      if (curFile.isDirectory())
      { _getListOfFiles(curFile, files); }
    }
  }
  //end method _getListOfFiles
  
  //-----------------------------------------------------------------------------
  // unjarTemplateJarfile() : Create an oc4j instance in the specified directory
  // from the template jarfile.
  //
  // parameters: destDir       - The absolute path to the directory where the
  //                             instance's contents will go.
  //
  // value:      returns true if it unjarred successfully; failures are
  //             thrown as exceptions
  //
  // global vars: j2eeHomeDir
  //
  private boolean unjarTemplateJarfile(String destDir)
      throws IllegalArgumentException, FileNotFoundException,
      IOException
  {
    InputStream      jarIn    = null;
    FileOutputStream fileOut = null;

    // Make sure we have a writeable (existing) directory
    if (!(new File(destDir)).canWrite())
    {
      throw new FileNotFoundException("Cannot write to directory " + destDir);
    }
    
    // ensure that destDir ends with a slash
    if (destDir.charAt(destDir.length() - 1) != File.separatorChar)
    {
      destDir = destDir + File.separatorChar;
    }
    
    String templateJarFilename =   j2eeHomeDir +
                                 TEMPLATE_JAR_NAME;
    
    JarFile jarFile = new JarFile(templateJarFilename);
    byte[] buffer = new byte[4096];

    try
    {
      // Walk the jarfile and recreate the instance in the directory
      Enumeration entries  = jarFile.entries();
      while (entries.hasMoreElements())
      {
        // Get the entry
        JarEntry entry = new JarEntry((ZipEntry) entries.nextElement());
        String entryName = destDir + entry.getName();
      
        // Directory entries get a single-level mkdir whose result is ignored. A file with missing
        // parents has them created by createNewFileRecursive, so the order of entries in the jar
        // does not matter.
        if (entry.isDirectory())
        {
          // We found a dir.  We should create it.
          File dirFile = new File(entryName);
          dirFile.mkdir();
          continue;
        }
        else
        {
          // it is a file.  Make sure that it exists
          File file = new File(entryName);
          if (!file.exists())
          {
            if (!createNewFileRecursive(file))
            {
              throw new IOException("Could not create file " + file);
            }
          }
        }

        // Reset for each entry so the finally block closes only this entry's streams.
        jarIn = null;
        fileOut = null;
        try
        { 
          jarIn = jarFile.getInputStream(entry);
          // An existing file is truncated and overwritten.
          fileOut = new FileOutputStream(entryName);
        
          int bytesRead = -1;
          // loop and write out the file/read bytes into the buffer
          // of size buffer.length
          while ((bytesRead = jarIn.read(buffer)) != -1)
          { fileOut.write(buffer, 0, bytesRead); }
        }
        finally
        {
          if (fileOut != null)
          { fileOut.close(); }
          if (jarIn != null)
          { jarIn.close(); }
        }
      }
    }
    finally
    {
      jarFile.close();
    }
    
    return true;
  }
  //end method unjarTemplateJarfile
  
  
  //----------------------------------------------------------------
  //
  //  createNewFileRecursive() - create a (possibly new) file at the
  //                             specified path
  //
  //  parameters: newFile - The file to attempt to create.
  //
  //  value: true if the file was created successfully
  //         false if it failed
  //
  //  global vars:
  //
  private boolean createNewFileRecursive(File newFile)
      throws IOException
  {
    String filename = newFile.getPath();

    // Loop through, making directories as necessary
    String dirName = "";
    // Rebuilds the path one component at a time, accepting both '/' and '\\' as separators and
    // collapsing repeated ones. A leading separator is kept so absolute paths stay absolute. For
    // "/a/b/f.txt" it checks "/a", then "/a/b", then "/a/b/f.txt".
    if (filename.charAt(0) == '/' || filename.charAt(0) == '\\')
    {
      // absolute path - keep the leading separator
      dirName += filename.charAt(0);
    }
    StringTokenizer tok = new StringTokenizer(filename, "/\\");
    while (tok.hasMoreTokens())
    {
      dirName += tok.nextToken();
      File dirFile = new File(dirName);
      
      if (!dirFile.exists())
      {
        // Only the final missing component is created as a file, and every earlier one becomes a
        // directory. If the full path already exists, the loop ends and true is returned.
        if (!tok.hasMoreTokens())
        {
          // It's the last token so it's the filename.
          // create the file
          return newFile.createNewFile();
        }
        else
        {
          // create this directory
          if (!dirFile.mkdir())
          {
            throw new IOException("Could not create directory " + dirName);
          }
        }
      }

      dirName += File.separator;
    }

    return true;
  }
  //end method createNewFileRecursive



  //-----------------------------------------------------------------------------
  // insertVarIntoFile() - Copies the .sbs template file to the config file
  //                       of the same name without the .sbs extension,
  //                       replacing the first occurrence of varName with varVal
  //
  // parameters: varName          - the variable to replace
  //             varVal           - the value to insert in its place
  //             templateFilename - the .sbs template file
  //
  // value:      returns true if it inserted successfully
  //      (NOTE: does not check if the variable was never found!)
  //
  // global vars: none
  //
  private boolean insertVarIntoFile(String varName, String varVal, 
                                    String templateFilename)
      throws IOException
  {
    String line;
    
    File templateFile = new File(templateFilename);
    // The config file is the template path cut at the first ".sbs", e.g. config/rmi.xml.sbs
    // becomes config/rmi.xml. A name without ".sbs" makes substring throw.
    File configFile   = new File(templateFilename.substring(0, 
                                 templateFilename.indexOf(".sbs")));
    
    BufferedReader reader = null;
    BufferedWriter writer = null;
    
    try
    {
      reader = new BufferedReader(new FileReader(templateFile));
      // The config file is created or truncated, while the template itself is only read.
      writer = new BufferedWriter(new FileWriter(configFile));
      
      boolean inserted = false;
      
      while ((line = reader.readLine()) != null)
      {
        int ind = -1;
        // Only the first occurrence in the whole file is replaced. With varVal "23791", the line
        // port="%s_oc4jRmiPort%" becomes port="23791", and any later occurrences are copied
        // unchanged.
        if (!inserted && (ind = line.indexOf(varName)) != -1)
        {
          writer.write(line.substring(0, ind));
          writer.write(varVal);
          writer.write(line.substring(ind + varName.length()));
          
          // newLine writes the platform line separator, so line endings follow the platform rather
          // than the template, and the last line always gets one.
          writer.newLine();
          
          inserted = true;
        }
        else
        {
          writer.write(line);
          writer.newLine();
        }
      }
      
      // Closing here and nulling the fields lets the finally block close only what an exception
      // left open.
      reader.close();
      reader = null;
      
      writer.close();
      writer = null;
    }
    finally
    {
      if (reader != null)
      { reader.close(); }
      
      if (writer != null)
      { writer.close(); }
    }
    
    return true;
  }
  //end method insertVarIntoFile
  
  
  //-----------------------------------------------------------------------------
  // copyDirContents() - copies anything in the source directory to the
  //                     destination directory
  //
  // parameters: srcDir   - source directory from which to copy
  //             destDir  - destination directory to which to copy
  //             buffer   - byte array to use as a buffer
  //
  // value:      returns true  if it's successful
  //             returns false if it fails
  //
  // global vars: none
  //
  private boolean copyDirContents(File srcDir, File destDir, byte[] buffer)
  {
    // srcDir must be a readable directory, because listFiles returns null otherwise.
    File[] files = srcDir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      File srcChild = files[i];
      // An existing destination file is overwritten, but an existing destination subdirectory
      // makes mkdir fail and ends the copy with false. The first failure stops the whole copy and
      // leaves whatever was already copied.
      File destChild = new File(destDir, srcChild.getName());
      
      if (!srcChild.isDirectory())
      {
        // It's a file. Copy it.
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        
        try
        {
          inStream = new FileInputStream(srcChild);
          outStream = new FileOutputStream(destChild);
          
          int bytesRead = -1;
          
          // loop and write out the file,
          // read bytes into the buffer of size buffer.length
          while ((bytesRead = inStream.read(buffer)) != -1)
          {
            outStream.write(buffer, 0, bytesRead);
          }
          
          // continue still runs the finally block, so both streams are closed before the next
          // file.
          continue;
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("ERROR: exception while copying file '" +
                             srcChild.getAbsolutePath() + "':");
          e.printStackTrace();
          return false;
        }
        finally
        {
          try
          {
            if (inStream != null)
            { inStream.close(); }
          }
          catch (IOException ioe) { }
          
          try
          {
            if (outStream != null)
            { outStream.close(); }
          } 
          catch (IOException ioe) { }
        }
      }
      else
      {
        // It's a directory. Make it and recurse
        if (!destChild.mkdir())
        {
          System.out.flush();
          System.out.println("ERROR: Could not create directory " +
                             destChild.getAbsolutePath() + ".");
          return false;
        }
        
        if (!copyDirContents(srcChild, destChild, buffer))
        { return false; }
      }
    }
    
    return true;
  }
  //end method copyDirContents
  
  
  //-----------------------------------------------------------------------------
  // parseCommandLineFlag() : parses the command line for the next flag,
  //                          prints an error message when incorrect arguments
  //                          are passed in
  //
  // parameters: arg - next arg from command line
  //
  // value:      returns the flag, or 0 if it's invalid
  //
  // global vars: none
  //
  private int parseCommandLineFlag(String arg)
  {
    // the input must start with a '-'
    if (!arg.startsWith("-"))
    {
      // Returning 0 matches no flag, so deploy() exits with INVALID_USAGE. In this case usage() is
      // not printed.
      System.out.println("\nERROR: Error parsing command line at " + arg +
                         ", command line options must begin with a '-'.");
      return 0;
    }
      
    // Matching is exact and case-sensitive.
    if (arg.equals("-oraclehome"))
    { return ORACLE_HOME; }
    else if (arg.equals("-jdkhome"))
    { return JDK_HOME; }
    else if (arg.equals("-inifile"))
    { return INIFILE; }
    else if (arg.equals("-nodelist"))
    { return NODELIST; }
    else if (arg.equals("-localnode"))
    { return LOCALNODE; }
    else if (arg.equals("-password"))
    { return PASSWORD; }
    else if (arg.equals("-debug"))
    { return DEBUG; }
    else if (arg.equals("-help"))
    { return HELP; }

    System.out.println("\nERROR: " + arg + " is not a valid option.");
    usage();
    return 0;
  }
  
  //method usage()
  void usage()
  {
    System.out.println("\nUSAGE:   To deploy OC4J apps specified in a " + 
                       "deploy_db.ini file \n\n" +
        "    java DbOc4jDeploy -oraclehome <path to oracle home directory>\n" +
        "       [-inifile <path to deploy_db.ini file>]\n" +
        "       [-nodelist <comma separated list of nodes>] \n" +
        "       [-localnode <name of the local node>] \n" +
        "       [-password <admin password>]\n" +
        "       [-debug]\n\n\n" +
        "  To print this usage message:\n\n" +
        "    java DbOc4jDeploy -help\n");
  }
  // end method usage
  
  //-----------------------------------------------------------------------------
  // this class is used to prevent I/O deadlocks while invoking the
  // shutdown process. also useful for error/debug output.
  class StreamEater extends Thread
  {
    /**
     * Every line read is also kept in _lines for as long as the eater lives.
     */
    Vector         _lines;
    BufferedReader _reader;
    PrintStream    _out;
    String         _prefix;
  
    public StreamEater(BufferedReader reader)
    {
      _lines = new Vector();
      _reader = reader;
    }
  
    public StreamEater(BufferedReader reader, PrintStream out, String prefix)
    {
      _lines = new Vector();
      _reader = reader;
      _out = out;
      _prefix = prefix;
    }
  
    public void run()
    {
      try
      {
        String line;
        // read _reader until EOF
        while ((line = _reader.readLine()) != null)
        {
          if (_out != null)
          { _out.println(_prefix + line); }
  
          _lines.add(line);
        }
      }
      catch (IOException ioe) { }
    }
  
    public void close()
    {
      try
      {
        if (!this.interrupted())
        { this.interrupt(); }
  
        // run() stops on an IOException just as it does at end of stream.
        _reader.close();
      }
      catch (IOException ioe)
      { }
    }
  }
  //end inner class StreamEater
  
  
  //-----------------------------------------------------------------------------
  // this class is used to interrupt another thread after a given time long period
  // i.e. A 60 second timeout would be:  
  //   ThreadInterrupter interrupter = new ThreadInterrupter( Thread.currentThread() , 60 );
  //   interrupter.start();
  // and when the thread is no longer to be interrupted
  //   interrupter.interrupt();
  class ThreadInterrupter extends Thread
  {
    Thread _thread;
    long _seconds;
    // Destroyed along with the interrupt when set, as a blocked read of its output ignores one.
    Process _process;
  
    public ThreadInterrupter(Thread thread, long seconds)
    {
      _thread = thread;
      _seconds = seconds;
    }
  
    /**
     * An interrupt during the sleep cancels the timeout. The target thread is interrupted only
     * after a full sleep.
     */
    public void run()
    {
      // _seconds is converted to milliseconds, so 120 gives 120000 ms.
      try
      { sleep( _seconds * 1000 ); }
      catch (InterruptedException ie)
      {
        // interrupt was called on us, so drop out
        return;
      }
  
      _thread.interrupt();
      if (_process != null)
      { _process.destroy(); }
    }
  }
  //end inner class ThreadInterrupter

}
//end class DbOc4jDeploy
