/*
 * Holds one installer configuration file's default settings as key/value text, lazily reads them
 * into fields and can write them back into the same file. Each scalar setting has a getter that
 * loads the file on first use, a setter, and a "ForFile" method that formats the current value as
 * a "KEY=value" line; list settings are read from repeated "Name[n]=value" lines and written back
 * renumbered from 1. loadDefaultConfiguration fills the fields once, guarded by bConfigLoaded.
 * writeDefaultConfiguration keeps every unmanaged line of the file and inserts the formatted
 * settings just before the package info marker line. All failures come out as DdsClientException
 * carrying the original exception as cause.
 */
package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state lives in instance fields, so the static instance() object and any object made with
 * the path constructor each keep their own path, loaded flag and values.
 */
public class DefaultConfigLoader {
    /**
     * One message serves every failure here (getter, load and write), so the cause attached
     * through initCause is the only way to tell them apart.
     */
    public static final String exceptionMessage = "Could not load default configuration file.";
    /**
     * Scalar indicators end with "=", so the value is everything after that prefix on a trimmed
     * line; "RBI_enabled=yes" yields "yes".
     */
    public static final String rapidBasicInstallIndicator = "RBI_enabled=";
    public static final String orgIdIndicator = "DEF_org_id=";
    /**
     * "DEF_org_id=" is not a prefix of "DEF_org_id_keyless=" because the sixth-from-end character
     * differs ("=" against "_"), so the two keys never shadow each other in the load chain.
     */
    public static final String orgIdKeylessIndicator = "DEF_org_id_keyless=";
    public static final String unixInstallDirIndicator = "DEF_install_dir_UNIX=";
    public static final String windowsInstallDirIndicator = "DEF_install_dir_WIN=";
    public static final String defUnixUserIndicator = "DEF_default_user_UNIX=";
    public static final String defWindowsUserIndicator = "DEF_default_user_WIN=";
    public static final String windowsDomainIndicator = "DEF_windows_domain=";
    public static final String defWindowsUserPasswordIndicator = "DEF_default_user_password_WIN=";
    public static final String agentPortIndicator = "DEF_agent_port=";
    public static final String udpMsgIndicator = "DEF_udpmsg=";
    public static final String udpOrigPortRangeIndicator = "DEF_udp_orig_port_range=";
    public static final String udpDestPortRangeIndicator = "DEF_udp_dest_port_range=";
    public static final String eventServerPortIndicator = "DEF_event_server_port=";
    public static final String eventServerParamsIndicator = "DEF_event_server_parms=";
    public static final String defUnixDirIndicator = "DEF_default_dir_UNIX=";
    public static final String defWindowsDirIndicator = "DEF_default_dir_WIN=";
    public static final String caSignatureIndicator = "DEF_ca_signature=";
    public static final String optionSettingsIndicator = "DEF_option_settings=";
    public static final String agentRegistrationUrlIndicator = "DEF_agent_registration_URL=";
    /**
     * The admin indicators carry no "=", because in the file they are followed by a bracketed
     * index, as in "DEF_administrator_UNIX[1]=value".
     */
    public static final String unixAdminIndicator = "DEF_administrator_UNIX";
    public static final String windowsAdminIndicator = "DEF_administrator_WIN";
    /**
     * These bare words match any trimmed line that begins with them, so "Relay", "Tunnel" and
     * "Grant" lines need no "DEF_" prefix and are recognised, dropped and rewritten purely by that
     * start.
     */
    public static final String relayIndicator = "Relay";
    public static final String tunnelIndicator = "Tunnel";
    public static final String grantIndicator = "Grant";
    /**
     * "Grant_WIN" and "Grant_UNIX" both start with "Grant", which is why load tests grantIndicator
     * first and then picks the more specific form inside that branch.
     */
    public static final String windowsGrantIndicator = "Grant_WIN";
    public static final String unixGrantIndicator = "Grant_UNIX";
    /**
     * "RBI_grant_UNIX" does not start with "RBI_enabled=", so these lines reach their own branches
     * in the load chain.
     */
    public static final String rbiUnixGrantIndicator = "RBI_grant_UNIX";
    public static final String rbiWindowsGrantIndicator = "RBI_grant_WIN";

