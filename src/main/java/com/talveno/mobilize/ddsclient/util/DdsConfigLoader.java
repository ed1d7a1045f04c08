/*
 * Reads dds.cfg and pulls the install directory, process control port, log directory and security
 * directory out of lines that start with fixed phrases. Each getter calls loadDDSConf on first use
 * and wraps any failure in a DdsClientException. The raw lines are cached in static fields shared
 * by every caller, and are read again only when the file's modification time moves forward.
 */
package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Class to load the dds configuration
 * File. This class is used to load the configuration information from 
 * the dds.cfg file
 *
 */
public class DdsConfigLoader {

	/**
	 * Set from the text after "Install directory is", with quotes removed.
	 */
	private String binDir;
	/**
	 * The process control port.
	 */
	private int pcPort; 
	
	/**
	 * The log directory.
	 */
	private String logDir;
	
	private String securityDir;
	
	/**
	 * Once true, loadDDSConf returns at once, so later edits to dds.cfg or a new path set with
	 * setFullPathToDdsCfg do not reach the getters.
	 */
	private boolean bConfigLoaded = false;


	private String fullPathToDdsCfg;

	/**
	 * An unset CFGFILEPATH leaves the path null, and loadDdsCfg reads the property again at load
	 * time; a blank value becomes /etc/dds.cfg.
	 */
	private DdsConfigLoader() {
		fullPathToDdsCfg = System.getProperty("CFGFILEPATH");
		if ( fullPathToDdsCfg != null && fullPathToDdsCfg.trim().equals("") )
			fullPathToDdsCfg = "/etc/dds.cfg";
	}

	private static DdsConfigLoader instance = new DdsConfigLoader();
	/**
	 * Static, so every instance and caller shares one cached copy of the lines and one timestamp.
	 */
	private static List<String> ddsCfgLines = null;
	private static long lastUpdateCfgTimestamp = 0;

	public static DdsConfigLoader instance() {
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
			if (!bConfigLoaded) {
				loadDDSConf();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return binDir;
	}

	public String getSecurityDir() throws DdsClientException {
		try {
			if (! bConfigLoaded) {
				loadDDSConf();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return securityDir;	
	}
	
	public int getPcPort() throws DdsClientException {
		try {
			if (! bConfigLoaded) {
				loadDDSConf();
			}
		} catch (Exception ex) {
			DdsClientException ddsEx = new DdsClientException("Could not load configuration file.");
			ddsEx.initCause(ex);
			throw ddsEx;
		}
		return pcPort;
	}

	public String getPathToDdsCfg() {
		return fullPathToDdsCfg;
	}
	
	List<String> loadDdsCfg() throws Exception {
		if (fullPathToDdsCfg == null)
		{
			fullPathToDdsCfg = System.getProperty("CFGFILEPATH");
			if ( fullPathToDdsCfg != null && fullPathToDdsCfg.trim().equals("") )
				fullPathToDdsCfg = "/etc/dds.cfg";
		}
		java.io.FileInputStream fis = null;
		File file=null;
		// read dds.cfg again only if it changed since the last read
		
		try {
			file = new File(fullPathToDdsCfg);
			// File.lastModified returns 0 for a missing file. With a cache present, the cached
			// lines are then returned; with none, opening the stream throws.
			long fileModifyedAt = file.lastModified();
			
			// Example: with lines cached at time 1000, a file stamped 1500 is read again and 1500
			// is stored, while a file still stamped 1000 returns the cached list.
			if ( (ddsCfgLines == null) || lastUpdateCfgTimestamp < fileModifyedAt) {			
				fis = new FileInputStream(file); 
				ddsCfgLines = IoUtil.readLines(fis, true);
				lastUpdateCfgTimestamp = fileModifyedAt;
			}
		}
		finally {
			if (fis != null) {
				fis.close();
				fis = null;
			}
		}
		 
		return ddsCfgLines;
	}

	public void loadDDSConf() throws Exception
	{
		// if already loaded return
		if(bConfigLoaded) return;
		
		List<String> ddsCfgLines = loadDdsCfg();
		 
		String talvenoIniIndicator = "Applications configuration file is";
	
		String pcPortIndicator = "Process control port is";
		String logDirIndicator = "Log directory is";
		String securityDirIndicator = "Security directory is";
		String installDirIndicator = "Install directory is";
		
		String iniFile = null;
		
		// Lines are trimmed before matching, and a later matching line overwrites an earlier one.
		// For example, Process control port is "5000" becomes 5000; a non-numeric value throws
		// NumberFormatException, which the getters wrap.
		for( String line : ddsCfgLines ) {
			line = line.trim();
			if ( line.startsWith(talvenoIniIndicator) ) {
				iniFile = line.substring(talvenoIniIndicator.length(), line.length());
				iniFile = iniFile.replaceAll("\"", "").trim();
			}
			else if ( line.startsWith(installDirIndicator) ) {
				this.binDir = line.substring(installDirIndicator.length(), line.length());
				this.binDir = binDir.replaceAll("\"", "").trim();
			}
			else if ( line.startsWith(pcPortIndicator) ) {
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
		}
	
		// Reached only after the whole loop, so an exception leaves the flag false and the next
		// getter call tries again.
		bConfigLoaded = true;
	}
	
	
}
