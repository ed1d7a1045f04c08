package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to load the dds configuration
 * File. This class is used to load the configuration information from 
 * the dds.cfg file and from the talveno.ini file it refers to
 *
 */
public class ConfigLoader {

	/**
	 * Filled by loadTalvenoIni from the lines of talveno.ini.
	 */
	private Map<String, String> talvenoIni = new HashMap<String, String>(); 
	/**
	 * The process control port.
	 */
	private int pcPort; 
	
	/**
	 * The log directory.
	 */
	private String logDir;
	
	private String securityDir;
	
	private String ddsCertxDir;
	private String opensslDir;
	
	private boolean bTalvenoIniLoaded;

	private String fullPathToDdsCfg;
	private Object mutex = new Object();

	protected ConfigLoader() {
		// A blank CFGFILEPATH falls back to "/etc/dds.cfg". If the property is unset, the path
		// stays null until loadDdsCfg reads the property again.
		fullPathToDdsCfg = System.getProperty("CFGFILEPATH");
		if ( fullPathToDdsCfg != null && fullPathToDdsCfg.trim().equals("") )
			fullPathToDdsCfg = "/etc/dds.cfg";
	}

	/**
	 * Shared instance. The protected constructor lets subclasses build their own.
	 */
	protected static ConfigLoader instance = new ConfigLoader();

	public static ConfigLoader instance() {
		return instance;
	}
		
	public void setFullPathToDdsCfg(String ddsCfgFullPath) {
		this.fullPathToDdsCfg = ddsCfgFullPath;
	}

	public String getFullPathToDdsCfg() {
		return fullPathToDdsCfg;
	}	
	