    /**
     * Every scalar starts as "", so a key missing from the file leaves its getter returning ""
     * rather than null, and the matching ForFile line is written with nothing after "=".
     */
    private String rapidBasicInstall = "";
    private String orgId = "";
    /**
     * Never set by load; it is filled only through its setter and is the value getOrgIdForFile
     * writes under the "DEF_org_id=" key.
     */
    private String certificateAuthorityOrganizationId = "";
    private String orgIdKeyless = "";
    private String unixInstallDir = "";
    private String windowsInstallDir = "";
    private String defUnixUser = "";
    private String defWindowsUser = "";
    private String windowsDomain = "";
    private String defWindowsUserPassword = "";
    private String agentPort = "";
    private String udpMsg = "";
    private String udpOrigPortRange = "";
    private String udpDestPortRange = "";
    private String eventServerPort = "";
    private String eventServerParams = "";
    private String defUnixDir = "";
    private String defWindowsDir = "";
    private String caSignature = "";
    private String optionSettings = "";
    private String agentRegistrationUrl = "";
    /**
     * Lists start empty and load only appends to them, so entries accumulate in file order across
     * every line of a list key.
     */
    private List<String> unixAdmin = new ArrayList<>();
    private List<String> windowsAdmin = new ArrayList<>();
    private List<String> relays = new ArrayList<>();
    private List<String> tunnels = new ArrayList<>();
    private List<String> grants = new ArrayList<>();
    private List<String> windowsGrants = new ArrayList<>();
    private List<String> unixGrants = new ArrayList<>();
    private List<String> rbiUnixGrants = new ArrayList<>();
    private List<String> rbiWindowsGrants = new ArrayList<>();
    /**
     * Set to true only after a whole file has been parsed; every lazy getter checks it, and
     * loadDefaultConfiguration returns at once while it is true.
     */
    private boolean bConfigLoaded = false;

    /**
     * Null for the static instance until setFullPathToDefaultCfg is called; a load or write before
     * that fails when the input stream is opened, since FileInputStream rejects a null name with
     * NullPointerException, which is then wrapped.
     */
    private String fullPathToDefaultCfg;

    /**
     * Created eagerly when the class initialises, with the no-argument constructor, so it has no
     * path yet.
     */
    private static DefaultConfigLoader instance = new DefaultConfigLoader();

    /**
     * Leaves the path null; only instance() uses this constructor.
     */
    private DefaultConfigLoader() {
    }

    /**
     * Builds an object separate from the static instance, with its own empty fields and an
     * unloaded flag, bound to the given file path.
     */
    public DefaultConfigLoader(String path) {
        this.fullPathToDefaultCfg = path;
    }

    /**
     * Returns the same object on every call, so settings loaded or set through it are seen by
     * every caller that uses instance().
     */
    public static DefaultConfigLoader instance() {
        return instance;
    }