	public String getDDSBinDir() throws DdsClientException {

		try {
			// Each getter loads both files on first use. Any failure is wrapped in a
			// DdsClientException with the original as its cause.
			if (!bTalvenoIniLoaded) {
				loadTalvenoIni();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return talvenoIni.get("DDS_BIN");
	}

	public String getSecurityDir() throws DdsClientException {
		try {
			if (! bTalvenoIniLoaded) {
				loadTalvenoIni();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return securityDir;	
	}
	
	public String getTempDir() throws DdsClientException {
		try {
			if (! bTalvenoIniLoaded) {
				loadTalvenoIni();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return talvenoIni.get("TEMPDIR");		
	}

	/**
	 * Returns the location of ddscertx.
	 * @return "full path to the /3rdparty/jboss/bin directory"
	 * @throws DdsClientException 
	 */
	public String getDdsCertxDir() throws DdsClientException {
		// if not cached, generate
		if (ddsCertxDir == null)
		{
			String ddsBinDir = getDDSBinDir();
			// Drops the trailing separator plus "bin" (four characters) from DDS_BIN. On Unix,
			// "/opt/dds/bin" becomes "/opt/dds/3rdparty/jboss/bin".
			String threePartyDir = ddsBinDir.substring(0,ddsBinDir.length() - (File.separator + "bin").length()) + File.separator + "3rdparty";
			this.ddsCertxDir = threePartyDir + File.separator + "jboss" + File.separator + "bin";
		}
		return this.ddsCertxDir;
	}

	/**
	 * Returns the location of OpenSSL.
	 * <p>For Windows, this is the ddscertx directory 
	 * <p>For other systems, this is </usr/bin>
	 * 
	 * @return "/usr/bin", or ddscertx path for Windows
	 * @throws DdsClientException 
	 */
	public String getOpensslDir() throws DdsClientException {
		// if not cached, generate
		if (opensslDir == null)
		{
			if (OsUtil.isWindows())
			{
				opensslDir = getDdsCertxDir();
			} else {
				opensslDir = File.separator + "usr" + File.separator + "bin";
			}
		}
		return opensslDir;
	}
	
	public int getPcPort() throws DdsClientException {
		try {
			if (! bTalvenoIniLoaded) {
				loadTalvenoIni();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return pcPort;
	}

	public String getSigInitProperty(String propName) throws Exception {
		if (! bTalvenoIniLoaded) {
			loadTalvenoIni();
		}
		return talvenoIni.get(propName);
	}

	public String getPathToDdsCfg() {
		return fullPathToDdsCfg;
	}
	
	List<String> loadDdsCfg() throws Exception {
		// The property is read again if a setter has cleared the path.
		if (fullPathToDdsCfg == null)
		{
			fullPathToDdsCfg = System.getProperty("CFGFILEPATH");
			if ( fullPathToDdsCfg != null && fullPathToDdsCfg.trim().equals("") )
				fullPathToDdsCfg = "/etc/dds.cfg";
		}
		
		java.io.FileInputStream fis = null;
		List<String> ddsCfgLines = null; 
		
		try { 
			fis = new FileInputStream(fullPathToDdsCfg); 
			ddsCfgLines = IoUtil.readLines(fis, true);
		 }
		 finally {
			 // The stream is closed even when reading fails.
			 if (fis != null) {
				 fis.close();
				 fis = null;
			 }
		 }
		return ddsCfgLines;
	}

	public void loadTalvenoIni() throws Exception
	{
		// if already loaded return
		if(bTalvenoIniLoaded) return;
		
		// read dds.cfg to get talveno.ini path and other info
		synchronized (mutex)
		{
			List<String> ddsCfgLines = loadDdsCfg();
			 
			String iniFile = null;		
			for( String line : ddsCfgLines ) {
				String talvenoIniIndicator = "Applications configuration file is";
	
				String pcPortIndicator = "Process control port is";
				String logDirIndicator = "Log directory is";
				String securityDirIndicator = "Security directory is";
				
				// Lines are trimmed and matched by prefix, and quotes are removed from the value.
				// A non-numeric port throws NumberFormatException.
				line = line.trim();
				if ( line.startsWith(talvenoIniIndicator) ) {
					iniFile = line.substring(talvenoIniIndicator.length(), line.length());
					iniFile = iniFile.replaceAll("\"", "").trim();
				} else if ( line.startsWith(pcPortIndicator) ) {
					String strPcPort = line.substring(pcPortIndicator.length(), line.length());
					strPcPort = strPcPort.replaceAll("\"", "").trim(); 
					this.pcPort = Integer.parseInt(strPcPort); 
				} else if ( line.startsWith(logDirIndicator) ) {
					this.logDir = line.substring(logDirIndicator.length(), line.length());
					this.logDir = logDir.replaceAll("\"", "").trim(); 
				} else if ( line.startsWith(securityDirIndicator) ) {
					this.securityDir = line.substring(securityDirIndicator.length(), line.length());
					this.securityDir = securityDir.replaceAll("\"", "").trim(); 
				}	
					
				// Scanning stops once the ini path, a nonzero port, the log directory and the
				// security directory are known.
				if ( iniFile != null && pcPort != 0 && logDir != null && securityDir != null )
					break;
			}
	
			// A missing or empty ini path falls back to the default talveno.ini location.
			if ( iniFile == null || iniFile.trim().equals("") )
				iniFile = "/usr/talveno/dds/web/talveno.ini";
	
			//now read the talveno.ini
			List<String> iniLines = IoUtil.readLines(new java.io.FileInputStream(iniFile), true);
			 
			for( String line : iniLines ) {
				// Only "#" in the first column marks a comment. A line splits at its first "=",
				// and both sides are trimmed. A later duplicate key overwrites an earlier one.
				if( !line.startsWith("#") ) {
					int index = line.indexOf("=");
					if( index != -1 ) {
						String key = line.substring(0, index).trim();
						String value = line.substring(index+1, line.length()).trim();
						
						talvenoIni.put(key,value);
						 
					} else {
						// A non-blank line without "=" is stored untrimmed as a key with an empty
						// value.
						if( line.trim().length() != 0 ) {
							talvenoIni.put(line,"");
						}
					}
				}
			}
		}
		bTalvenoIniLoaded = true;
	}
	
	
}