    /**
     * Lazy getter pattern used by every getter of a file value below: the first call reads the
     * file and later calls return the cached field without touching the disk.
     */
    public String getRapidBasicInstall() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            // loadDefaultConfiguration already throws a DdsClientException, so the exception
            // thrown here has another DdsClientException as its cause, with the I/O or parse error
            // one level deeper.
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return rapidBasicInstall;
    }

    /**
     * Does not trigger a load; it formats whatever the field holds now, so "yes" gives
     * "RBI_enabled=yes\n" and an untouched field gives "RBI_enabled=\n".
     */
    public String getRapidBasicInstallForFile() {
        return rapidBasicInstallIndicator + rapidBasicInstall + "\n";
    }

    public void setRapidBasicInstall(String rapidBasicInstall) {
        this.rapidBasicInstall = rapidBasicInstall;
    }

    /**
     * Returns the value read from the file under "DEF_org_id=", which is not the value
     * getOrgIdForFile writes back.
     */
    public String getOrgId() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return orgId;
    }

    /**
     * This is the only way to give the "DEF_org_id=" line a value when writing; without it the
     * written line is "DEF_org_id=\n" even if a value was loaded.
     */
    public void setCertificateAuthorityOrganizationId(String certificateAuthorityOrganizationId) {
        this.certificateAuthorityOrganizationId = certificateAuthorityOrganizationId;
    }

    /**
     * Uses certificateAuthorityOrganizationId, not orgId, so load followed by write without
     * calling setCertificateAuthorityOrganizationId replaces the stored organisation id with an
     * empty one.
     */
    public String getOrgIdForFile() {
        return orgIdIndicator + certificateAuthorityOrganizationId + "\n";
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgIdKeyless() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return orgIdKeyless;
    }

    /**
     * Formats the orgIdKeyless field itself, unlike getOrgIdForFile.
     */
    public String getOrgIdKeylessForFile() {
        return orgIdKeylessIndicator + orgIdKeyless + "\n";
    }

    public void setOrgIdKeyless(String orgIdKeyless) {
        this.orgIdKeyless = orgIdKeyless;
    }

    /**
     * Returns the directory text exactly as written in the file after trimming; no path checks or
     * separators are applied.
     */
    public String getUnixInstallDir() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return unixInstallDir;
    }

    public String getUnixInstallDirForFile() {
        return unixInstallDirIndicator + unixInstallDir + "\n";
    }

    public void setUnixInstallDir(String unixInstallDir) {
        this.unixInstallDir = unixInstallDir;
    }

    public String getWindowsInstallDir() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return windowsInstallDir;
    }

    public String getWindowsInstallDirForFile() {
        return windowsInstallDirIndicator + windowsInstallDir + "\n";
    }

    public void setWindowsInstallDir(String windowsInstallDir) {
        this.windowsInstallDir = windowsInstallDir;
    }

    public String getDefUnixUser() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return defUnixUser;
    }

    public String getDefUnixUserForFile() {
        return defUnixUserIndicator + defUnixUser + "\n";
    }

    public void setDefUnixUser(String defUnixUser) {
        this.defUnixUser = defUnixUser;
    }

    public String getDefWindowsUser() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return defWindowsUser;
    }

    public String getDefWindowsUserForFile() {
        return defWindowsUserIndicator + defWindowsUser + "\n";
    }

    public void setDefWindowsUser(String defWindowsUser) {
        this.defWindowsUser = defWindowsUser;
    }

    public String getWindowsDomain() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return windowsDomain;
    }

    public String getWindowsDomainForFile() {
        return windowsDomainIndicator + windowsDomain + "\n";
    }

    public void setWindowsDomain(String windowsDomain) {
        this.windowsDomain = windowsDomain;
    }

    /**
     * The value comes back as the same text found after "DEF_default_user_password_WIN=" and
     * getDefWindowsUserPasswordForFile writes it back unchanged.
     */
    public String getDefWindowsUserPassword() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return defWindowsUserPassword;
    }

    public String getDefWindowsUserPasswordForFile() {
        return defWindowsUserPasswordIndicator + defWindowsUserPassword + "\n";
    }

    public void setDefWindowsUserPassword(String defWindowsUserPassword) {
        this.defWindowsUserPassword = defWindowsUserPassword;
    }

    /**
     * Port values are kept as strings and never parsed here, so a non-numeric entry is accepted
     * and returned as read.
     */
    public String getAgentPort() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return agentPort;
    }

    public String getAgentPortForFile() {
        return agentPortIndicator + agentPort + "\n";
    }

    public void setAgentPort(String agentPort) {
        this.agentPort = agentPort;
    }

    public String getUdpMsg() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return udpMsg;
    }

    public String getUdpMsgForFile() {
        return udpMsgIndicator + udpMsg + "\n";
    }

    public void setUdpMsg(String udpMsg) {
        this.udpMsg = udpMsg;
    }

    /**
     * The range is returned as raw text; nothing here splits it into start and end ports.
     */
    public String getUdpOrigPortRange() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return udpOrigPortRange;
    }

    public String getUdpOrigPortRangeForFile() {
        return udpOrigPortRangeIndicator + udpOrigPortRange + "\n";
    }

    public void setUdpOrigPortRange(String udpOrigPortRange) {
        this.udpOrigPortRange = udpOrigPortRange;
    }

    public String getUdpDestPortRange() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return udpDestPortRange;
    }

    public String getUdpDestPortRangeForFile() {
        return udpDestPortRangeIndicator + udpDestPortRange + "\n";
    }

    public void setUdpDestPortRange(String udpDestPortRange) {
        this.udpDestPortRange = udpDestPortRange;
    }

    public String getEventServerPort() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return eventServerPort;
    }

    public String getEventServerPortForFile() {
        return eventServerPortIndicator + eventServerPort + "\n";
    }

    public void setEventServerPort(String eventServerPort) {
        this.eventServerPort = eventServerPort;
    }

    /**
     * The file key is spelled "DEF_event_server_parms=", so the file must use that spelling for
     * this value to load.
     */
    public String getEventServerParams() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return eventServerParams;
    }

    public String getEventServerParamsForFile() {
        return eventServerParamsIndicator + eventServerParams + "\n";
    }

    public void setEventServerParams(String eventServerParams) {
        this.eventServerParams = eventServerParams;
    }

    public String getDefUnixDir() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return defUnixDir;
    }

    public String getDefUnixDirForFile() {
        return defUnixDirIndicator + defUnixDir + "\n";
    }

    public void setDefUnixDir(String defUnixDir) {
        this.defUnixDir = defUnixDir;
    }

    public String getDefWindowsDir() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return defWindowsDir;
    }

    public String getDefWindowsDirForFile() {
        return defWindowsDirIndicator + defWindowsDir + "\n";
    }

    public void setDefWindowsDir(String defWindowsDir) {
        this.defWindowsDir = defWindowsDir;
    }

    public String getCaSignature() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return caSignature;
    }

    public String getCaSignatureForFile() {
        return caSignatureIndicator + caSignature + "\n";
    }

    public void setCaSignature(String caSignature) {
        this.caSignature = caSignature;
    }

    public String getOptionSettings() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return optionSettings;
    }

    public String getOptionSettingsForFile() {
        return optionSettingsIndicator + optionSettings + "\n";
    }

    public void setOptionSettings(String optionSettings) {
        this.optionSettings = optionSettings;
    }

    public String getAgentRegistrationUrl() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return agentRegistrationUrl;
    }

    public String getAgentRegistrationUrlForFile() {
        return agentRegistrationUrlIndicator + agentRegistrationUrl + "\n";
    }

    public void setAgentRegistrationUrl(String agentRegistrationUrl) {
        this.agentRegistrationUrl = agentRegistrationUrl;
    }

    /**
     * Returns the live internal list, so changes made by the caller appear in later
     * getUnixAdminForFile output and in the written file.
     */
    public List<String> getUnixAdmin() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return unixAdmin;
    }

    /**
     * Numbers entries from 1 in list order, so ["root", "ops"] becomes
     * "DEF_administrator_UNIX[1]=root\nDEF_administrator_UNIX[2]=ops\n"; an empty list gives "".
     */
    public String getUnixAdminForFile() {
        String retValue = "";
        for (int i = 1; i <= unixAdmin.size(); i++) {
            retValue = retValue + unixAdminIndicator + "[" + Integer.toString(i) + "]=" + unixAdmin.get(i - 1) + "\n";
        }
        return retValue;
    }

    /**
     * Stores the caller's list itself, not a copy, and a null here would make the ForFile method
     * fail on size().
     */
    public void setUnixAdmin(List<String> unixAdmin) {
        this.unixAdmin = unixAdmin;
    }

    public List<String> getWindowsAdmin() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return windowsAdmin;
    }

    public String getWindowsAdminForFile() {
        String retValue = "";
        for (int i = 1; i <= windowsAdmin.size(); i++) {
            retValue = retValue + windowsAdminIndicator + "[" + Integer.toString(i) + "]=" + windowsAdmin.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setWindowsAdmin(List<String> windowsAdmin) {
        this.windowsAdmin = windowsAdmin;
    }

    public List<String> getRelays() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return relays;
    }

    /**
     * Indices from the file are not kept: entries are renumbered by position, so "Relay[5]=a"
     * alone is written back as "Relay[1]=a".
     */
    public String getRelaysForFile() {
        String retValue = "";
        for (int i = 1; i <= relays.size(); i++) {
            retValue = retValue + relayIndicator + "[" + Integer.toString(i) + "]=" + relays.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setRelays(List<String> relays) {
        this.relays = relays;
    }

    public List<String> getTunnels() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return tunnels;
    }

    public String getTunnelsForFile() {
        String retValue = "";
        for (int i = 1; i <= tunnels.size(); i++) {
            retValue = retValue + tunnelIndicator + "[" + Integer.toString(i) + "]=" + tunnels.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setTunnels(List<String> tunnels) {
        this.tunnels = tunnels;
    }

    public List<String> getGrants() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return grants;
    }

    /**
     * Holds only the plain "Grant[n]=" entries; "Grant_WIN" and "Grant_UNIX" lines go to their own
     * lists during load.
     */
    public String getGrantsForFile() {
        String retValue = "";
        for (int i = 1; i <= grants.size(); i++) {
            retValue = retValue + grantIndicator + "[" + Integer.toString(i) + "]=" + grants.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setGrants(List<String> grants) {
        this.grants = grants;
    }

    public List<String> getWindowsGrants() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return windowsGrants;
    }

    public String getWindowsGrantsForFile() {
        String retValue = "";
        for (int i = 1; i <= windowsGrants.size(); i++) {
            retValue = retValue + windowsGrantIndicator + "[" + Integer.toString(i) + "]=" + windowsGrants.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setWindowsGrants(List<String> windowsGrants) {
        this.windowsGrants = windowsGrants;
    }

    public List<String> getUnixGrants() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return unixGrants;
    }

    public String getUnixGrantsForFile() {
        String retValue = "";
        for (int i = 1; i <= unixGrants.size(); i++) {
            retValue = retValue + unixGrantIndicator + "[" + Integer.toString(i) + "]=" + unixGrants.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setUnixGrants(List<String> unixGrants) {
        this.unixGrants = unixGrants;
    }

    public List<String> getRbiUnixGrants() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return rbiUnixGrants;
    }

    public String getRbiUnixGrantsForFile() {
        String retValue = "";
        for (int i = 1; i <= rbiUnixGrants.size(); i++) {
            retValue = retValue + rbiUnixGrantIndicator + "[" + Integer.toString(i) + "]=" + rbiUnixGrants.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setRbiUnixGrants(List<String> rbiUnixGrants) {
        this.rbiUnixGrants = rbiUnixGrants;
    }

    public List<String> getRbiWindowsGrants() throws DdsClientException {
        try {
            if (this.bConfigLoaded == false) {
                this.loadDefaultConfiguration();
            }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
        return rbiWindowsGrants;
    }

    public String getRbiWindowsGrantsForFile() {
        String retValue = "";
        for (int i = 1; i <= rbiWindowsGrants.size(); i++) {
            retValue = retValue + rbiWindowsGrantIndicator + "[" + Integer.toString(i) + "]=" + rbiWindowsGrants.get(i - 1) + "\n";
        }
        return retValue;
    }

    public void setRbiWindowsGrants(List<String> rbiWindowsGrants) {
        this.rbiWindowsGrants = rbiWindowsGrants;
    }

    /**
     * Returns the same field as getFullPathToDefaultCfg.
     */
    public String getPathToDefaultCfg() {
        return fullPathToDefaultCfg;
    }

    /**
     * Changing the path does not reset bConfigLoaded, so after a load the getters keep returning
     * the old file's values until setBConfigLoaded(false) is called.
     */
    public void setFullPathToDefaultCfg(String ddsCfgFullPath) {
        this.fullPathToDefaultCfg = ddsCfgFullPath;
    }

    public String getFullPathToDefaultCfg() {
        return this.fullPathToDefaultCfg;
    }

    /**
     * Reads the whole file once and fills every field from lines that start with a known
     * indicator; unrecognised lines are ignored. A scalar key that appears twice keeps its last
     * value, while list keys collect every occurrence.
     */
    public void loadDefaultConfiguration() throws Exception {
        // Makes repeat calls cheap and is what lets each getter call this unconditionally when the
        // flag is false.
        if (this.bConfigLoaded == true) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(this.fullPathToDefaultCfg);
            // The file is read fully into memory before parsing, so parsing never interleaves with
            // file access.
            List<String> ddsCfgLines = IoUtil.readLines(fis, true);

            String strLine = "";
            for (String line : ddsCfgLines) {
                // Trimming lets indented lines match their indicators and strips trailing blanks
                // from values, so "  DEF_agent_port= 4000  " yields "4000".
                strLine = line.trim();
                // The first matching branch wins, so the order of this chain matters wherever one
                // indicator could be a prefix of another line's key.
                if (strLine.startsWith(rapidBasicInstallIndicator)) {
                    this.rapidBasicInstall = strLine.substring(rapidBasicInstallIndicator.length(), strLine.length());
                } else if (strLine.startsWith(orgIdIndicator)) {
                    this.orgId = strLine.substring(orgIdIndicator.length(), strLine.length());
                } else if (strLine.startsWith(orgIdKeylessIndicator)) {
                    this.orgIdKeyless = strLine.substring(orgIdKeylessIndicator.length(), strLine.length());
                } else if (strLine.startsWith(unixInstallDirIndicator)) {
                    this.unixInstallDir = strLine.substring(unixInstallDirIndicator.length(), strLine.length());
                } else if (strLine.startsWith(windowsInstallDirIndicator)) {
                    this.windowsInstallDir = strLine.substring(windowsInstallDirIndicator.length(), strLine.length());
                } else if (strLine.startsWith(defUnixUserIndicator)) {
                    this.defUnixUser = strLine.substring(defUnixUserIndicator.length(), strLine.length());
                } else if (strLine.startsWith(defWindowsUserIndicator)) {
                    this.defWindowsUser = strLine.substring(defWindowsUserIndicator.length(), strLine.length());
                } else if (strLine.startsWith(windowsDomainIndicator)) {
                    this.windowsDomain = strLine.substring(windowsDomainIndicator.length(), strLine.length());
                } else if (strLine.startsWith(defWindowsUserPasswordIndicator)) {
                    this.defWindowsUserPassword = strLine.substring(defWindowsUserPasswordIndicator.length(), strLine.length());
                } else if (strLine.startsWith(agentPortIndicator)) {
                    this.agentPort = strLine.substring(agentPortIndicator.length(), strLine.length());
                } else if (strLine.startsWith(udpMsgIndicator)) {
                    this.udpMsg = strLine.substring(udpMsgIndicator.length(), strLine.length());
                } else if (strLine.startsWith(udpOrigPortRangeIndicator)) {
                    this.udpOrigPortRange = strLine.substring(udpOrigPortRangeIndicator.length(), strLine.length());
                } else if (strLine.startsWith(udpDestPortRangeIndicator)) {
                    this.udpDestPortRange = strLine.substring(udpDestPortRangeIndicator.length(), strLine.length());
                } else if (strLine.startsWith(eventServerPortIndicator)) {
                    this.eventServerPort = strLine.substring(eventServerPortIndicator.length(), strLine.length());
                } else if (strLine.startsWith(eventServerParamsIndicator)) {
                    this.eventServerParams = strLine.substring(eventServerParamsIndicator.length(), strLine.length());
                } else if (strLine.startsWith(defUnixDirIndicator)) {
                    this.defUnixDir = strLine.substring(defUnixDirIndicator.length(), strLine.length());
                } else if (strLine.startsWith(defWindowsDirIndicator)) {
                    this.defWindowsDir = strLine.substring(defWindowsDirIndicator.length(), strLine.length());
                } else if (strLine.startsWith(caSignatureIndicator)) {
                    this.caSignature = strLine.substring(caSignatureIndicator.length(), strLine.length());
                } else if (strLine.startsWith(optionSettingsIndicator)) {
                    this.optionSettings = strLine.substring(optionSettingsIndicator.length(), strLine.length());
                } else if (strLine.startsWith(agentRegistrationUrlIndicator)) {
                    this.agentRegistrationUrl = strLine.substring(agentRegistrationUrlIndicator.length(), strLine.length());
                } else if (strLine.startsWith(unixAdminIndicator)) {
                    String admin = strLine.substring(unixAdminIndicator.length(), strLine.length());
                    // Everything after the first "=" is kept, so "[1]=a=b" stores "a=b" and "[1]="
                    // stores "".
                    String[] adminValuePair = admin.split("=", 2);
                    // A matching line with no "=" after the indicator splits into one element, so
                    // index 1 is out of range and the load fails through the outer catch with
                    // bConfigLoaded still false.
                    this.unixAdmin.add(adminValuePair[1]);
                } else if (strLine.startsWith(windowsAdminIndicator)) {
                    String admin = strLine.substring(windowsAdminIndicator.length(), strLine.length());
                    String[] adminValuePair = admin.split("=", 2);
                    this.windowsAdmin.add(adminValuePair[1]);
                } else if (strLine.startsWith(relayIndicator)) {
                    // After "Relay" the rest, such as "[1]=host:port", goes through the same split
                    // as the admin lines, keeping all text after the first "=".
                    String relay = strLine.substring(relayIndicator.length(), strLine.length());
                    String[] relayValuePair = relay.split("=", 2);
                    this.relays.add(relayValuePair[1]);
                } else if (strLine.startsWith(tunnelIndicator)) {
                    // Same handling as relays: index ignored, value appended, and a line lacking
                    // "=" fails the load.
                    String tunnel = strLine.substring(tunnelIndicator.length(), strLine.length());
                    String[] tunnelValuePair = tunnel.split("=", 2);
                    this.tunnels.add(tunnelValuePair[1]);
                } else if (strLine.startsWith(grantIndicator)) {
                    // Tested inside the "Grant" branch because the outer check already matched;
                    // "Grant_WIN[1]=x" lands here with "[1]=x" left to split.
                    if (strLine.startsWith(windowsGrantIndicator)) {
                        String grant = strLine.substring(windowsGrantIndicator.length(), strLine.length());
                        String[] grantValuePair = grant.split("=", 2);
                        this.windowsGrants.add(grantValuePair[1]);
                    } else if (strLine.startsWith(unixGrantIndicator)) {
                        String grant = strLine.substring(unixGrantIndicator.length(), strLine.length());
                        String[] grantValuePair = grant.split("=", 2);
                        this.unixGrants.add(grantValuePair[1]);
                    } else {
                        // Any other "Grant" line, such as "Grant[1]=x", is stored in the plain
                        // grants list.
                        String grant = strLine.substring(grantIndicator.length(), strLine.length());
                        String[] grantValuePair = grant.split("=", 2);
                        this.grants.add(grantValuePair[1]);
                    }
                } else if (strLine.startsWith(rbiUnixGrantIndicator)) {
                    // Reached only for lines not caught by an earlier indicator;
                    // "RBI_grant_UNIX[1]=x" stores "x".
                    String unixRbi = strLine.substring(rbiUnixGrantIndicator.length(), strLine.length());
                    String[] unixRbiValuePair = unixRbi.split("=", 2);
                    this.rbiUnixGrants.add(unixRbiValuePair[1]);
                } else if (strLine.startsWith(rbiWindowsGrantIndicator)) {
                    String windowsRbi = strLine.substring(rbiWindowsGrantIndicator.length(), strLine.length());
                    String[] windowsRbiValuePair = windowsRbi.split("=", 2);
                    this.rbiWindowsGrants.add(windowsRbiValuePair[1]);
                }
            }
            // Placed after the loop so that a failure on any line leaves the flag false, which
            // makes the next getter try the load again.
            this.bConfigLoaded = true;
        } catch (Exception ex) {
            // Every failure while opening, reading or parsing is reported with the shared message
            // and the original exception as cause.
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
    }

    /**
     * Rewrites the file in place: reads it, drops every line owned by a known indicator, then
     * writes the remaining lines back with the current field values inserted before the package
     * info marker. It does not load first, so fields never loaded or set are written as empty
     * values.
     */
    public void writeDefaultConfiguration() throws Exception {
        try {
            // The file is read again here rather than reusing any earlier load, so lines added to
            // the file since then are preserved.
            FileInputStream fis = new FileInputStream(this.fullPathToDefaultCfg);
            List<String> ddsCfgLines = IoUtil.readLines(fis, true);
            List<String> existingDdsCfgLines = new ArrayList<String>();

            // A line is dropped if it begins with any indicator, so stale entries of every managed
            // key are removed before the fresh block is written; this also removes any other line
            // that merely starts with "Relay", "Tunnel" or "Grant".
            for (String line : ddsCfgLines) {
                String strLine = line.trim();
                if (strLine.startsWith(rapidBasicInstallIndicator)
                        || strLine.startsWith(orgIdIndicator)
                        || strLine.startsWith(orgIdKeylessIndicator)
                        || strLine.startsWith(unixInstallDirIndicator)
                        || strLine.startsWith(windowsInstallDirIndicator)
                        || strLine.startsWith(defUnixUserIndicator)
                        || strLine.startsWith(defWindowsUserIndicator)
                        || strLine.startsWith(windowsDomainIndicator)
                        || strLine.startsWith(defWindowsUserPasswordIndicator)
                        || strLine.startsWith(agentPortIndicator)
                        || strLine.startsWith(udpMsgIndicator)
                        || strLine.startsWith(udpOrigPortRangeIndicator)
                        || strLine.startsWith(udpDestPortRangeIndicator)
                        || strLine.startsWith(eventServerPortIndicator)
                        || strLine.startsWith(eventServerParamsIndicator)
                        || strLine.startsWith(defUnixDirIndicator)
                        || strLine.startsWith(defWindowsDirIndicator)
                        || strLine.startsWith(caSignatureIndicator)
                        || strLine.startsWith(optionSettingsIndicator)
                        || strLine.startsWith(agentRegistrationUrlIndicator)
                        || strLine.startsWith(unixAdminIndicator)
                        || strLine.startsWith(windowsAdminIndicator)
                        || strLine.startsWith(relayIndicator)
                        || strLine.startsWith(tunnelIndicator)
                        || strLine.startsWith(grantIndicator)
                        || strLine.startsWith(rbiUnixGrantIndicator)
                        || strLine.startsWith(rbiWindowsGrantIndicator))

                {
                } else {
                    // Kept lines are stored trimmed, so indentation of unmanaged lines is not
                    // preserved in the rewritten file.
                    existingDdsCfgLines.add(strLine);
                }
            }
            boolean writtenDefConfig = false;
            // Opening the output stream truncates the file; the kept lines are already in memory,
            // which is why reading had to finish first.
            FileOutputStream fos = new FileOutputStream(fullPathToDefaultCfg);

            for (String existingCnfigurationString : existingDdsCfgLines) {
                // The default settings are written once, just before the package info marker
                if (writtenDefConfig == false
                        && existingCnfigurationString.equalsIgnoreCase("-----BEGIN DDSPKG.INF-----")) {
                    // The block is written in a fixed order, scalars first and then the lists,
                    // each line from its ForFile method, encoded with the platform default charset
                    // by getBytes(). If no line equals the marker, none of these settings are
                    // written back.
                    fos.write(getRapidBasicInstallForFile().getBytes());
                    fos.write(getOrgIdForFile().getBytes());
                    fos.write(getOrgIdKeylessForFile().getBytes());
                    fos.write(getUnixInstallDirForFile().getBytes());
                    fos.write(getWindowsInstallDirForFile().getBytes());
                    fos.write(getDefUnixUserForFile().getBytes());
                    fos.write(getDefWindowsUserForFile().getBytes());
                    fos.write(getWindowsDomainForFile().getBytes());
                    fos.write(getDefWindowsUserPasswordForFile().getBytes());
                    fos.write(getAgentPortForFile().getBytes());
                    fos.write(getUdpMsgForFile().getBytes());
                    fos.write(getUdpOrigPortRangeForFile().getBytes());
                    fos.write(getUdpDestPortRangeForFile().getBytes());
                    fos.write(getEventServerPortForFile().getBytes());
                    fos.write(getEventServerParamsForFile().getBytes());
                    fos.write(getDefUnixDirForFile().getBytes());
                    fos.write(getDefWindowsDirForFile().getBytes());
                    fos.write(getCaSignatureForFile().getBytes());
                    fos.write(getOptionSettingsForFile().getBytes());
                    fos.write(getAgentRegistrationUrlForFile().getBytes());
                    fos.write(getUnixAdminForFile().getBytes());
                    fos.write(getWindowsAdminForFile().getBytes());
                    fos.write(getRelaysForFile().getBytes());
                    fos.write(getTunnelsForFile().getBytes());
                    fos.write(getGrantsForFile().getBytes());
                    fos.write(getWindowsGrantsForFile().getBytes());
                    fos.write(getUnixGrantsForFile().getBytes());
                    fos.write(getRbiUnixGrantsForFile().getBytes());
                    fos.write(getRbiWindowsGrantsForFile().getBytes());
                    // Ensures the block appears only before the first marker line even if the
                    // marker occurs more than once.
                    writtenDefConfig = true;
                }

                // Each kept line, the marker included, gets a "\n" terminator, so the last line of
                // the rewritten file always ends with a newline.
                existingCnfigurationString += "\n";
                fos.write(existingCnfigurationString.getBytes());

            }
            // Flushing and closing happen only on the success path; an exception in the loop goes
            // straight to the catch below.
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            // Write failures use the same message as load failures, so the cause is what
            // distinguishes a read error from a write error.
            DdsClientException ddsEx = new DdsClientException(exceptionMessage);
            ddsEx.initCause(ex);
            throw ddsEx;
        }
    }

    /**
     * Lets callers see whether a file has been parsed without triggering a load.
     */
    public boolean isBConfigLoaded() {
        return this.bConfigLoaded;
    }

    /**
     * Setting false makes the next getter reread the file, which overwrites scalar fields but
     * appends list entries to whatever the lists already hold; setting true makes getters skip the
     * file and return the current field values.
     */
    public void setBConfigLoaded(boolean configLoaded) {
        this.bConfigLoaded = configLoaded;
    }
}
