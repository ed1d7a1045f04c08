package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.FileTransfer.DirectoryHandlingMode;
import com.talveno.interactivetransfer.engine.converters.PropertyConverter;
import com.talveno.interactivetransfer.engine.exceptions.AutomaticReconnectionWarning;
import com.talveno.interactivetransfer.engine.exceptions.CannotConnectException;
import com.talveno.interactivetransfer.engine.exceptions.CannotResolveHostnameWarning;
import com.talveno.interactivetransfer.engine.exceptions.CertificateLoadException;
import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.ConnectionWarning;
import com.talveno.interactivetransfer.engine.exceptions.DirectoryWithSameNameExistsException;
import com.talveno.interactivetransfer.engine.exceptions.InsufficientMemoryException;
import com.talveno.interactivetransfer.engine.exceptions.InvalidConfigurationValueException;
import com.talveno.interactivetransfer.engine.exceptions.LogfileConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;
import com.talveno.interactivetransfer.engine.exceptions.MediaExchangeServerDisabledException;
import com.talveno.interactivetransfer.engine.exceptions.MissingConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.MoreThanOneTransferAttemptWarning;
import com.talveno.interactivetransfer.engine.exceptions.NoHeartbeatException;
import com.talveno.interactivetransfer.engine.exceptions.ObfuscatedPropertiesException;
import com.talveno.interactivetransfer.engine.exceptions.RelayedServerUnreachableException;
import com.talveno.interactivetransfer.engine.exceptions.RetryableSituationWarning;
import com.talveno.interactivetransfer.engine.exceptions.ServerUnreachableException;
import com.talveno.interactivetransfer.engine.exceptions.StreamConnectionTimeoutException;
import com.talveno.interactivetransfer.engine.exceptions.TargetLessThenMinimumRateException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferFallbackWarning;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;
import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResource;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResourceFactory;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.ResourceBandwidthMap;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.interactivetransfer.engine.udp.exceptions.PacketResentCountExceededException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.interactivetransfer.engine.exceptions.UdpSessionTerminatedException;
import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.Event;
import com.talveno.jsf.services.event.EventListener;
import com.talveno.jsf.services.event.EventMask;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.resourcepool.ResourcePoolService;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

/**
 * TransferEngine establishes the connection to the remote system and performs the transfer.
 * <br>
 * <br>The following calls make up the lifecycle of this class:<ol>
 * <li>Construction.</li>
 * <li>setProperties(Properties), loadSettings(File) or loadSettings(String) to configure the transfer.</li>
 * <li>startTransfer, which starts the transfer thread; the transfer may be restarted automatically.</li>
 * <li>cancelTransfer, shutdownTransfer or setTransferFailure</li>
 * <li>release</li>
 * </ol>
 */
public class TransferEngine implements TransferEngineInterface, TransferEngineEncryptionInterface {
    // The build number for this release
    private String buildNumber = "10.6.0.59156";
    private boolean versionLogged = false;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private String packageid;
    private String jobNamePrefix;
    private String jobGroup;
    private AtomicLong agentStatUpdateInterval;  // Controls the interval at which agents send status updates
    private TransferMode mode;
    private Transport transport;
    private String agentList;
    private String urlList;
    private String fullUrlList;
    /**
     * One entry per fallback position, each a '|'-separated list of URLs tried in parallel; built
     * in doTransfer.
     */
    protected String fallbackUrls[];
    /**
     * Index into fallbackUrls. It may sit at the array length after exhaustion or a kill, and
     * doTransfer wraps it to 0.
     */
    private int fallbackPosition;
    private String user;
    private String hostname;
    private char[] password;
    private List<String> files;
    private String destination;
    private String token;
    private boolean isFileEncryptionEnabled = false;
    private List<String> filesToExcludeFromEncryption;
    private String fileEncryptionPassword;
    private String sandbox;

    private Boolean useTcpControlChannel;

    private String serviceData;
    private String sessionID;
    private String certificate;
    private Certificate cert = null;
    private boolean certificateless = false;
    private boolean validateCertificate = false;
    private int retries;
    /**
     * restarts is the limit, and restartCounter counts restarts since startTransfer.
     */
    private int restarts, restartCounter;
    private AtomicLong bandwidthThrottle;
    private boolean throttlable;
    private Port.SSLMode encryption;
    private int numStreams;
    private boolean followSymlinks;
    protected  TransferInstance transferInstance;
    private TransportProtocol transportProtocol;
    private Object transportProtocolLock;
    private Thread transportProtocolThread;
    private DirectoryHandlingMode directoryHandlingMode;
    /**
     * Once true, setMode no longer changes directoryHandlingMode.
     */
    private boolean directoryHandlingModeHasEverBeenSet;

    /**
     * Defaults for the UDP check in addError: a restarted UDP run shorter than 2 minutes or slower
     * than 64,000 bytes/s moves to the next protocol.
     */
    static final int UDP_DEFAULT_TRANSFER_TIME_THRESHOLD = 2;      // minutes
    static final int UDP_DEFAULT_TRANSFER_RATE_THRESHOLD = 64000;  // bytes/sec
    private AtomicLong targetRate;
    private AtomicLong minRate;
    private int udpLocalPort = 49221;
    private int udpPortRange = 100;
    private int aggressiveness;
    /**
     * Excludes the 8-byte header that getUdpPayloadSize adds.
     */
    private int udpPayloadSize = 1024;  // in bytes
    private long udpTransferTimeThreshold = UDP_DEFAULT_TRANSFER_TIME_THRESHOLD;
    private long udpTransferRateThreshold = UDP_DEFAULT_TRANSFER_RATE_THRESHOLD;
    private int udpReprobeInterval = 16;
    private int udpReprobeThreshold = 5000;
    private int udpTraceMask = 0;
    /**
     * -1 means not set.
     */
    private int udpBurstQuantum = -1;

    private boolean java16HTTPSAllow;
    private String logging;
    private String logEventListenerLevel;
    private String trace;
    private Logger logger;

    private String logbase, locallogfile, localUdpLogfile;
    private String logInstance;
    private FileHandler logFileHandler;
    private ConsoleHandler consoleHandler;

    private AtomicBoolean cancelled;
    private boolean completed;
    /**
     * Monitor for run completion and for automaticReconnector; waitForTransfer waits on it.
     */
    private Object completionEvent;
    private Properties configSettings;
    private Thread automaticReconnector;

    private List<TransferListener> eventSink;

    private boolean initialConnectionWasSuccessful = false;
    /**
     * False while a run resets and connects; addError only logs while it is false.
     */
    protected boolean readyToHandleErrors;

    protected TransferListener.ConnectionStatus connectionStatus;
    protected TransferListener.CompletionStatus completionStatus;

    protected AtomicLong bytesSkipped;
    protected AtomicLong bytesTransferred;
    private AtomicLong filesSkipped;
    private AtomicLong filesTransferred;
    private AtomicLong totalBytesToTransfer;
    private AtomicLong totalFilesToTransfer;
    private ConcurrentHashMap<String, Long> directoriesToTransfer;
    private ConcurrentHashMap<String, Long> directoriesTransferred;
    private ConcurrentHashMap<String, Long> directoriesSkipped;
    private AtomicLong timeofFileDetermination;
    private AtomicLong transferRate;
    private long[] transferRateAverages;
    private long[] transferRateTimestamps;
    private long[] transferRateByteCounts;
    private int transferRateAverageIndex;
    /**
     * 30 samples at the 500 ms timer period cover about 15 s.
     */
    private static int transferRateSampleSize = 30;
    /**
     * Epoch milliseconds; 0 means not set yet.
     */
    private AtomicLong startedTime;
    private AtomicLong lastAckedTime;
    private AtomicLong finishedTime;
    private AtomicLong previousRunTime;

    private Queue<Exception> errorList;
    private Queue<Exception> warningList;
    private Thread fileProgressEventThread;
    private BlockingQueue<FileProgressEvent> fileProgressQueue;
    private Queue<FileProgressEvent> fileProgressEventPool;
    /**
     * Guards fileProgressEventPool, which is not thread-safe.
     */
    private Object fileProgressEventPoolLock;

    private  BootStrap bootstrap = null;
    private EventListener eventListener;
    private EventService es;
    private Timer timer;
    private boolean timerNameSet;

    private static final int DEF_FINER_UDP_TRACE_MASK = 41044;

    private static final int DEF_FINEST_UDP_TRACE_MASK = 41052;
    protected ResourceBandwidthMap resourceBandwidthMap;

    /**
     * Constructs a TransferEngine, loading its settings from the file .dds_config if present,
     * otherwise using default values for all the parameters.
     */
    public TransferEngine() {
        startedTime = new AtomicLong();
        lastAckedTime = new AtomicLong();
        finishedTime = new AtomicLong();
        previousRunTime = new AtomicLong();
        bytesSkipped = new AtomicLong();
        bytesTransferred = new AtomicLong();
        filesSkipped = new AtomicLong();
        filesTransferred = new AtomicLong();
        totalBytesToTransfer = new AtomicLong();
        totalFilesToTransfer = new AtomicLong();
        timeofFileDetermination = new AtomicLong();
        transferRate = new AtomicLong();
        directoriesToTransfer = new ConcurrentHashMap<String, Long>();
        directoriesTransferred = new ConcurrentHashMap<String, Long>();
        directoriesSkipped =  new ConcurrentHashMap<String, Long>();
        lastTransferRateTime = 0;
        lastTransferRateBytes = 0;
        transferRateAverages = new long[transferRateSampleSize];
        transferRateByteCounts = new long[transferRateSampleSize];
        transferRateTimestamps = new long[transferRateSampleSize];

        // -1 marks an unused average slot; timestamp 0 marks an unfilled sample, which
        // calculateAverageTransferRate skips.
        for (int i=0; i<transferRateSampleSize; i++) {
            transferRateAverages[i] = -1;
            transferRateByteCounts[i] = 0;
            transferRateTimestamps[i] = 0;
        }

        connectionStatus = TransferListener.ConnectionStatus.DISCONNECTED;
        completionStatus = TransferListener.CompletionStatus.INCOMPLETE;
        transportProtocolLock = new Object();
        transportProtocolThread = null;
        transferInstance = null;
        eventSink = new CopyOnWriteArrayList<TransferListener>();
        completionEvent = new Object();
        completed = false;
        readyToHandleErrors = false;

        cancelled = new AtomicBoolean(false);
        errorList = new LinkedList<Exception>();
        warningList = new LinkedList<Exception>();
        fileProgressQueue = new LinkedBlockingQueue<FileProgressEvent>();
        fileProgressEventPool = new LinkedList<FileProgressEvent>();
        fileProgressEventPoolLock = new Object();

        try {
            // Used as the origin of bandwidth commands; "localhost" is used when the name cannot
            // be found.
            hostname = java.net.InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception we) {
            hostname = "localhost";
        }

        // Created before loadPreviousSettings, because the setters it calls log through it.
        logger = Logger.getLogger(getClass().getName());
        consoleHandler = new ConsoleHandler();
        logInstance = "";

        java16HTTPSAllow = false;
        directoryHandlingMode = DirectoryHandlingMode.FULL;
        directoryHandlingModeHasEverBeenSet = false;

        resourceBandwidthMap = new ResourceBandwidthMap("");
        filesToExcludeFromEncryption = new ArrayList<String>();

        // Load the event, protocol and resource pool services if they are not loaded yet
        bootstrap = BootStrap.getInstance();
        // BootStrap is shared. Checking and loading under its monitor keeps engines constructed at
        // the same time from loading a service twice.
        synchronized (bootstrap) {

            if (bootstrap.getService(EventService.class) == null)
                bootstrap.loadService(EventService.class.getName());
            if (bootstrap.getService(ProtocolService.class) == null)
                bootstrap.loadService(ProtocolService.class.getName());
            if (bootstrap.getService(ResourcePoolService.class) == null)
                bootstrap.loadService(ResourcePoolService.class.getName());

            bootstrap.startServices();

        }

        // Subscribe to all events but print only the ones at selected level
        eventListener = new EventListener() {

            // Event service callback. Severities map onto java.util.logging levels, and nothing is
            // logged until a run's connection phase is over.
            public void eventOccured(Event event) {

                Level level = null;
                switch (event.getSeverity()) {
                    case ERROR:     level = Level.SEVERE; break;
                    case FINE:      level = Level.FINE; break;
                    case FINER:     level = Level.FINER; break;
                    case FINEST:    level = Level.FINEST; break;
                    case INFO:      level = Level.INFO; break;
                    case SEVERE:    level = Level.SEVERE; break;
                    case WARNING:   level = Level.WARNING; break;
                }
                if (level==Level.SEVERE) {
                    Exception oops = new TransferException(event.getBase().getSimpleName());
                    oops.setStackTrace(event.getBacktrace());
                }
                if (logger.isLoggable(level) && readyToHandleErrors)
                    logger.log(level, event.toString());
            }
        };

        // Last, so that the settings it loads find the bandwidth map, the services and the event
        // listener in place.
        loadPreviousSettings();
    }

    /**
     * Gets the internal build number of this component.
     * @return the build number
     */
    public String getBuildNumber() {
        return buildNumber;
    }
    
    protected void addInfo(String status) {
        if (logger.isLoggable(Level.INFO))
            logger.info(status);
        for (TransferListener tl : eventSink)
            tl.statusUpdate(new StatusEvent(this, status));
    }

    protected void addStatusEvent(StatusEvent status) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Status event: " + status.getStatus());
        for (TransferListener tl : eventSink)
            tl.statusUpdate(status);
    }

    protected void addComponentQueuedStatusEvent(ComponentQueuedStatusEvent statusEvent) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Status event: " + statusEvent.getStatus());
        for (TransferListener tl : eventSink) {
            if (tl instanceof TransferEventListener)
                ((TransferEventListener)tl).connectionStatusComponentQueued(statusEvent);
        }
    }

    protected void addTransferBandwidthStatusEvent(TransferBandwidthStatusEvent statusEvent) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Status event: " + statusEvent.getStatus());
        for (TransferListener tl : eventSink) {
            if (tl instanceof TransferEventListener)
                ((TransferEventListener)tl).connectionStatusSetBandwidth(statusEvent);
        }
    }

    /**
     * Warnings are logged and kept in warningList, which turns a successful run into WARNING. They
     * reach listeners through exception().
     */
    protected void addWarning(Exception e) {
        if (logger.isLoggable(Level.WARNING))
            logger.warning(e.toString());
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer b = new StringBuffer();
            for (StackTraceElement ste : e.getStackTrace())
                b.append(ste + "\n");
            logger.fine("Warning: " + b.toString());
        }
        warningList.offer(e);
        for (TransferListener tl : eventSink)
            tl.exception(e);
    }

    /**
     * Wraps Errors such as OutOfMemoryError in an Exception with the same stack trace, so they
     * take the same path.
     */
    protected void addError(Throwable t) {
        Exception e = new Exception(t);
        e.setStackTrace(t.getStackTrace());
        addError(e);
    }

    /**
     * Routes an error that may end the run. Errors are dropped after a cancel and while
     * readyToHandleErrors is false. After a first successful connection, and with restarts above
     * 0, each error counts one restart. With restarts = 3, the first three errors lead to a
     * fallback or a scheduled restart. The fourth is raised as MaximumRetriesExceededException,
     * and then the original error is handled as well.
     */
    protected void addError(Exception e) {
        // Checked under the lock that cancelTransfer holds while it shuts down and sets the flag,
        // so a cancel in progress has finished before this check.
        synchronized (startupAndInitializeLock) {
           if (isCancelled())
                return;
        }

        StringBuffer b = new StringBuffer();
        for (StackTraceElement ste : e.getStackTrace())
            b.append(ste + "\n");
        if (logger.isLoggable(Level.FINE))
            logger.fine("Examining: " + b.toString());

        // A run clears readyToHandleErrors while it resets and connects. Errors in that window are
        // only logged. A failed connection phase is handled by the fallback logic in doTransfer
        // instead.
        if (!readyToHandleErrors) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Discarded while not active: " + e);
            return;
        }

        // Directory name conflicts are never retried. restartCounter is only reset by
        // startTransfer, so restarts are counted across the whole transfer, including the
        // automatic ones.
        if (!(e instanceof DirectoryWithSameNameExistsException) && initialConnectionWasSuccessful && restarts > 0) {
            restartCounter++;
            if (restartCounter <= restarts) {

                // A timeout or an HTTP transfer first attempts the next fallback protocol;
                // if that does not happen, an automatic restart is scheduled.
                boolean forceUdpFallback = ((e instanceof TimedOutException) || isTransferInstanceSet() && transferInstance.isHttpTransfer());

                // handleFallback(true) is only tried when forceUdpFallback holds. When it returns
                // true, a fallback reconnector thread takes over and the error is swallowed by the
                // return further down.
                if (! forceUdpFallback || ! handleFallback(true)) {
                    Exception warning = new RetryableSituationWarning(e);
                    addWarning(warning);
                    
                    // completionEvent guards automaticReconnector. doTransfer reads it under the
                    // same monitor to decide whether the run is complete or a restart is pending.
                    synchronized (completionEvent) {
                        if (automaticReconnector != null) {
                            automaticReconnector.interrupt();
                            automaticReconnector = null;
                        }
                        // cancelTransfer moves fallbackPosition to the end of the list through
                        // killAllConnectionAttempts. The position is saved here and put back
                        // before the threshold check.
                        int currentFallbackPosition = fallbackPosition;
                        cancelTransfer();
                        if (isTransferInstanceSet() && transferInstance.isUdpTransfer()) {
                            // Seconds between the first data and the last progress call. Example:
                            // started at 1,000 ms and last progress at 91,000 ms gives 90 s. That
                            // is below the default 2 × 60 = 120 s, so the next protocol is tried
                            // even if the rate was above 64,000 bytes/s.
                            long transferTime = (lastAckedTime.get() - startedTime.get()) / 1000; // seconds

                            // Try a fallback if the transfer time/rate threshold is not met
                            if (transferTime < udpTransferTimeThreshold * 60 ||
                                transferRate.get() < udpTransferRateThreshold) {
                                fallbackPosition = currentFallbackPosition;
                                // handleFallback(false) only advances the position; the
                                // reconnector below starts the next run there. When no position is
                                // left, fallbackPosition stays past the end and doTransfer wraps
                                // it to 0.
                                if (!handleFallback(false) && restartCounter > restarts) {
                                    return;
                                }
                            }
                        }
                        // The restart waits 60 s. Interrupting this thread, as handleException,
                        // cancelTransfer and createTransferThread do, drops the restart silently.
                        // restartTransfer does nothing while transportProtocolThread is still set.
                        automaticReconnector = new Thread("Automatic reconnector") {
                            public void run() {
                                try {
                                    addWarning(new AutomaticReconnectionWarning("Scheduling automatic restart in 1 minute", 60));
                                    addInfo("Scheduling automatic restart in 1 minute");
                                    sleep(60000);
                                    restartTransfer();
                                } catch (InterruptedException ie) {
                                } catch (Exception cannotRestart) {
                                    // A restart that fails, for example in
                                    // checkTransferParameters, comes back through addError and
                                    // counts as one more restart.
                                    addError(cannotRestart);
                                }
                            }
                        };
                        automaticReconnector.start();
                        return;
                    }
                }
                // The fallback was started, so the exception is not raised.
                return;
            } else {
                // Execution then falls through to handleException(e), so the error list holds both
                // the wrapper and the original error.
                handleException(new MaximumRetriesExceededException(restartCounter, e));
            }
        } else {
            // Fallback or bust
            if (e instanceof TimedOutException && handleFallback(true)) {
                // Without automatic restarts, a timeout still moves on to the next fallback
                // position while one is left.
                return;
            }
        }
        handleException(e);
    }

    /**
     * Records an error as final. It stays in errorList, so the run ends as FAILURE. Any pending
     * restart is cancelled and the transfer is shut down.
     */
    private void handleException(Exception e) {
        if (logger.isLoggable(Level.SEVERE))
            logger.severe("Handled as severe: " + e.toString());
        errorList.offer(e);
        for (TransferListener tl : eventSink)
            tl.exception(e);
        synchronized (completionEvent) {
            if (automaticReconnector != null) {
                automaticReconnector.interrupt();
                automaticReconnector = null;
            }
        }
        shutdownTransfer();
    }

    /**
     * Attempt the next fallback protocol in our fallback list.
     * @param scheduleStart whether a new transfer thread should be started for the fallback
     * @return true if fallback succeeded, false if fallback list was exhausted.
     */
    private boolean handleFallback(boolean scheduleStart) {
        // Pre-increment. With positions 0, 1 and 2 and fallbackPosition 2, the test fails and
        // leaves the position at 3; doTransfer later wraps it to 0. fallbackUrls must already have
        // been built by doTransfer.
        if (++fallbackPosition < fallbackUrls.length) {
            // A UDP instance is told to fall back and then dropped, so the next run searches the
            // new position instead of reusing it.
            if (transferInstance != null && transferInstance.isUdpTransfer()) {
                transferInstance.doFallback();
                transferInstance = null;
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine("Fallback attempt");

            // Cancelling resets the fallback position, so it is preserved here
            int currentFallbackPosition = fallbackPosition;
            cancelTransfer();
            fallbackPosition = currentFallbackPosition;
            // The warning names the URLs of the position just left and of the position now tried.
            addWarning(new TransferFallbackWarning("Error connecting, falling back next protocol in list",
                    fallbackUrls[fallbackPosition-1].split("\\|"),
                    fallbackUrls[fallbackPosition].split("\\|")));

            if (scheduleStart) {
                // Waits for the current transport thread to end, because createTransferThread does
                // nothing while one is set. It then pauses one second before connecting again.
                Thread fallbackReconnector = new Thread("Fallback reconnector") {
                    public void run() {
                        try {
                            if (transportProtocolThread != null)
                                transportProtocolThread.join();
                            sleep(1000);
                            // Failures here, such as invalid parameters, are dropped and never
                            // reach addError.
                            createTransferThread();
                        } catch (Exception ignoreBadFallbackAttempt) {
                        }
                    }
                };
                fallbackReconnector.start();
            }
            return true;
        }
        if (logger.isLoggable(Level.FINE))
            logger.fine("Fallback list exhausted");
        return false;
    }

    protected void preStreams() {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Pre-transfer event");
        setConnectionStatus(TransferListener.ConnectionStatus.AWAITING_DATA_STREAMS);
        addInfo("Setting up data streams");
    }

    protected void preTransfer() {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Pre-transfer event");
        setConnectionStatus(TransferListener.ConnectionStatus.CONNECTED);
        addInfo("Connected using " + transferInstance.getUrlName());
        // addError allows automatic restarts only once this is true, that is after a first
        // connection succeeded; nothing shown resets it.
        initialConnectionWasSuccessful = true;
        for (TransferListener tl : eventSink)
            tl.preTransfer();
    }

    /**
     * Called once per announced file. It adds the file and its size to the totals and counts the
     * file under its parent directory.
     */
    protected void fileHeader(FileTransfer ft) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("File header: " + ft);
        totalFilesToTransfer.incrementAndGet();
        totalBytesToTransfer.addAndGet(ft.getSize());
        // Microseconds: milliseconds × 1000, so 1,700 ms becomes 1,700,000.
        timeofFileDetermination.set(System.currentTimeMillis() * 1000);

        String parent = null, handledName = ft.getPathHandledName();
        if (handledName != null) {
            parent = new File(handledName).getParent();
        }
        // Files without a handled name or without a parent, such as "a.txt", are counted under
        // ".", so the top level counts as one directory.
        if (parent == null) {
            parent = ".";
        }

        Long total = directoriesToTransfer.get(parent);
        if (total == null) total = (long)0;
        total++;
        directoriesToTransfer.put(parent, total);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Directory found: " + parent + " " + total);
        }

        for (TransferListener tl : eventSink)
            tl.fileHeader(ft);
    }

    protected void preFile(FileTransfer ft) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Pre file: " + ft);
        for (TransferListener tl : eventSink)
            tl.preFile(ft);
    }

    /**
     * position is the number of bytes skipped at the start of a resumed file; it counts as
     * skipped, not transferred.
     */
    protected void filePosition(FileTransfer ft, long position) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("File position: " + ft + " skipped=" + position);
        bytesSkipped.addAndGet(position);
        for (TransferListener tl : eventSink)
            tl.filePosition(ft, position);
    }

    /**
     * Start of the throttle window in ms, or 0 before the first chunk; throttledAmount counts the
     * bytes sent since then.
     */
    long throttleTime=0;
    AtomicLong throttledAmount = new AtomicLong(0);
    /**
     * Called with each chunk's size; it blocks the sending thread while the average rate since the
     * window start is above bandwidthThrottle.
     */
    void throttle(int amount) {
        if (!throttlable)
            return;

        // The window starts at the first throttled chunk. Each run's start and applyBandwidthThrottle
        // restart it and clear throttledAmount.
        if (throttleTime == 0)
            throttleTime = System.currentTimeMillis();
        long total = throttledAmount.addAndGet(amount);

        // Bytes per second over the window. Example: 500,000 bytes after 499 ms (+1 = 500) gives
        // 1,000,000 bytes/s.
        long elapsed = System.currentTimeMillis() - throttleTime + 1; // +1 to avoid division by zero
        long rate = total * 1000/elapsed;
        // Checks again every 100 ms. With a limit of 250,000 bytes/s, the 500,000 bytes above are
        // held until about 2,000 ms have passed. A cancel ends the wait at once.
        while (rate > bandwidthThrottle.get() && !isCancelled()) {
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Bandwidth throttle: current=" + rate + " > " + bandwidthThrottle.get());
            try { Thread.sleep(100); } catch (InterruptedException ie) { }
            elapsed = System.currentTimeMillis() - throttleTime;
            rate = total * 1000/elapsed;
        }
    }

    /**
     * A reusable carrier for one progress notification. Instances cycle between
     * fileProgressEventPool and fileProgressQueue, so a busy transfer does not allocate one object
     * per chunk.
     */
    private class FileProgressEvent {
        private FileTransfer ft;
        private long amount;

        FileProgressEvent() {
        }

        public FileTransfer getFileTransfer() {
            return ft;
        }

        public void setFileTransfer(FileTransfer ft) {
            this.ft = ft;
        }

        public long getAmount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }
    }

    /**
     * Called from the transfer threads for each chunk. Listeners are told later by the progress
     * thread, so this call does not wait on them.
     */
    protected void fileProgress(FileTransfer ft, long amount) {
        // The run's start is taken at the first data, not at connect time, so connection setup is
        // left out of elapsed time and rate. If a finish time is already set, the start is placed
        // at it.
        if (startedTime.get()==0) {
            if (finishedTime.get()==0) {
                startedTime.set(System.currentTimeMillis());
            }
            else {
                startedTime.set(finishedTime.get());
            }
        }
        bytesTransferred.addAndGet(amount);
        lastAckedTime.set(System.currentTimeMillis());

        FileProgressEvent e;
        // The pool is a plain LinkedList shared with the progress thread, so every access goes
        // through fileProgressEventPoolLock.
        synchronized (fileProgressEventPoolLock) {
            e = fileProgressEventPool.poll();
        }
        if (e == null)
            e = new FileProgressEvent();
        e.setAmount(amount);
        e.setFileTransfer(ft);
        fileProgressQueue.offer(e);
        
    }
    
    /**
     * Indicate that a file has been skipped.
     */
    protected void skipFile(FileTransfer ft) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Skipped : " + ft);
        // A skipped file counts its full size as skipped and marks its directory in
        // directoriesSkipped, which getDirectoriesTransferred subtracts.
        bytesSkipped.addAndGet(ft.getSize());
        filesSkipped.incrementAndGet();

        String parent = null, handledName = ft.getPathHandledName();
        if (handledName != null) {
            parent = new File(handledName).getParent();
        }
        if (parent == null) {
            parent = ".";
        }

        Long total = directoriesSkipped.get(parent);
        if (total == null) total = (long)0;
        total++;
        directoriesSkipped.put(parent, total);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Directory skipped: " + parent + " " + total);
        }

        for (TransferListener tl : eventSink)
            tl.skipFile(ft);
    }

    /**
     * Indicate that the handling of a file has ended.
     */
    protected void postFile(FileTransfer ft) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Post file: " + ft);
        // Only files that end as TRANSFERRED count as transferred, but every finished file marks
        // its directory as used.
        if (ft.getState()== FileTransfer.State.TRANSFERRED) {
            filesTransferred.incrementAndGet();
        }

        String parent = null, handledName = ft.getPathHandledName();
        if (handledName != null) {
            parent = new File(handledName).getParent();
        }
        if (parent == null) {
            parent = ".";
        }

        Long total = directoriesTransferred.get(parent);
        if (total == null) total = (long)0;
        total++;
        directoriesTransferred.put(parent, total);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Directory used: " + parent + " " + total);
        }

        for (TransferListener tl : eventSink)
            tl.postFile(ft);
    }

    /**
     * Retrieves the time at which the last file header was received, in microseconds.
     * @return the time of the last file header
     */
    protected long getTimeOfFileDetermination() {
        return timeofFileDetermination.get();
    }

    /**
     * Gets the number of files that have been skipped.
     * @return the number of files that have been skipped.
     */
    public long getFilesSkipped() {
        return filesSkipped.get();
    }

    /**
     * Gets the number of files that have been transferred.
     * @return the number of files that have been transferred.
     */
    public long getFilesTransferred() {
        return filesTransferred.get();
    }

    /**
     * Gets the total number of bytes announced for this transfer.
     * @return the number of bytes to transfer.
     */
    public long getTotalBytesToTransfer() {
        return totalBytesToTransfer.get();
    }

    /**
     * Gets the total number of files announced for this transfer.
     * @return the number of files that will be transferred.
     */
    public long getTotalFilesToTransfer() {
        return totalFilesToTransfer.get();
    }

    /**
     * Gets the number of directories used that contain no skipped files.
     * @return the directories transferred.
     */
    public long getDirectoriesTransferred() {
        // Used {".", "a", "b"} with a skipped file in "b" gives 2: a directory with any skipped
        // file does not count as transferred.
        int skipped=0;
        for(String skippedName : directoriesTransferred.keySet()){
            if(directoriesSkipped.get(skippedName) != null)skipped++;
        }
        return directoriesTransferred.size() - skipped;
    }

    /**
     * Gets the number of directories containing skipped files.
     * @return the directories skipped.
     */
    public long getDirectoriesSkipped() {
        return directoriesSkipped.size();
    }

    /**
     * Gets the total number of directories that will be used in this transfer.
     * @return the total directories to be used.
     */
    public long getTotalDirectoriesToTransfer() {
        return directoriesToTransfer.size();
    }

    /**
     * Gets the total number of bytes that have been transferred thus far.
     * @return the number of bytes that have been transferred.
     */
    public long getBytesTransferred() {
        return bytesTransferred.get();
    }

    /**
     * Gets the total number of bytes that have been skipped thus far.
     * @return the number of bytes that have been skipped.
     */
    public long getBytesSkipped() {
        return bytesSkipped.get();
    }

    long lastTransferRateTime = 0;
    long lastTransferRateBytes = 0;

    /**
     * Runs every 500 ms on the rate timer, and once more at the finish; it computes nothing before
     * the first data. After the finish, the rate is the whole-run average: 50,000,000 bytes over
     * 20,000 ms gives 2,500,000 bytes/s.
     */
    private synchronized void calculateAverageTransferRate() {
        if (startedTime.get()==0) {
            return;
        }
        if (finishedTime.get()!=0) {
            // Under one second the byte count itself is the rate: 300,000 bytes in 400 ms reports
            // 300,000 bytes/s.
            if (finishedTime.get()-startedTime.get() < 1000) {
                transferRate.set(getBytesTransferred());  // Small base for rate division
            } else
                transferRate.set((getBytesTransferred() * 1000) / (finishedTime.get()-startedTime.get()));
            return;
        }

        // A ring buffer of 30 samples taken every 500 ms, so the window covers about the last 15
        // s. Slots whose timestamp is still 0 are unfilled and are skipped.
        if (++transferRateAverageIndex >= transferRateSampleSize) {
            transferRateAverageIndex=0;
        }
        transferRateTimestamps[transferRateAverageIndex] = System.currentTimeMillis();
        transferRateByteCounts[transferRateAverageIndex] = getBytesTransferred();

        int total=0;
        long oldest = System.currentTimeMillis();
        long newest = 0;
        long oldestBytes = 0;
        long newestBytes = 0;
        for(int i=0; i<transferRateSampleSize; i++) {
            if (transferRateTimestamps[i]>0) {    
                if (transferRateTimestamps[i]<oldest) {
                    oldest = transferRateTimestamps[i];
                    oldestBytes = transferRateByteCounts[i];
                }
                if (transferRateTimestamps[i]>newest) {
                    newest = transferRateTimestamps[i];
                    newestBytes = transferRateByteCounts[i];
                }
                total++;
            }
        }
        // The rate over the window, from the oldest sample to the newest. Example: 0 bytes at t
        // and 3,000,000 bytes at t + 1,500 ms gives 2,000,000 bytes/s.
        long elapsed = newest - oldest;
        long bytes = newestBytes - oldestBytes;

        // With only one sample, elapsed is 0 and the rate stays unchanged.
        if (elapsed == 0)
            return;

        // Averaged with the previous value, so each window rate counts half. Previous 1,000,000
        // and window 2,000,000 give 1,500,000. Older values lose half their weight every 500 ms.
        transferRate.set((transferRate.get()+(bytes*1000/elapsed))/2);
    }

    /**
     * Gets the transfer rate, averaged over the recent samples while the transfer runs
     * and over the whole transfer once it has finished.
     * @return the transfer rate in bytes per second.
     */
    public long getTransferRate() {
        return transferRate.get();
    }

    /**
     * Getter for connectionStatus
     * @return the current connection status
     */
    public TransferListener.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Getter for completionStatus
     * @return the status of completion
     */
    public TransferListener.CompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    private boolean isModeSet(){return mode != TransferMode.NONE;}

    /**
     * Gets the transfermode this instance of transfer engine is currently set to.
     * @return the TransferMode
     */
    public TransferMode getMode() { 
        return mode; 
    }

    /**
     * Sets the TransferMode for this TransferEngine.
     * @param value the TransferMode that this engine should be set to
     */
    public void setMode(TransferMode value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Transfer mode: " + value);
        mode = value;
        // Until setDirectoryHandlingMode is called, the mode also picks the directory handling:
        // PATH when sending, FULL otherwise.
        if (!directoryHandlingModeHasEverBeenSet) {
            if (value == TransferMode.SEND) {
                directoryHandlingMode = DirectoryHandlingMode.PATH;
            }
            else {
                directoryHandlingMode = DirectoryHandlingMode.FULL;
            }
        }
    }

    /**
     * Getter for the directoryHandlingMode
     * @return the directoryHandlingMode
     */
    public DirectoryHandlingMode getDirectoryHandlingMode() {
        return directoryHandlingMode;
    }

    /**
     * Sets the directory handling mode.
     * @param directoryHandlingMode the directory handling mode.
     */
    public void setDirectoryHandlingMode(DirectoryHandlingMode directoryHandlingMode) {
        this.directoryHandlingMode = directoryHandlingMode;
        directoryHandlingModeHasEverBeenSet = true;
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Directory handling mode: " + directoryHandlingMode);
    }

    private boolean isTransportSet(){return transport != Transport.NONE;}

    /**
     * Gets the transport protocol this instance of transfer engine is currently set to.
     * @return the current Transport Protocol.
     */
    public Transport getTransport() { 
        return transport; 
    }

    /**
     * Sets the transport directly to a Transport for this TransferEngine.
     * @param value the transport that this engine should use
     */
    public void setTransport(Transport value) { 
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Transport: " + value);
        transport = value;
    }

    /**
     * Sets the transport of this TransferEngine from a String.
     * @param value either TCP, UDP, or UDP_THEN_TCP.
     * @exception ConfigurationException if the given transport string is not recognized
     */
    public void setTransport(String value) throws ConfigurationException {
        // An empty value keeps the current transport; any other unknown value is rejected.
        if (value.length() == 0)
            return;
        if (value.equalsIgnoreCase("TCP"))
            setTransport(Transport.TCP);
        else if (value.equalsIgnoreCase("UDP"))
            setTransport(Transport.UDP);
        else if (value.equalsIgnoreCase("UDP_THEN_TCP"))
            setTransport(Transport.UDP_THEN_TCP);
        else {
            throw new InvalidConfigurationValueException("Invalid transport value for transfer engine.",
                    "com.talveno.interactivetransfer.engine.transport", new String[] {"TCP", "UDP", "UDP_THEN_TCP"});
        }
    }

    /**
     * Sets whether or not to use a Tcp Control Channel
     * @param value for useTcpControlChannel
     */
    public void setUseTcpControlChannel(Boolean value){
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Use TCP Control Channel: " + value);
        useTcpControlChannel = value;
    }

    private void setUseTcpControlChannel(String value) throws ConfigurationException{
        if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE"))
            setUseTcpControlChannel(Boolean.valueOf(value.toLowerCase()));
        else {
            throw new InvalidConfigurationValueException(
                "Invalid value for 'Use TCP control channel' setting.",
                "com.talveno.interactivetransfer.engine.use_tcp_control_channel",
                new String[] {"TRUE", "FALSE"} );
        }
    }
    
    /**
     * Gets whether or not this TransferEngine uses a Tcp Control channel.
     * @return true if the Tcp control channel is enabled else false
     */
    public Boolean isTcpControlChannelEnabled(){
        return useTcpControlChannel;
    }

    /**
     * Gets the filename prefix used for log files.
     * @return the logbase, or null if none has been determined.
     */
    public String getLogbase() {
        return logbase;
    }

    /**
     * Gets the full path to the log file used locally on the client
     * @return a full path name to the log file.
     */
    public String getLocalLogfile() { 
        // If we are on windows, supply a window file name when someone asks for this

        if (System.getProperty("os.name").startsWith("Win")) {
            // On Windows the stored path uses forward slashes (see verifyFilePathForWindows). It
            // is turned back to backslashes and made canonical, and kept as converted if that
            // fails.
            String name = locallogfile.replaceAll("/", "\\\\");
            try {
                name = new File(name).getCanonicalPath();
            } catch (IOException ioe) {}
            return name;
        }
        return locallogfile; 
    }

    /**
     * Gets the full path to the UDP log file used locally on the client.
     * @return a full path name to the UDP log file.
     */
    public String getLocalUdpLogfile() {

        // If we are on windows, supply a window file name when someone asks for this

        if (System.getProperty("os.name").startsWith("Win")) {
            String name = localUdpLogfile.replaceAll("/", "\\\\");
            try {
                name = new File(name).getCanonicalPath();
            } catch (IOException ioe) {}
            return name;
        }
        return localUdpLogfile;
    }

    private boolean isAgentListSet() { return (agentList != null && agentList.length() > 0) || (urlList != null && urlList.length() > 0); }

    /**
     * Gets the current agentList
     * @return the Agent list for the TransferEngine
     * @see setAgentList
     */
    public String getAgentList() { return agentList; }

    /**
     * Sets up the agent list. Agents are separated by commas or spaces; an agent may be
     * followed by a bracketed, comma separated list of relays, and a port may be given
     * in parentheses after an agent or relay name.
     * @param value the agent list
     */
    public void setAgentList(String value){
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Agent list: " + value);
        agentList = value;
        // Dropping the built URL list and the chosen instance makes the next run rebuild the
        // fallback list and connect afresh.
        fullUrlList = null;
        transferInstance = null;
    }

    private boolean isUrlListSet() { return (urlList != null && urlList.length() > 0); }

    /**
     * Returns this instance of the TransferEngine's URL list.
     * @return the URL list.
     */
    public String getUrlList() { return urlList; }

    /**
     * Sets this instance of the TransferEngine's URL list.
     * @param value the URL list.
     */
    public void setUrlList(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("URL list: " + value);
        urlList = value; 
        // Same effect as setAgentList: the next run rebuilds the fallback list.
        fullUrlList = null;
        transferInstance = null;
    }

    private boolean isUserSet() { return user != null && user.length() > 0; }

    /**
     * Gets the user that is associated with this job.
     * @return the user.
     */
    public String getUser() { return user; }

    /**
     * Sets the user that is associated with this job.
     * @param value the user
     */
    public void setUser(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("User: " + value);
        user = value;
    }

    private boolean isPasswordSet() { return password != null &&  password.length > 0; }

    /**
     * Gets the password for this job.
     * @return the password
     */
    public char[] getPassword() { return password; }

    /**
     * Sets the password for this job.
     * @param value the password
     */
    public void setPassword(char[] value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Password set: ****");
        password = value;
    }

    private boolean isFilesSet() { return files != null && files.size() > 0; }

    /**
     * Gets the files to transfer.
     * @return the files to transfer, or an empty array if none are set.
     */
    public String[] getFiles() {
        // toArray fills a new array, so changes to it do not reach the list.
        if (isFilesSet()) {
            return files.toArray(new String[files.size()]);
        }
        return new String[0];
    }

    /**
     * Gets the file to transfer at the given position.
     * @param pos the position in the file list
     * @return the file, or null if the position is out of range
     */
    public String getFile(int pos) {
        // An out-of-range position gives null rather than an exception.
        if (pos < 0 || pos >= files.size())
            return null;
        return files.get(pos);

    }

    /**
     * Sets these files to be transferred.
     * @param value the files to transfer, one per element of the array
     */
    public void setFiles(String[] value) {
        if (logger.isLoggable(Level.CONFIG))
            for (String file : value)
                logger.config("File to transfer: " + file);
        // Replaces the whole list rather than adding to it.
        files.clear();
        for (String s : value) files.add(s);
    }

    private boolean isDestinationSet() { return destination != null && destination.length() > 0; }

    /**
     * Getter for destination.
     * @return the base destination directory where the items are transferred to.
     */
    public String getDestination() { return destination; }

    /**
     * Sets the destination directory.
     * @param value the destination directory
     */
    public void setDestination(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Destination: " + value);
        destination = value;
    }

    /**
     * Determines whether this TransferEngine's token is set.
     * @return true if this TransferEngine's token is set, else false.
     * @see setToken
     * @see getToken
     */
    private boolean isTokenSet() { return token != null && token.length() > 0; }

    /**
     * Gets the transfer token.
     * @return the Token
     */
    public String getToken() { return token; }

    /**
     * Sets the transfer token.
     * @param value the Token
     */
    public void setToken(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Token set: ****");
        token = value;
    }

    /**
     * Determines whether this TransferEngine has the isFileEncryptionEnabled flag set.
     * @return true if file encryption is enabled, otherwise false.
     */
    public boolean isFileEncryptionEnabled() {
        return isFileEncryptionEnabled;
    }

    /**
     * Sets whether this TransferEngine has the isFileEncryptionEnabled flag set.
     * @param isFileEncryptionEnabled true if file encryption is enabled, otherwise false.
     */
    public void setFileEncryptionEnabled(boolean isFileEncryptionEnabled) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Setting file encryption: " + isFileEncryptionEnabled);
        this.isFileEncryptionEnabled = isFileEncryptionEnabled;
    }

    /**
     * Determines whether a file is included for encryption.
     * @param path Path of file to check for exclusion.
     * @return True if file is not excluded, false otherwise.
     */
    public boolean isFileIncludedForEncryption(String path){

        // Normalize the slashes on windows, as the exclusion list is normalized too
        String safePath = this.verifyFilePathForWindows(path);

        // An exact string match against the normalised exclusion list, so excluding a directory
        // does not exclude the files in it.
        return !filesToExcludeFromEncryption.contains(safePath);
    }

    /**
     * Gets the list of files which should not be encrypted.
     * @return The list of files which should not be encrypted.
     */
    public String[] getFilesToExcludeFromEncryption(){
        String[] arrayOfFiles = null;
        if(filesToExcludeFromEncryption!=null) {
            arrayOfFiles = filesToExcludeFromEncryption.toArray(new String[0]);
        }
        return arrayOfFiles;
    }

    /**
     * Sets the list of files which should not be encrypted.
     * @param filesToExcludeFromEncryption The list of files which should not be encrypted.
     */
    public void setFilesToExcludeFromEncryption(String[] filesToExcludeFromEncryption){
        if(logger.isLoggable(Level.CONFIG))
            logger.config("Setting files to exclude from encryption: " +  Arrays.toString(filesToExcludeFromEncryption));
        // null keeps the current list; otherwise the list is replaced, not extended.
        if(filesToExcludeFromEncryption!=null){
            List<String> filenames = new ArrayList<String>();
            for(String filename : filesToExcludeFromEncryption){
                filenames.add(this.verifyFilePathForWindows(filename));
            }
            this.filesToExcludeFromEncryption = filenames;
        }

    }

    /**
     * Retrieves the password used for encrypting files.
     * @return the password
     */
    protected String getFileEncryptionPassword() {
        return fileEncryptionPassword;
    }

    /**
     * Sets the password used for encrypting files.
     * @param fileEncryptionPassword Password to use when encrypting files.
     */
    public void setFileEncryptionPassword(String fileEncryptionPassword) {
        if(logger.isLoggable(Level.CONFIG))
            logger.config("Setting file encryption password");
        this.fileEncryptionPassword = fileEncryptionPassword;
    }

    private boolean isSandboxSet() { return sandbox != null && sandbox.length() > 0; }

    /**
     * Gets the user's sandbox.
     * @return the sandbox
     */
    public String getSandbox() { return sandbox; }

    /**
     * Sets the user's sandbox.
     * @param sandbox the user's sandbox
     */
    public void setSandbox(String sandbox) {
        this.sandbox = sandbox;
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Sandbox: " + sandbox);
    }

    private boolean isServiceDataSet() { return serviceData != null && serviceData.length() > 0; }

    /**
     * Gets the service data.
     * @return the service data
     */
    public String getServiceData() { return serviceData; }

    /**
     * Sets the service data.
     * @param value the service data
     */
    public void setServiceData(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Service data: " + value);
        serviceData = value;
    }

    private boolean isSessionIDSet() { return sessionID != null && sessionID.length() > 0; }

    /**
     * Gets the session ID.
     * @return the sessionID 
     */
    public String getSessionID() { return sessionID; }

    /**
     * Sets the session ID.
     * @param value the session ID.
     */
    void setSessionID(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Session ID set: ****");
        sessionID = value;
    }

    private boolean isCertificateSet() { return  certificate != null && certificate.length() > 0; }

    /**
     * Gets the certificate
     * @return the certificate data
     */
    public String getCertificate() { return certificate; }

    /**
     * Sets the certificate of the TransferEngine.
     * @param value the certificate data.
     */
    public void setCertificate(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Certificate: " + value);
        certificate = value;
    }

    /**
     * Sets if TransferEngine should validate the server certificate. By default
     * this is set to false.
     * @param bSet - boolean value to set
     */
    public void  setValidateCertificate(boolean bSet) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Certificate validate: " + bSet);
        validateCertificate = bSet;
    }

    /**
     * Returns value of certificate validation
     * @return - true if certificate validation is enabled
     */
    public boolean isValidateCertificate() {
        return validateCertificate;
    }

    /**
     * Gets whether the TransferEngine will transfer without a certificate.
     * @return true if no certificate is required
     */
    public boolean isCertificateless() { return certificateless; }

    /**
     * Sets the certificateless field. Value of true will tell
     * TransferEngine to attempt the transfer without a certificate.
     * @param certificateless whether to transfer without certificate
     */
    public void setCertificateless(boolean certificateless) {
        this.certificateless = certificateless;
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Certificateless: " + certificateless);
    }

    /**
     * 3 is the newSettings default, and only other values are written by getProperties; the same
     * holds for restarts below.
     */
    private boolean isRetriesSet() { return retries != 3; }

    /**
     * Gets the number of automatic connection retries that will be attempted.
     * @return the number of retries
     */
    public int getRetries() { return retries; }

    /**
     * Sets the number of automatic connection retries that will be attempted.
     * @param value amount of retries
     */
    public void setRetries(int value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Retries: " + value);
        retries = value;
    }

    private boolean isRestartsSet() { return restarts != 3; }

    /**
     * Gets the number of automatic restarts that should be attempted.
     * @return the number of restarts
     */
    public int getRestarts() { return restarts; }

    /**
     * Sets the number of automatic restarts that should be attempted.
     * @param value amount of restarts
     */
    public void setRestarts(int value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Restarts: " + value);
        restarts = value;
    }

    /**
     * Determines whether the bandwidth throttle has been set above 0
     * @return true if the throttle operates as an actual ceiling, else false
     */
    private boolean isBandwidthThrottleSet() { return bandwidthThrottle.get() > 0; }

    /**
     * Gets the bandwidth throttle that is used to prevent transferring too quickly
     * @return bandwidth in bytes/sec that will be used in a transfer. 0 means not set
     */
    public long getBandwidthThrottle() { return bandwidthThrottle.get(); }

    /**
     * Sets the bandwidthThrottle.
     * @param value The maximum bytes-per-second that this transfer should be restricted to.
     */
    public void setBandwidthThrottle(long value) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("TransferEngine adding runtime bandwidth throttle " + value);
        // 0 is accepted; an applied limit of 0 or 1 leaves transfers unthrottled, since
        // throttlable needs a value above 1.
        if (value < 0) {
            logger.severe("TransferEngine rejected invalid runtime bandwidth throttle " + value);
            return;
        }

        // Runtime calls register a MANUAL_OVERRIDE resource. Which resource applies is decided by
        // resourceBandwidthMap's priority, not by call order.
        HashMap<String,String> map = getBandwidthCommandMap(DdsBandwidthCommandType.MANUAL_OVERRIDE);
        map.put("throttle", Long.toString(value));
        try {
            BandwidthResource bwResource = BandwidthResourceFactory.getInstance().getCTELocalManualOverride(map);
            applyLocalBandwidthThrottle(bwResource);
        } catch (Exception exception) {
            // Failures are only logged; the caller gets no exception.
            logger.severe("TransferEngine Failed to add runtime bandwidth throttle: " + exception.getMessage());
        }
    }

    /**
     * Sets the bandwidth throttle read from the configuration properties file.
     * See setBandwidthThrottle.
     * @param throttle The maximum bytes-per-second that this transfer should be restricted to.
     */
    protected void setConfigBandwidthThrottle(Long throttle) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("TransferEngine adding configuration property bandwidth " + throttle);
        if (throttle < 0) {
            logger.severe("TransferEngine rejected invalid configuration throttle " + throttle);
            return;
        }

        // Configuration values register as MANUAL_JOB resources, a different command type from
        // runtime overrides.
        HashMap<String,String> map = getBandwidthCommandMap(DdsBandwidthCommandType.MANUAL_JOB);
        map.put("throttle",throttle.toString());
        try {
            BandwidthResource bwResource = BandwidthResourceFactory.getInstance().getBandwidthResource(map);
            applyLocalBandwidthThrottle(bwResource);
        } catch (Exception exception) {
            logger.severe("TransferEngine Failed to add configuration bandwidth throttle: " + exception.getMessage());
        }
    }

    /*
       Implements the steps necessary to make a locally found bandwidth resource applicable to
       the current CTE execution step.
     */
    protected void applyLocalBandwidthThrottle(BandwidthResource bwResource) throws Exception {
        addBandwidthResource(bwResource);     // Add the new limit to the current set of settings.
        applyBandwidthThrottle();             // Signal the transfer algorithms that the throttle limit has changed.
    }

    /**
     * Adds a new, non-null BandwidthResource to the currently existing resources. The set of resources
     * is used to establish the actual throttle that is applied to a transfer.
     * @param resource the resource to be added
     */
    protected void addBandwidthResource(BandwidthResource resource) {
        if (resource == null) {
            logger.info("TransferEngine bandwidth resource will null value, discarded");
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine("TransferEngine added a bandwidth resource with values " + resource);
            resourceBandwidthMap.addBandwidthResource(resource);
        }
    }

    /**
     * Remove an existing, non-null BandwidthResource. The set of resources is used to establish
     * the actual throttle that is applied to a transfer.
     * @param resource the resource to be removed
     * @return true if the resource has been removed
     */
    protected boolean removeBandwidthResource(BandwidthResource resource) {
        boolean bwHasBeenRemoved = false;
        if (resource == null) {
            logger.info("TransferEngine bandwidth resource will null value, discarded");
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine("TransferEngine remove a bandwidth resource with initiator " + resource.getCommandInitiator());
            bwHasBeenRemoved = resourceBandwidthMap.removeBandwidthResource(resource);
        }
        return bwHasBeenRemoved;
    }

    /**
     * This method is called whenever the priority throttle value is changed.
     * The method calls 'getPriorityBandwidth' and uses the returned value to
     * update the 'bandwidthThrottle' property and initialize the 'throttlable'
     * flag and associated control parameters.
     */
    protected void applyBandwidthThrottle() {
        // Set the throttle to meet the updated requirement
        Long throttleValue = getPriorityBandwidth();
        // Listeners added with addPropertyChangeListener get the old and new limit.
        // PropertyChangeSupport fires nothing when the two are equal.
        long oldValue = bandwidthThrottle.getAndSet(throttleValue);
        PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(
          this,
          "com.talveno.interactivetransfer.engine.bandwidth_throttle",
          new Long(oldValue),
          throttleValue);
        pcs.firePropertyChange(propertyChangeEvent);

        // Restarts the throttle window, so bytes sent under the old limit do not hold back the new
        // one.
        throttleTime = 0;
        throttledAmount.set(0);

        // Before a connection exists, throttlable is decided in transportProtocolConnectionReady
        // instead.
        if (isActive()) {
            if (transferInstance.getUrl().getProtocol().startsWith("mx")) {
                throttlable = mode == TransferMode.SEND && bandwidthThrottle.get() > 1;
            } else {
                throttlable = bandwidthThrottle.get() > 1;
            }
        }

    }

    /**
     * Accessor for the bandwidth resource map.
     * @return The bandwidth resource map.
     */
    protected ResourceBandwidthMap getResourceBandwidthMap(){
        return resourceBandwidthMap;
    }

    /**
     * Accessor for the priority bandwidth resource. The method might fail if there is no
     * resource available in the map.
     * @return The BandwidthResource that currently has priority
     * @throws com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException
     *                            if no resource is found
     */
    protected BandwidthResource getPriorityBandwitdthRecord() throws ResourceNotDefinedException {
        return resourceBandwidthMap.getPriorityBandwidth();
    }

    /**
     * Gets the current priority bandwidth of the transfer.
     * @return the current maximum bytes-per-second of the transfer or a value of 0 if no
     *         maximum can be found (unlimited bandwidth).
     */
    protected Long getPriorityBandwidth() {
        Long throttleValue = 0L;    // No limit
        try {
            // Any failure, including a map with no resource, means no limit.
            BandwidthResource bwResource = resourceBandwidthMap.getPriorityBandwidth();
            throttleValue = bwResource.getBandwidthThrottle();
            if (logger.isLoggable(Level.FINE))
                logger.fine("TransferEngine applying a bandwidth resource with values " + bwResource);
        } catch (Exception exception) {
            throttleValue = 0L;    // No limit
            if (logger.isLoggable(Level.FINE))
                logger.fine("TransferEngine Failed to retrieve bandwidth resource, applying unlimited throttle");
        }
        return throttleValue;
    }

    protected HashMap<String,String> getBandwidthCommandMap(DdsBandwidthCommandType type) {
        HashMap<String,String> map = new HashMap<String,String>();
        // The local host name fills all three origin fields.
        map.put("managername", getHostname());
        map.put("issuername", getHostname());
        map.put("cmdsource", getHostname());
        // The command type is sent as its enum ordinal, so reordering DdsBandwidthCommandType
        // changes the value sent.
        map.put("commandtype", Integer.toString(type.ordinal()));
        return map;
    }

    /**
     * Gets the encryption mode.
     * @return the SSL mode used for the transfer.
     */
    public Port.SSLMode getEncryption() { 
        return encryption; 
    }

    /**
     * Sets the encryption mode.
     * @param value the SSL mode to use for the transfer.
     */
    public void setEncryption(Port.SSLMode value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Encryption: " + value);
        encryption = value;
    }

    private boolean isLoggingSet() { return logging != null && logging.length() > 0; }

    /**
     * Gets the log instance based on the prefix used for log files.
     * 
     * @return the logInstance. 
     */
    public String getLogInstance() {
    	return logInstance;
    }

    /**
     * Modifies the java logger for this object as well as the UDP trace mask to a log level to one of
     * the following values: OFF, NONE, INFO, FINE, FINER, FINEST, or throws an ConfigurationException.
     * This method has the same behaviour of calling the method setLogLevel(String,false).
     * @param level the desired log level
     * @throws ConfigurationException when the desired level is invalid
     */
    public void setLogLevel(String level) throws ConfigurationException {
        setLogLevel(level, false);
    }

    /**
     * Modifies the java logger for this object as well as the UDP trace mask to a log level to one of
     * the following values: OFF, NONE, INFO, FINE, FINER, FINEST, or throws an ConfigurationException.
     * Log messages will then be written to a log file in the temporary directory.
     * @param level the desired log level
     * @param uniqueInstance tells wether or not a logger with a unique instance should be used
     * @throws ConfigurationException when the desired level is invalid
     */
    public void setLogLevel(String level, boolean uniqueInstance) throws ConfigurationException {
        // Case-insensitive; NONE means the same as OFF.
        level = level.toUpperCase();
        if ("OFF".equals(level) || "NONE".equals(level) || "INFO".equals(level) || "FINE".equals(level) || "FINER".equals(level) || "FINEST".equals(level)) {
            // Everything is good
        } else {
            throw new InvalidConfigurationValueException(
                "Invalid log level",
                "com.talveno.interactivetransfer.engine.logging",
                new String[] { "OFF", "NONE", "INFO", "FINE", "FINER", "FINEST" }
            );
        }

        if ("NONE".equals(level))
            level = "OFF";
        // A default UDP trace mask is chosen only when none is set, and only for FINER and FINEST;
        // a value from setUdpTraceMask is kept.
        if (udpTraceMask == 0) {
            if ("FINER".equals(level)) {
                udpTraceMask = DEF_FINER_UDP_TRACE_MASK;
            } else if ("FINEST".equals(level)) {
                udpTraceMask = DEF_FINEST_UDP_TRACE_MASK;
            }
        }

        // If the flag is set, modifies the instance to create a unique logger
        if ( uniqueInstance ) {
            // A random suffix of up to six digits gives this engine its own logger hierarchy and
            // log file name, so several engines in one JVM do not share handlers.
            logInstance = "." + (int)(Math.random() * 1000000);
        }

        // The previous log file is closed, and deleted if its run never completed, since a new
        // file is created below.
        if (logFileHandler != null) {
            logFileHandler.close();
            logFileHandler = null;
        }

        if (locallogfile != null) {
            if (completionStatus == TransferListener.CompletionStatus.INCOMPLETE)
                new File(locallogfile).delete();
            locallogfile = null;
        }

        // Handlers sit on the package-level parent with the instance suffix, and this class logs
        // into it. Parent handlers are turned off so records do not also reach the root console
        // handler.
        String parentName = this.getClass().getPackage().getName() + logInstance;
        String className = parentName + "." + this.getClass().getSimpleName();
        logger = Logger.getLogger(className);
        Logger parent = Logger.getLogger(parentName);
        parent.setUseParentHandlers(false);
        Handler[] handlers = parent.getHandlers();
        for (Handler h : handlers)
            parent.removeHandler(h);

        if ("OFF".equals(level)) {
            // A one-record MemoryHandler whose push level is OFF never forwards anything, which
            // silences the hierarchy.
            MemoryHandler devNull = new MemoryHandler (consoleHandler, 1, Level.OFF);
            parent.addHandler(devNull);

            parent.setLevel(Level.INFO);
            return;
        }
        // Only levels other than OFF subscribe the event service listener; OFF leaves
        // logEventListenerLevel unchanged.
        logEventListenerLevel = level;
        setLogEventListener(level);
        parent.setLevel(Level.parse(level));

        parent.addHandler(consoleHandler);

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.US);

        // The log goes to the temporary directory, with forward slashes and a trailing slash. The
        // name is "sigitc-" plus year-month-day-hour-minute-second-millisecond plus the instance
        // suffix, with ".log"; the UDP log uses the same base with "_udp.log".
        locallogfile = System.getProperty("java.io.tmpdir");
        locallogfile = verifyFilePathForWindows(locallogfile);
        if (locallogfile.lastIndexOf('/') != locallogfile.length()-1)
        	locallogfile += "/";
        logbase = "sigitc-" + formatter.format("%1$tY-%1$tm-%1$td-%1$tH-%1$tM-%1$tS-%1$tL", Calendar.getInstance()) + logInstance;
        localUdpLogfile = locallogfile + logbase + "_udp.log";
        locallogfile += logbase + ".log";

        try {
        	//Appending to existing file if any
            logFileHandler = new FileHandler(locallogfile, true);
            logFileHandler.setLevel(Level.ALL);

            parent.addHandler(logFileHandler);
            // Each line holds the time, with a nanosecond field filled from a millisecond clock,
            // then the thread id in parentheses, the level and the message.
            logFileHandler.setFormatter(new java.util.logging.Formatter() {
                public String format(LogRecord record) {
                    StringBuilder line = new StringBuilder();
                    Date now = new Date(record.getMillis());
                    line.append(String.format("%1$TH:%1$TM:%1$TS.%1$TN", now));
                    line.append(" (");
                    line.append(record.getThreadID());
                    line.append(") ");
                    line.append(record.getLevel());
                    line.append(": ");
                    line.append(record.getMessage());
                    line.append("\n");
                    return line.toString();
                }
            });
        } catch (IOException ioe) {
            throw new LogfileConfigurationException(locallogfile, ioe);
        }

    }

    /**
     * Normalize the file path for Windows operating systems if needed.
     * @param filename The filename to be normalized.
     * @return The normalized filename.
     */
    private String verifyFilePathForWindows(String filename) {
        // On Windows, backslashes become forward slashes, so C:\tmp\a.txt becomes C:/tmp/a.txt; on
        // other systems the name is returned unchanged.
        String safeFilename = filename;
        if( System.getProperty("os.name").toLowerCase().startsWith("windows") ) {
            safeFilename = filename.replaceAll("\\\\","/");
        }
        return safeFilename;
    }

    /**
     * Subscribes eventListener at the severity that matches the log level; any level without a
     * match subscribes at INFO. doTransfer calls this again after a finished run has unsubscribed.
     */
    private void setLogEventListener(String level){
        es = (EventService)bootstrap.getService(EventService.class);
        Level parsedLevel = Level.parse(level);
        Event.Severity severity;
        if (parsedLevel.equals(Level.ALL) || parsedLevel.equals(Level.FINEST))
            severity = Event.Severity.FINEST;
        else if (parsedLevel.equals(Level.ALL) || parsedLevel.equals(Level.FINEST))
            severity = Event.Severity.FINEST;
        else if (parsedLevel.equals(Level.FINER))
            severity = Event.Severity.FINER;
        else if (parsedLevel.equals(Level.FINE))
            severity = Event.Severity.FINE;
        else if (parsedLevel.equals(Level.INFO))
            severity = Event.Severity.INFO;
        else if (parsedLevel.equals(Level.SEVERE))
            severity = Event.Severity.SEVERE;
        else if (parsedLevel.equals(Level.WARNING))
            severity = Event.Severity.WARNING;
        else
            severity = Event.Severity.INFO;

        // Subscribes the event listener to the event service
        es.subscribe(eventListener, new EventMask(severity));
    }

    /**
     * Gets the logging setting.
     * @return the logging level or logging configuration
     * @see java.util.logging.Level
     */
    public String getLogging() {
        return logging;
    }

    /**
     * Gets the event listener log level.
     * @return the event listener log level
     * @see java.util.logging.Level
     */
    protected String getLogEventListenerLevel() {
        return logEventListenerLevel;
    }

    /**
     * Sets the logging value.
     * Can be one of OFF|NONE|INFO|FINE|FINER|FINEST.
     * If value is not one of those levels, it is read as a LogManager configuration instead,
     * and the log file is taken from its java.util.logging.FileHandler.pattern entry.
     * @param value the log level or logging configuration
     * @throws LogfileConfigurationException if the logfile cannot be written
     */
    public void setLogging(String value) throws LogfileConfigurationException {
        // An empty value changes nothing.
        if (value.length() == 0)
            return;

        // A plain level name is tried first, with a logger hierarchy of its own; any other text is
        // read as a LogManager configuration.
        try {
            setLogLevel(value, true);
            logging = value;
        } catch (ConfigurationException ce) {
            // readConfiguration replaces the logging configuration of the whole JVM, not only this
            // engine's.
            LogManager lm = LogManager.getLogManager();
            ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes());
            try {
                lm.readConfiguration(in);
                in.close();
            } catch (IOException ioe) {
                System.err.println("Invalid log manager configuration - logging settings have not been set.");
            }
            logging = value;
            String newlogfile = "";
            // Only the FileHandler.pattern line is used to find the log file; if there are
            // several, the last one wins.
            for (String l : logging.split("\n")) {
                if (l.startsWith("java.util.logging.FileHandler.pattern=")) {
                    newlogfile = l.replaceFirst("java.util.logging.FileHandler.pattern=", "").trim();
                }
            }
            locallogfile = newlogfile;

            if (locallogfile.length() > 0) {
                // Example: a pattern of logs/run.log gives logbase sigitc-run; a name that already
                // starts with sigitc- is kept as it is.
                logbase = locallogfile.substring(locallogfile.lastIndexOf('/')+1).trim();
                if (logbase.indexOf('.')>0)
                    logbase = logbase.substring(0,logbase.lastIndexOf('.')).trim();
                if (!logbase.startsWith("sigitc-"))
                    logbase = "sigitc-"+logbase;
                // The log directory is created if missing and must be writable, otherwise the
                // configuration fails.
                if (!new File(locallogfile).getAbsoluteFile().getParentFile().exists()) {
                    if (!new File(locallogfile).getAbsoluteFile().getParentFile().mkdirs())
                        throw new LogfileConfigurationException(locallogfile, new IOException("Cannot create path to log file"));
                }
                else if (!new File(locallogfile).getAbsoluteFile().getParentFile().canWrite())
                    throw new LogfileConfigurationException(locallogfile, new IOException("No write permission"));
            }
            else {
                // Without a file pattern, only logbase is set, from the current time.
                StringBuilder sb = new StringBuilder();
                Formatter formatter = new Formatter(sb, Locale.US);
                logbase = "sigitc-"+formatter.format("%1$tY-%1$tm-%1$td-%1$tH-%1$tM-%1$tS-%1$tL", Calendar.getInstance());
            }
        }
    }

    /**
     * Determines if the trace has been set for this transfer engine
     * @return true if the trace was set, else false
     * @see getTrace
     * @see setTrace
     */
    private boolean isTraceSet() { return trace != null && trace.length() > 0; }

    /**
     * Returns the current trace setting
     * @return the current trace setting
     */
    public String getTrace() {
        // Never returns null: an unset trace becomes an empty string.
        if (trace == null)
            trace = "";

        return trace;
    }

    /**
     * Sets this TransferEngine's trace setting
     * @param value the setting to be set
     */
    public void setTrace(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Trace: " + value);
        trace = value;
    }

    /**
     * Determines whether a target data rate has been set.
     * @return true if the target rate is not 0, else false
     * @see getTargetRate
     * @see setTargetRate
     */
    private boolean isTargetRateSet() { return targetRate.get() != 0; }

    /**
     * Gets the target rate
     * @return the ideal rate at which data should be transferred.
     */
    public long getTargetRate() { return targetRate.get(); }

    /**
     * Sets the targetRate of this TransferEngine
     * @param value the ideal rate at which data should be transferred.
     */
    public void setTargetRate(long value) {
        this.setTargetRate(value, true);
    }

    /**
     * Change value for udp target rate.
     * @param value The value to use as target rate for WAN transfers.
     * @param changeOriatinatedFromSdkUser a status flag denoting if the
     *                                     setting change originated from an SDK User or a remote command.
     */
    protected void setTargetRate(long value, boolean changeOriatinatedFromSdkUser) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Target rate set to " + value + " by " + (changeOriatinatedFromSdkUser ? "sdk user" : "remote command"));
        // Listeners get the old and new value under the udp.target_rate name; setMinimumRate below
        // does the same under udp.minimum_rate.
        long oldValue = targetRate.getAndSet(value);
        PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(
          this,
          "com.talveno.interactivetransfer.engine.udp.target_rate",
          new Long(oldValue),
          new Long(value));
        pcs.firePropertyChange(propertyChangeEvent);
    }

    /**
     * Verifies that the minimum rate has been set
     * @return true if the current minimum rate is not 0
     * @see setMinimumRate
     * @see getMinimumRate
     */
    private boolean isMinimumRateSet() { return minRate.get() != 0; }

    /**
     * Gets the minimum acceptable rate for a UDP transfer
     * @return the minimum value
     */
    public long getMinimumRate() { return minRate.get(); }

    /**
     * Sets the minimum acceptable rate for a UDP transfer
     * @param value the value to use as minimum rate
     */
    public void setMinimumRate(long value) {
        this.setMinimumRate(value, true);
    }

    /**
     * Change minimum value.
     * @param value The minimum value to use.
     * @param changeOriatinatedFromSdkUser a status flag denoting if the
     *                                     setting change originated from an SDK User or a remote command.
     */
    protected void setMinimumRate(long value, boolean changeOriatinatedFromSdkUser) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Minimum rate set to " + value + " by " + (changeOriatinatedFromSdkUser ? "sdk user" : "remote command"));
        long oldValue = minRate.getAndSet(value);
        PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(
          this,
          "com.talveno.interactivetransfer.engine.udp.minimum_rate",
          new Long(oldValue),
          new Long(value));
        pcs.firePropertyChange(propertyChangeEvent);
    }

    /**
     * Verifies if the aggressiveness differs from the default of 2
     * @return true if the aggressiveness is != 2
     * @see getAggressiveness
     * @see setAggressiveness
     */
    private boolean isAggressivenessSet() { return aggressiveness != 2; }

    /**
     * Gets the aggressiveness of the UDP transfer
     * @return the aggressiveness value, between 1 and 3
     */
    public int getAggressiveness() { return aggressiveness; }

    /**
     * Sets the aggressiveness of a UDP transfer.
     * @param value the aggressiveness to be used
     * @throws ConfigurationException if value not in range
     */
    public void setAggressiveness(int value) throws ConfigurationException {
        if (value < 1 || value > 3) {
            throw new InvalidConfigurationValueException(
                "Invalid aggressiveness value",
                "com.talveno.interactivetransfer.engine.udp.aggressiveness",
                new String[] { "1", "2", "3" }
            );
        }
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Aggressiveness: " + value);
        aggressiveness = value;
    }

    /**
     * Gets the size of a single UDP packet.
     * @return the packet size
     */
    public int getUdpPayloadSize() { return udpPayloadSize+8; }

    /**
     * Sets the size of a single UDP packet
     * @param payloadSize the packetsize to be used in bytes
     * @throws ConfigurationException if payloadSize is out of range (the value is clamped nevertheless)
     */
    public void setUdpPayloadSize(int payloadSize) throws ConfigurationException {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("UDP payload size: " + payloadSize);
        // The value includes an 8-byte header that is not stored: 1032 is stored as 1024, and
        // getUdpPayloadSize returns 1032. The stored part is clamped to 300..1480 before the range
        // error is thrown, so 200 still stores 300.
        payloadSize -= 8;
        udpPayloadSize = Math.min(1480, Math.max(300, payloadSize));
        if (payloadSize < 300 || payloadSize > 1480) {
            throw new InvalidConfigurationValueException(
                "Invalid UDP payload size",
                "com.talveno.interactivetransfer.engine.udp.payloadsize",
                new String[] { "300", "1480" }
            );
        }
    }

    /**
     * Gets the UDP reprobe interval.
     * @return the UDP reprobe interval (default 16).
     */
    public int getUdpReprobeInterval() {
        return udpReprobeInterval;
    }

    /**
     * Sets the UDP reprobe interval, clamped to the range [5,60].
     * @param reprobeInterval - the UDP reprobe interval (default 16).
     * @throws ConfigurationException if reprobeInterval is out of range.
     */
    public void setUdpReprobeInterval(int reprobeInterval) throws ConfigurationException {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("UDP reprobe interval size: " + reprobeInterval);
        // Clamped first; the error is then thrown for the original value, so 90 stores 60 and
        // still throws.
        udpReprobeInterval = reprobeInterval;
        if (udpReprobeInterval < 5) {
            udpReprobeInterval = 5;
        } else if (udpReprobeInterval > 60) {
            udpReprobeInterval = 60;
        }
        if (reprobeInterval < 5 || reprobeInterval > 60) {
            throw new InvalidConfigurationValueException(
                    "Invalid UDP reprobe interval",
                    "com.talveno.interactivetransfer.engine.udp.reprobe_interval",
                    new String[] { "5", "60" }
            );
        }
    }

    /**
     * Gets the UDP reprobe threshold.
     * @return the UDP reprobe threshold (default 5000).
     */
    public int getUdpReprobeThreshold() {
        return udpReprobeThreshold;
    }

    /**
     * Sets the UDP reprobe threshold, clamped to the range [1,10000].
     * @param reprobeThreshold - the UDP reprobe threshold (default 5000).
     * @throws ConfigurationException if reprobeThreshold is out of range.
     */
    public void setUdpReprobeThreshold(int reprobeThreshold) throws ConfigurationException {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("UDP reprobe threshol size: " + reprobeThreshold);
        }
        // Same as the interval: 0 stores 1 and throws, 20000 stores 10000 and throws.
        udpReprobeThreshold = reprobeThreshold;
        if (udpReprobeThreshold < 1) {
            udpReprobeThreshold = 1;
        } else if (udpReprobeThreshold > 10000) {
            udpReprobeThreshold = 10000;
        }
        if (reprobeThreshold < 1 || reprobeThreshold > 10000) {
            throw new InvalidConfigurationValueException(
                    "Invalid UDP reprobe threshold",
                    "com.talveno.interactivetransfer.engine.udp.reprobe_interval",
                    new String[] { "1", "10000" }
            );
        }
    }

    private boolean isUdpTransferTimeThresholdSet() { return udpTransferTimeThreshold != UDP_DEFAULT_TRANSFER_TIME_THRESHOLD; }

    /**
     * Gets the UDP transfer time threshold (in minutes).
     * @return the minimum transfer time, in minutes, below which a UDP transfer may fall back to the next protocol
     */
    public long getUdpTransferTimeThreshold() { return udpTransferTimeThreshold; }

    /**
     * Sets the minimum amount of time that a UDP transfer should run before a restart no longer falls back to the next protocol.
     * @param value the minimum number of minutes (0 means use default value)
     * @throws ConfigurationException if value < 0
     */
    public void setUdpTransferTimeThreshold(int value) throws ConfigurationException {
        // 0 restores the default of 2 minutes; a negative value is rejected without changing the
        // setting.
        if (value < 0) {
            throw new InvalidConfigurationValueException(
                "Invalid UDP transfer time threshold",
                "com.talveno.interactivetransfer.engine.udp.transfer_time_theshold",
                null
            );
        } else if (value == 0) {
            udpTransferTimeThreshold = UDP_DEFAULT_TRANSFER_TIME_THRESHOLD;
        }
        if (logger.isLoggable(Level.CONFIG))
            logger.config("UDP minimum transfer time threshold: " + value);
        if (value != 0)
            udpTransferTimeThreshold = value;
    }

    private boolean isUdpTransferRateThresholdSet() { return udpTransferRateThreshold != UDP_DEFAULT_TRANSFER_RATE_THRESHOLD; }

    /**
     * Gets the UDP transfer rate threshold, compared against the average transfer rate.
     * @return the minimum average UDP transfer rate, in bytes per second, below which a UDP transfer may fall back to the next protocol
     */
    public long getUdpTransferRateThreshold() { return udpTransferRateThreshold; }

    /**
     * Sets the minimum average transfer rate below which a restarted UDP transfer falls back to the next protocol.
     * @param value the minimum number of bytes per second (0 means use default value)
     * @throws ConfigurationException if value < 0
     */
    public void setUdpTransferRateThreshold(int value) throws ConfigurationException {
        // 0 restores the default of 64,000 bytes/s; a negative value is rejected without changing
        // the setting.
        if (value < 0) {
            throw new InvalidConfigurationValueException(
                "Invalid UDP transfer rate threshold",
                "com.talveno.interactivetransfer.engine.udp.transfer_rate_theshold",
                null
            );
        } else if (value == 0) {
            udpTransferRateThreshold = UDP_DEFAULT_TRANSFER_RATE_THRESHOLD;
        }
        if (logger.isLoggable(Level.CONFIG))
            logger.config("UDP minimum transfer time threshold: " + value);
        if (value != 0)
            udpTransferRateThreshold = value;
    }

    /**
     * Determines whether the number of transfer streams differs from the default of 4.
     * @return true if the number of streams != 4
     * @see getNumberOfStreams()
     * @see setNumberOfStreams(int)
     */
    private boolean isNumberOfStreamsSet() { return numStreams != 4; }

    /**
     * Gets the number of parallel streams a TransferEngine has been set to use.
     * @return the number of streams a transfer will be done on.
     */
    public int getNumberOfStreams() { return numStreams; }

    /**
     * Sets the number of streams a TransferEngine has been set to use.
     * @param value the number of streams this TransferEngine will use.
     * @throws ConfigurationException if value is not in range [1,6]
     */
    public void setNumberOfStreams(int value) throws ConfigurationException {
        if (value < 1 || value > 6) {
            throw new InvalidConfigurationValueException(
                "Invalid number of streams",
                "com.talveno.interactivetransfer.engine.streams",
                new String[] { "1", "2", "3", "4", "5", "6" }
            );
        }
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Number of streams: " + value);
        numStreams = value;
    }

    /**
     * Determines whether the TransferEngine has been set to follow symbolic links.
     * @return true if symlinks should be followed, else false.
     * @see setFollowSymlinks
     */
    public Boolean getFollowSymlinks() { return followSymlinks; }

    /**
     * Sets whether the TransferEngine will follow symlinks.
     * @param value whether symlinks should be followed
     */
    public void setFollowSymlinks(Boolean value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Follow symbolic links: " + value);
        followSymlinks = value;
    }

    /**
     * Determines whether following symlinks has been enabled
     * @return true if symlinks are followed, else false
     */
    private boolean isFollowSymlinksSet() { return getFollowSymlinks(); }

    /**
     * Sets whether the TransferEngine will follow symlinks
     * @param value a string value equaling true or false representing whether followSymlinks should
     *              be set.
     * @throws ConfigurationException if the value is neither true nor false.
     */
    public void setFollowSymlinks(String value) throws ConfigurationException {
        if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE"))
            setFollowSymlinks(Boolean.valueOf(value.toLowerCase()));
        else {
            throw new InvalidConfigurationValueException(
                "Invalid value for 'Follow symbolic links' setting.",
                "com.talveno.interactivetransfer.engine.follow_symlinks",
                new String[] {"TRUE", "FALSE"} );
        }
    }

    /**
     * Gets the Java 1.6 HTTPS allow setting.
     * @return true if the setting is enabled, else false.
     */
    public boolean getJava16HttpsAllow() { return java16HTTPSAllow; }

    /**
     * Verify if the local port UDP setting is set to a non-zero value.
     * @return true if the local port UDP setting is non-zero, otherwise false if it is 0.
     */
    protected boolean isUdpLocalPortSet() { return udpLocalPort != 0; }

    /**
     * Return the current local port setting for UDP.
     * @return the current UDP local port.
     */
    public int getUdpLocalPort() { return udpLocalPort; }

    /**
     * Sets a specific local port number to be used to transfer UDP packets on.
     * @param port the port number to use.
     */
    public void setUdpLocalPort(int port) { udpLocalPort = port; }

    /**
     * Verify if the UDP trace mask is set.
     * A trace mask of 0 signifies that the trace mask was not set and a default mask will be chosen
     * based on the log level of the logger associated with the transfer engine: FINER or FINEST.
     * @return true if the trace mask setting has a non-zero value.
     */
    protected boolean isUdpTraceMaskSet() { return udpTraceMask != 0; }

    /**
     * Return the current trace mask of the UDP transfer.
     * See method isUdpTraceMaskSet() for more details.
     * @return the trace mask of the UDP transfer.
     */
    public int getUdpTraceMask() { return udpTraceMask; }

    /**
     * Sets a trace mask on the UDP transfer.
     * @param traceMask of the UDP transfer.
     */
    public void setUdpTraceMask(int traceMask) { udpTraceMask =  traceMask; }

    /**
     * Verify if the UDP burst quantum has been explicitly set. A value of -1 means that the burst quantum
     * has not been set.
     * @return true if the burst quantum has been set, otherwise false.
     */
    protected boolean isUdpBurstQuantumSet() { return udpBurstQuantum != -1; }

    /**
     * Return the current burst quantum used for a UDP transfer if it has been set.
     * @return the current value of the UDP burst quantum.
     */
    public int getUdpBurstQuantum() { return udpBurstQuantum; }

    /**
     * Set the burst quantum for the UDP transfer.
     * Negative values unset it, and the value is limited to 10000.
     * @param burstQuantum a value of the burst quantum.
     */
    public void setUdpBurstQuantum(int burstQuantum) {
        // -5 becomes -1 (not set), and 20000 becomes 10000.
        if (burstQuantum < 0) {
            udpBurstQuantum = -1;
        } else if (burstQuantum > 10000) {
            udpBurstQuantum = 10000;
        } else {
            udpBurstQuantum = burstQuantum;
        }
    }

    /**
     * Verify if a port range has been set. The udp port number will have an initial value
     * of 49221, and the udp port range will be by default 100.
     * @return true if the udp port range has been set, otherwise false.
     */
    protected boolean isUdpPortRangeSet() { return udpPortRange != 0; }

    /**
     * Return the current port range for the UDP transfer.
     *
     * @return the current port range of the UDP transfer.
     */
    public int getUdpPortRange() { return udpPortRange; }

    /**
     * Sets the port range for the udp local communication.
     *
     * @param range the range used to alter the default port number.
     */
    public void setUdpPortRange(int range) { udpPortRange = range; }

    /**
     * Sets the Java 1.6 HTTPS allow setting.
     * @param allow whether the setting is enabled
     */
    public void setJava16HttpsAllow(boolean allow) { java16HTTPSAllow = allow; }

    /**
     * Adds a PropertyChangeListener to the listener list.
     * Changes of the bandwidth throttle, the target rate and the minimum rate are reported.
     *
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered for all properties.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public Properties getProperties() {
        Properties props = new Properties();
        // Apart from a few keys that are always written, only values that differ from the
        // newSettings defaults, or that pass their is...Set test, are written.
        props.put("com.talveno.interactivetransfer.engine.stats.agentstatupdateinterval", String.valueOf(agentStatUpdateInterval.get()));

        if (isPackageIDSet())
            props.put("com.talveno.interactivetransfer.engine.header.packageid", packageid);

        if (isJobNamePrefixSet())
            props.put("com.talveno.interactivetransfer.engine.header.jobnameprefix", jobNamePrefix);

        if (isJobGroupSet())
            props.put("com.talveno.interactivetransfer.engine.header.jobgroup", jobGroup);

        if (isModeSet())
            props.put("com.talveno.interactivetransfer.engine.mode", mode.toString());

        props.put("com.talveno.interactivetransfer.engine.dir_handling_mode", directoryHandlingMode.toString());

        if (isUdpLocalPortSet())
            props.put("com.talveno.interactivetransfer.engine.udp.local_port", Integer.toString(udpLocalPort));

        if (isUdpPortRangeSet())
            props.put("com.talveno.interactivetransfer.engine.udp.port_range", Integer.toString(udpPortRange));

        if (isUdpTraceMaskSet())
            props.put("com.talveno.interactivetransfer.engine.udp.trace_mask", Integer.toHexString(udpTraceMask));

        if (isUdpBurstQuantumSet())
            props.put("com.talveno.interactivetransfer.engine.udp.burst_quantum", Integer.toString(udpBurstQuantum));

        if (isUdpTransferTimeThresholdSet())
            props.put("com.talveno.interactivetransfer.engine.udp.transfer_time_threshold", Long.toString(udpTransferTimeThreshold));

        if (isUdpTransferRateThresholdSet())
            props.put("com.talveno.interactivetransfer.engine.udp.transfer_rate_threshold", Long.toString(udpTransferRateThreshold));

        if (isTransportSet())
            props.put("com.talveno.interactivetransfer.engine.transport", transport.toString());

        if (agentList != null && isAgentListSet())
            props.put("com.talveno.interactivetransfer.engine.agent_list", agentList);

        if (isUrlListSet())
            props.put("com.talveno.interactivetransfer.engine.url_list", urlList);

        if (isUserSet())
            props.put("com.talveno.interactivetransfer.engine.user", user);

        if (isPasswordSet())
            props.put("com.talveno.interactivetransfer.engine.password", new String(password));

        if (isFilesSet()) {
            StringBuilder list = new StringBuilder();
            for (String s : files) {
                if (s != null && s.length() > 0) {
                    if (list.length() > 0)
                        list.append("\n");
                    list.append(s);
                }
            }
            props.put("com.talveno.interactivetransfer.engine.files", list.toString());
        }

        if (isDestinationSet())
            props.put("com.talveno.interactivetransfer.engine.destination_dir", destination);

        if (isTokenSet())
            props.put("com.talveno.interactivetransfer.engine.header.token", token);

        if (isSandboxSet())
            props.put("com.talveno.interactivetransfer.engine.sandbox", sandbox);

        if (isServiceDataSet())
            props.put("com.talveno.interactivetransfer.engine.service_data", serviceData);

        if (isSessionIDSet())
            props.put("com.talveno.interactivetransfer.engine.session_id", sessionID);

        if (isCertificateSet())
            props.put("com.talveno.interactivetransfer.engine.ca_certificate", certificate);

        props.put("com.talveno.interactivetransfer.engine.certificateless", Boolean.toString(certificateless));
        props.put("com.talveno.interactivetransfer.engine.certificatevalidate", Boolean.toString(validateCertificate));

        if (isRetriesSet())
            props.put("com.talveno.interactivetransfer.engine.retries", Integer.toString(retries));

        if (isRestartsSet())
            props.put("com.talveno.interactivetransfer.engine.restarts", Integer.toString(restarts));

        if (isBandwidthThrottleSet())
            props.put("com.talveno.interactivetransfer.engine.bandwidth_throttle", Long.toString(bandwidthThrottle.get()));

        props.put("com.talveno.interactivetransfer.engine.encrypt", encryption.name());

        if (isNumberOfStreamsSet())
            props.put("com.talveno.interactivetransfer.engine.streams", Integer.toString(numStreams));

        if (isFollowSymlinksSet())
            props.put("com.talveno.interactivetransfer.engine.follow_symlinks", Boolean.toString(followSymlinks));

        if (isLoggingSet())
            props.put("com.talveno.interactivetransfer.engine.logging", logging);

        if (isTraceSet())
            props.put("com.talveno.interactivetransfer.engine.trace", trace);

        if (isTargetRateSet())
            props.put("com.talveno.interactivetransfer.engine.udp.target_rate", Long.toString(targetRate.get()));

        if (isMinimumRateSet())
            props.put("com.talveno.interactivetransfer.engine.udp.minimum_rate", Long.toString(minRate.get()));

        if (isAggressivenessSet())
            props.put("com.talveno.interactivetransfer.engine.udp.aggressiveness", Integer.toString(aggressiveness));

        props.put("com.talveno.interactivetransfer.engine.udp.payloadsize", Integer.toString(getUdpPayloadSize()));

        if (getJava16HttpsAllow())
            props.put("com.talveno.interactivetransfer.engine.java16httpsallow", Boolean.toString(true));

        // The returned Properties keep secrets in clear text. Only the logged copy masks keys
        // containing "password" after their first character, the token and the session id.
        Properties loggableProperties = new Properties();
        for (Object p : props.keySet()) {
            String key = (String) p;
            String val = (String) props.get(p);
            if (key.indexOf("password")>0 || key.endsWith(".header.token") || key.endsWith(".session_id"))
                val = "********";
            loggableProperties.setProperty(key, val);
        }
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Properties: " + loggableProperties);
        return props;
    }

    /**
     * Sets the TransferEngine's parameters based on a Properties object.
     * @param props parameters to be set.
     * @throws ConfigurationException if parameters are invalid.
     * @see Properties
     */
    public void setProperties(Properties props) throws ConfigurationException {

        // Logging is applied first, so the configuration messages of the later setters reach the
        // chosen log.
        if (props.containsKey("com.talveno.interactivetransfer.engine.logging"))
            setLogging(props.getProperty("com.talveno.interactivetransfer.engine.logging"));

        // Unparsable numbers are ignored and keep the current value; range errors from the setters
        // still propagate.
        if (props.containsKey("com.talveno.interactivetransfer.engine.stats.agentstatupdateinterval"))
            try {setAgentStatUpdateInterval(Long.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.stats.agentstatupdateinterval")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.header.packageid"))
            setPackageID(props.getProperty("com.talveno.interactivetransfer.engine.header.packageid"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.header.jobnameprefix"))
            setJobNamePrefix(props.getProperty("com.talveno.interactivetransfer.engine.header.jobnameprefix"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.header.jobgroup"))
            setJobGroup(props.getProperty("com.talveno.interactivetransfer.engine.header.jobgroup"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.local_port"))
            try {setUdpLocalPort(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.local_port")));} catch (NumberFormatException nfe) {}

        // The trace mask is parsed as hexadecimal: "ff" gives 255.
        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.trace_mask"))
            try {setUdpTraceMask(Integer.parseInt(props.getProperty("com.talveno.interactivetransfer.engine.udp.trace_mask"), 16));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.burst_quantum"))
            try {setUdpBurstQuantum(Integer.parseInt(props.getProperty("com.talveno.interactivetransfer.engine.udp.burst_quantum")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.port_range"))
            try {setUdpPortRange(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.port_range")));} catch (NumberFormatException nfe) {}

        // The mode is set before the directory handling mode, because setMode chooses a default
        // handling only until one is set explicitly.
        if (props.containsKey("com.talveno.interactivetransfer.engine.mode"))
            try { setMode(TransferMode.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.mode"))); } catch (Exception e) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.dir_handling_mode"))
            try { setDirectoryHandlingMode(DirectoryHandlingMode.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.dir_handling_mode"))); } catch (Exception e) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.transport"))
            setTransport(props.getProperty("com.talveno.interactivetransfer.engine.transport"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.use_tcp_control_channel"))
            setUseTcpControlChannel(props.getProperty("com.talveno.interactivetransfer.engine.use_tcp_control_channel"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.agent_list"))
            setAgentList(props.getProperty("com.talveno.interactivetransfer.engine.agent_list"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.url_list"))
            setUrlList(props.getProperty("com.talveno.interactivetransfer.engine.url_list"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.user"))
            setUser(props.getProperty("com.talveno.interactivetransfer.engine.user"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.password"))
            setPassword(props.getProperty("com.talveno.interactivetransfer.engine.password").toCharArray());

        // One file per line; empty lines are skipped.
        if (props.containsKey("com.talveno.interactivetransfer.engine.files"))
            try {
                ArrayList<String> files = new ArrayList<String>();
                BufferedReader rdr = new BufferedReader(new StringReader(props.getProperty("com.talveno.interactivetransfer.engine.files")));
                String line;
                while ((line=rdr.readLine())!=null) {
                    if (line.length()>0)
                        files.add(line);
                }
                String[] filelist = new String[files.size()];
                files.toArray(filelist);
                setFiles(filelist);
            } catch (IOException ie) { }

        if (props.containsKey("com.talveno.interactivetransfer.engine.destination_dir"))
            setDestination(props.getProperty("com.talveno.interactivetransfer.engine.destination_dir"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.header.token"))
            setToken(props.getProperty("com.talveno.interactivetransfer.engine.header.token"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.sandbox"))
            setSandbox(props.getProperty("com.talveno.interactivetransfer.engine.sandbox"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.service_data"))
            setServiceData(props.getProperty("com.talveno.interactivetransfer.engine.service_data"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.session_id"))
            setSessionID(props.getProperty("com.talveno.interactivetransfer.engine.session_id"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.ca_certificate"))
            setCertificate(props.getProperty("com.talveno.interactivetransfer.engine.ca_certificate"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.certificatevalidate"))
            setValidateCertificate(Boolean.parseBoolean(props.getProperty("com.talveno.interactivetransfer.engine.certificatevalidate")));

        if (props.containsKey("com.talveno.interactivetransfer.engine.certificateless"))
            setCertificateless(Boolean.parseBoolean(props.getProperty("com.talveno.interactivetransfer.engine.certificateless")));

        if (props.containsKey("com.talveno.interactivetransfer.engine.retries"))
            try {setRetries(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.retries")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.restarts"))
            try {setRestarts(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.restarts")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.bandwidth_throttle"))
            try {setConfigBandwidthThrottle(Long.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.bandwidth_throttle")));} catch (NumberFormatException nfe) {}

        // Accepts an SSLMode name or a boolean: "true" maps to STRONG and any other text to NONE.
        if (props.containsKey("com.talveno.interactivetransfer.engine.encrypt"))
            try {setEncryption(Port.SSLMode.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.encrypt")));} catch (Exception e) {
                try {
                    Boolean legacy = Boolean.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.encrypt"));
                    if (legacy)
                        setEncryption(Port.SSLMode.STRONG);
                    else
                        setEncryption(Port.SSLMode.NONE);
                } catch (Exception nfe) {}
            }

        if (props.containsKey("com.talveno.interactivetransfer.engine.streams"))
            try {setNumberOfStreams(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.streams")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.follow_symlinks"))
            setFollowSymlinks(props.getProperty("com.talveno.interactivetransfer.engine.follow_symlinks"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.transfer_time_threshold"))
            try {setUdpTransferTimeThreshold(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.transfer_time_threshold")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.transfer_rate_threshold"))
            try {setUdpTransferRateThreshold(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.transfer_rate_threshold")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.trace"))
            setTrace(props.getProperty("com.talveno.interactivetransfer.engine.trace"));

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.target_rate"))
            try {setTargetRate(Long.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.target_rate")).longValue());} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.minimum_rate"))
            try {setMinimumRate(Long.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.minimum_rate")).longValue());} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.aggressiveness"))
            try {setAggressiveness(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.aggressiveness")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.payloadsize"))
            try {setUdpPayloadSize(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.payloadsize")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.java16httpsallow"))
            try {setJava16HttpsAllow(Boolean.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.java16httpsallow")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.reprobe_interval"))
            try {setUdpReprobeInterval(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.reprobe_interval")));} catch (NumberFormatException nfe) {}

        if (props.containsKey("com.talveno.interactivetransfer.engine.udp.reprobe_threshold"))
            try {setUdpReprobeThreshold(Integer.valueOf(props.getProperty("com.talveno.interactivetransfer.engine.udp.reprobe_threshold")));} catch (NumberFormatException nfe) {}
    }

    /**
     * Sets this TransferEngine's configuration from an obfuscated settings string.
     * @param value the obfuscated settings.
     * @exception ObfuscatedPropertiesException unable to load Properties from the obfuscated configuration.
     */
    public void setObfuscatedProperties(String value) throws ConfigurationException {
        try {
            String clear = PropertyConverter.getClearText(value);
            loadSettings(clear);
        } catch (Throwable e) {
            logger.warning("Unable to set all obfuscated properties: " + e.getMessage());
            throw new ObfuscatedPropertiesException("Unable to load properties from obfuscated configuration", e);
        }
    }

    /**
     * Sets this TransferEngine's configuration from an obfuscated settings string.
     * @param value the obfuscated settings.
     * @param key the key with which to decode them.
     * @exception ObfuscatedPropertiesException unable to load Properties from the obfuscated configuration.
     */
    public void setObfuscatedProperties(String value, Object key) throws ConfigurationException {
        try {
            String clear = PropertyConverter.getClearText(value, key);
            loadSettings(clear);
        } catch (Throwable e) {
            logger.warning("Unable to set all obfuscated properties: " + e.getMessage());
            throw new ObfuscatedPropertiesException("Unable to load properties from obfuscated configuration", e);
        }
    }

    /**
     * Gets the time at which data was first transferred in the current run.
     * @return the time in milliseconds, or 0 if not started.
     */
    public long getStartedTime() {
        return startedTime.get();
    }

    /**
     * Gets the accumulated run time of previous runs of this transfer.
     * @return the previous run time in milliseconds.
     */
    public long getPreviousRunTime() {
        return previousRunTime.get();
    }

    /**
     * Marks the connection closed and tells listeners; the completion status is left as it is.
     */
    void setFinished() {
        connectionStatus = TransferListener.ConnectionStatus.DISCONNECTED;
        for (TransferListener tl : eventSink)
            tl.connectionStatusChange(connectionStatus);
    }
    
    void markTransferFinishedTime(){
    	finishedTime.set(System.currentTimeMillis());
    	calculateAverageTransferRate();
    }

    /**
     * Gets the time that the transfer was completed on (completed successfully, cancelled, or killed off.)
     * @return the time represented by the date, or 0 if incomplete.
     */
    public long getFinishedTime() {
        return finishedTime.get();
    }

    /**
     * Gets the elapsed time spent during this transfer. Effectively, this is finishedTime-startedTime + previousRunTime.
     * @return the previous run time if the transfer hasn't started yet,
     * or the elapsed transfer time in milliseconds.
     */
    public long getElapsedTime() {
        // Example: 30,000 ms from earlier runs and a current run started 5,000 ms ago give 35,000.
        if (startedTime.get()>0) {
            if (finishedTime.get()>0) {
                return finishedTime.get()-startedTime.get()+previousRunTime.get();
            } else {
                return (System.currentTimeMillis()-startedTime.get())+previousRunTime.get();
            }
        }
        return 0+previousRunTime.get();
    }

    /**
     * Determines whether a transport protocol is currently in use.
     * @return true if a transport protocol is set.
     */
    public boolean isActive() {
        return transportProtocol != null;
    }

    /**
     * Checks to see if a Transfer Instance has been set for this TransferEngine
     * @return true if that transferInstance has been set else false
     */
    protected boolean isTransferInstanceSet(){return transferInstance != null;}

    List<TransferListener> getEventSink() {
        return eventSink;
    }

    /**
     * Adds a TransferListener that will be notified of transfer events.
     * @param l the listener to add.
     */
    public void addTransferListener(TransferListener l) {
        eventSink.add(l);
    }

    /**
     * Removes the given TransferListener from this TransferEngine.
     * @param l the listener to remove.
     */
    public void removeTransferListener(TransferListener l) {
        eventSink.remove(l);
    }

    /**
     * Resets this TransferEngine's configuration to default settings.
     */
    public void newSettings() {
        // Defaults for every setting. loadSettings calls this first, so a loaded text replaces the
        // whole configuration.
        agentStatUpdateInterval = new AtomicLong(1000L);
        packageid = null;
        jobNamePrefix = null;
        jobGroup = null;

        mode = TransferMode.SEND;
        // The default transport gives UDP URLs the first fallback position and TCP the next.
        transport = Transport.UDP_THEN_TCP;
        useTcpControlChannel = false;
        agentList = null;
        urlList = null;
        user = null;
        password = null;
        files = new ArrayList<String>();
        destination = null;
        sandbox = null;
        token = null;
        serviceData = null;
        sessionID = null;
        certificate = null;
        retries = 3;
        restarts = 3;
        bandwidthThrottle = new AtomicLong();
        resourceBandwidthMap = new ResourceBandwidthMap("");
        encryption = Port.SSLMode.UNSIGNED;
        numStreams = 4;
        followSymlinks = false;
        targetRate = new AtomicLong();
        minRate = new AtomicLong();
        aggressiveness = 2;
        fallbackPosition = 0;
        fallbackUrls = null;
        fullUrlList = null;
        java16HTTPSAllow = false;
        directoryHandlingMode = DirectoryHandlingMode.FULL;
    }

    /**
     * Loads a configuration String of key=value lines; lines starting with # are ignored.
     * The settings are reset to their defaults first.
     * @param settings the String to be loaded
     * @throws Exception if settings are invalid
     */
    public void loadSettings(String settings) throws Exception {
        // Settings start from the newSettings defaults, so keys missing from the text get those
        // defaults, not their previous values.
        configSettings = new Properties();
        newSettings();
        LineNumberReader lnr = new LineNumberReader(new StringReader(settings));
        String line;
        while ((line=lnr.readLine())!=null) {
            // Comment lines and lines without '=' are skipped. The value is everything after the
            // first '=', so "a=b=c" sets a to "b=c".
            if (line.startsWith("#"))
                continue;
            if (line.indexOf('=')==-1)
                continue;
            String[] parts = line.split("=", 2);
            String value = null;
            if (parts.length==1)
                value = "";
            else
                value = parts[1];

            // Multi-line values such as the file list arrive as one line with \n escapes.
            value = utfConvert(value);
            configSettings.setProperty(parts[0], value);
        }
        // Applied through setProperties, so a validation error stops the load with the earlier
        // keys already applied.
        setProperties(configSettings);
    }

    /**
     * Loads this TransferEngine's settings from the given UTF-8 encoded File.
     * @param file to be loaded
     * @exception Exception if the file cannot be read or the settings are invalid
     */
    public void loadSettings(File file) throws Exception {
        // Reads the whole file in one call, sized from File.length() cast to int.
        byte[] holding = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        fis.read(holding);
        String settings = new String(holding, "UTF-8");
        loadSettings(settings);
    }

    private String utfConvert(String encodedString) {
        int len = encodedString.length();
        StringBuffer holding = new StringBuffer(len);
        for (int i=0; i<len; ) {
            char c = encodedString.charAt(i++);
            if (c=='\\') {
                c = encodedString.charAt(i++);
                switch(c) {
                    case 'b': holding.append('\b');
                              continue;
                    case 'f': holding.append('\f');
                              continue;
                    case 'n': holding.append('\n');
                              continue;
                    case 'r': holding.append('\r');
                              continue;
                    case 't': holding.append('\t');
                              continue;
                    case 'u': holding.append((char)Integer.parseInt(encodedString.substring(i, i+4), 16));
                              i+=4;
                              continue;
                }
            }
            holding.append(c);
        }
        return holding.toString();
    }

    /**
     * Writes the settings of this TransferEngine instance to a file.
     * @param file will contain all the settings of this TransferEngine instance.
     * @exception IOException if file cannot be written to.
     */
    public void saveSettings(File file) throws IOException {
        Properties props = getProperties();
        FileOutputStream stream = new FileOutputStream(file);
        props.store(stream, "These settings are for the Web Client");
    }

    /**
     * Checks to see if this transfer has all necessary parameters set to start a transfer.
     * @return true if all necessary parameters for transfer have been set, else false.
     */
    public boolean isValidTransfer() {
        try {
            checkTransferParameters();
            return true;
        } catch (TransferException x) {
            return false;
        }
    }

    /**
     * Gets the fields to be shown, as given in the loaded settings.
     * @return the shown fields, or null if not set.
     */
    public String[] getShownProperties() {
        if (configSettings==null)
            return null;
        String value = configSettings.getProperty("com.talveno.interactivetransfer.applet.show_fields");
        if (value==null)
            return null;
        return value.split("\n");
    }

    /**
     * Gets the fields that can be edited, as given in the loaded settings.
     * @return the editable fields, or null if not set.
     *
     */
    public String[] getEditableProperties() {
        if (configSettings==null)
            return null;
        String value = configSettings.getProperty("com.talveno.interactivetransfer.applet.edit_fields");
        if (value==null)
            return null;
        return value.split("\n");
    }

    /**
     * One connection attempt on its own thread. The seeker reads the result after join:
     * successful, a message for the warning, and the exception. A successful attempt has already
     * offered its protocol to transportProtocolConnectionReady, where only the first offer is
     * kept.
     */
    private class Connector extends Thread {
        private TransferInstance instance;
        private String connectionAttemptResult;
        private Throwable connectionAttemptException;
        private boolean successful;
        private TransportProtocol protocol;

        public Connector(TransferInstance instance) {
            super("Connector: " + instance);
            this.instance = instance;
            if (logger.isLoggable(Level.FINE))
                logger.fine("Created connector to: " + instance);
        }

        public String getConnectionAttemptResult() {
            return connectionAttemptResult;
        }

        public Throwable getConnectionAttemptException() {
            return connectionAttemptException;
        }

        public TransportProtocol getTransportProtocolActor() {
            return protocol;
        }

        public TransferInstance getTransferInstance() {
            return instance;
        }

        public void close() {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Closing connector to: " + instance + ": " + instance.getAgentPort());
            try {protocol.close();} catch (Exception e) {}
        }

        public boolean isSuccessful() {
            return successful;
        }

        /**
         * Two phases: creating the protocol object for the URL scheme, then attemptConnection.
         * Throwable is caught so that even OutOfMemoryError or a missing class ends as a failed
         * attempt rather than an uncaught error on this thread.
         */
        public void run() {
            protocol = null;
            successful = false;

            try {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Connecting to: " + instance);

                addInfo("Trying " + instance + "...");
                
                URL url = instance.getUrl();
                if (url != null) {
                    if (url.getProtocol().equals("mxwan") || url.getProtocol().equals("mxtcp") || url.getProtocol().equals("plain") || url.getProtocol().equals("http")) {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("Creating new ControlStream object for: " + instance);
                        protocol = new ControlStream(TransferEngine.this,instance);
                    } else if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                        protocol = new HTTPStream(TransferEngine.this,instance);
                    } else if (url.getProtocol().equals("ftp")) {
                        protocol = new FTPStream(TransferEngine.this,instance);
                    }
                }
                if (protocol == null) {
                    throw new InvalidConfigurationValueException(
                        "Protocol not supported at this time",
                        "com.talveno.interactivetransfer.engine.url_list",
                        new String[] { "mxwan://", "mxtcp://", "http://", "https://", "ftp://" }
                    );
                }
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Connected to: " + instance);
            } catch (Throwable noConnection) {
                connectionAttemptException = noConnection;

                if (noConnection instanceof OutOfMemoryError) {
                        connectionAttemptResult = "Insufficient memory available to perform transfer";
                } else if (noConnection instanceof NoClassDefFoundError) {
                    connectionAttemptResult = "Cannot locate resource: " + noConnection.getLocalizedMessage();
                } else {

                    String message = noConnection.getMessage();
                    if ( message == null ) {
                        connectionAttemptResult = "Unable to connect to " + instance.getRelayAddress().getHostName()+":"+instance.getRelayPort() + ": " +  noConnection.toString();
                    } else {
                        connectionAttemptResult = "Unable to connect to " + instance.getRelayAddress().getHostName()+":"+instance.getRelayPort() + ": " + noConnection.getMessage();
                    }
                }
                if (logger.isLoggable(Level.FINE))
                    logger.fine(connectionAttemptResult);
                if (logger.isLoggable(Level.FINEST)) {
                    StringBuffer b = new StringBuffer();
                    for (StackTraceElement ste : noConnection.getStackTrace())
                        b.append(ste + "\n");
                    logger.finest("Connection backtrace: " + b.toString());
                }
                return;
            }
            try {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Checking for response from: " + instance);
                protocol.attemptConnection();
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Verified response from: " + instance);
                // If another attempt already won, this protocol is closed inside the call, but the
                // attempt still counts as successful.
                transportProtocolConnectionReady(protocol,instance);
            } catch (Throwable notConfigured) {
                connectionAttemptException = notConfigured;
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Caught connection exception: " + notConfigured);

                if (notConfigured instanceof OutOfMemoryError) {
                    connectionAttemptResult = "Insufficient memory available to perform transfer";

                } else if (notConfigured instanceof SocketTimeoutException || notConfigured instanceof ClosedChannelException) {
                    // For TCP and UDP connections
                    connectionAttemptResult = "Timeout connecting to " + instance;
                } else if (notConfigured instanceof IOException) {
                    String detailMessage = notConfigured.getLocalizedMessage();
                    while (notConfigured.getCause() != null && !detailMessage.equals(notConfigured.getCause().getLocalizedMessage())) {
                        logger.fine("Error path: " + detailMessage);
                        detailMessage = notConfigured.getLocalizedMessage();
                        notConfigured = notConfigured.getCause();
                    }
                    connectionAttemptResult = "Error connecting to " + instance + ": " + detailMessage;
                } else {
                    if ( notConfigured instanceof MediaExchangeServerDisabledException )
                        connectionAttemptException = notConfigured;
                    else
                        connectionAttemptException = new ServerUnreachableException("Server not configured to accept transfers", notConfigured, instance.getRelayAddress().getHostName());

                    connectionAttemptResult = "Unable to connect to " + instance.getRelayAddress().getHostName() + ": " + connectionAttemptException.getMessage() + " ";
                    // When the agent and relay addresses differ, the failure is reported as a
                    // relayed server failure naming the relay.
                    if ( ! instance.getAgentAddress().equals( instance.getRelayAddress() ) )
                        connectionAttemptException = new RelayedServerUnreachableException("Server not configured to accept transfers", notConfigured, instance.getRelayAddress().getHostName());
                }
                if (logger.isLoggable(Level.FINE))
                    logger.fine(connectionAttemptResult);

                try {protocol.close();} catch (Exception e) {}
                return;
            }
            successful = true;

        }
    }

    private String agentListToUrl() {

        if (agentList==null || agentList.length()==0) {
            return "";
        }

        boolean inRelay = false;
        int scanpos = 0;
        int lastpos = 0;
        String agentName = "";
        HashMap<String,List<String>> agents = new HashMap<String,List<String>>();
        String globalRelayAddress = null;
        int globalRelayPort = 49221;

        // Gets the relay address and port from the environment, if any

        try {
            // When the relay address variable is set, every agent goes through that relay and
            // bracketed relays are ignored. A missing or non-numeric port variable keeps 49221 but
            // keeps the address.
            globalRelayAddress = System.getenv("TALVENO_RELAY_ADDRESS");
            globalRelayPort = Integer.parseInt(System.getenv("TALVENO_RELAY_PORT"));
        } catch(Exception nfe) {
            // Get environment variables failed, keeps default address/port
        }

        while (scanpos<agentList.length()) {
            char c = agentList.charAt(scanpos++);
            switch (c) {
                // '[' ends the agent name and opens its relay list; commas and spaces inside
                // brackets do not split agents.
                case '[':
                        inRelay = true;
                        String agent = agentList.substring(lastpos, scanpos-1).trim();
                        lastpos = scanpos;
                        if (agent.length()==0)
                            continue;
                        agentName = agent;
                        agents.put(agentName, new ArrayList<String>());
                        break;
                case ',':
                case ' ':
                        if (inRelay)
                            continue;
                        agent = agentList.substring(lastpos, scanpos-1).trim();
                        if (agent.length()==0)
                            continue;
                        agentName = agent;
                        agents.put(agentName, new ArrayList<String>());
                        lastpos = scanpos;
                        break;
                // ']' gives the bracketed relays, split at commas, to the agent named just before
                // '['.
                case ']':
                        inRelay = false;
                        String relayList = agentList.substring(lastpos, scanpos-1).trim();
                        String[] relays = relayList.split(",");
                        for (String relay : relays) {
                            agents.get(agentName).add(relay.trim());
                        }
                        lastpos = scanpos;
                        break;
            }
        }
        // An unclosed '[' drops every agent, so the agent list adds no URLs.
        if (inRelay) {
            // Syntax error
            addError(new InvalidConfigurationValueException("Syntax error in agent list",
                    "com.talveno.interactivetransfer.engine.url_list", null));
            agents.clear();
        } else {
            // The text after the last separator is the final agent.
            agentName = agentList.substring(lastpos, scanpos).trim();
            if (agentName.length()>0)
                agents.put(agentName, new ArrayList<String>());
        }

        ArrayList<TransferInstance> instances = new ArrayList<TransferInstance>();
        // agents is a HashMap, so the URLs in each line do not follow the order of the agent list.
        for (String agent : agents.keySet()) {
            List<String> relaylist = agents.get(agent);
            if (relaylist.isEmpty()) {
                try {
                    int port = 49221;
                    int portpos = agent.indexOf('(');
                    if (portpos>=0) {
                        try {
                            String portstr = agent.substring(portpos+1, agent.indexOf(')')).trim();
                            port = Integer.parseInt(portstr);
                        } catch (NumberFormatException te) {
                        }
                        agent = agent.substring(0, portpos).trim();
                    }
                    TransferInstance instance = new TransferInstance(this, InetAddress.getByName(agent), port, transport);
                    if ( globalRelayAddress != null ) {
                        instance.setRelayAddress(InetAddress.getByName(globalRelayAddress));
                        instance.setRelayPort(globalRelayPort);
                    }
                    instances.add( instance );
                } catch (UnknownHostException uh) {
                    // Names that do not resolve become warnings and are left out of the list.
                    addWarning(new CannotResolveHostnameWarning("Cannot resolve hostname", agent, uh));
                }
            } else {
                for (String relay : relaylist) {
                    int port = 49221;
                    int portpos = relay.indexOf('(');
                    if (portpos>=0) {
                        try {
                            String portstr = relay.substring(portpos+1, relay.indexOf(')')).trim();
                            port = Integer.parseInt(portstr);
                        } catch (NumberFormatException te) {
                        }
                        relay = relay.substring(0, portpos).trim();
                    }
                    // Relayed agents are not looked up. The name is paired with a loopback
                    // address, and only the relay name is resolved.
                    byte[] lh = {127, 0, 0, 1};
                    try {
                        TransferInstance instance = new TransferInstance(this, InetAddress.getByAddress(agent, lh), port, transport);

                        if ( globalRelayAddress != null ) {
                            instance.setRelayAddress(InetAddress.getByName(globalRelayAddress));
                            instance.setRelayPort(globalRelayPort);
                        } else {
                            instance.setRelayAddress(InetAddress.getByName(relay));
                            instance.setRelayPort(port);
                        }

                        instances.add( instance );
                    } catch (UnknownHostException uh) {
                        addWarning(new CannotResolveHostnameWarning("Cannot resolve hostname", relay, uh));
                    }
                }
            }
        }
        
        String fullUrlList = "";
        // TCP leaves out the mxwan line and UDP leaves out the mxtcp line, so the transport
        // setting gives one or two fallback positions.
        if (transport!=Transport.TCP) {
            boolean first = true;
            for (TransferInstance instance : instances) {
                String url = "mxwan://";
                if ( instance.isRelaySet() ) {
                    url += instance.getAgentAddress().getHostName() + "@" + instance.getRelayAddress().getHostAddress() + ":" + instance.getRelayPort() + "/";
                } else {
                    url += instance.getAgentAddress().getHostName() + ":" + instance.getAgentPort() + "/";
                }
                if (first) {
                    first = false;
                } else {
                    fullUrlList += "|";
                }
                fullUrlList += url;
            }            
        }
        if (transport!=Transport.UDP) {
            if (fullUrlList.length()>0)
                fullUrlList += "\n";
            boolean first=true;
            for (TransferInstance instance : instances) {
                String url = "mxtcp://";
                if ( instance.isRelaySet() ) {
                    url += instance.getAgentAddress().getHostName() + "@" + instance.getRelayAddress().getHostAddress() + ":" + instance.getRelayPort() + "/";
                } else {
                    url += instance.getAgentAddress().getHostName() + ":" + instance.getAgentPort() + "/";
                }
                if (first) {
                    first = false;
                } else {
                    fullUrlList += "|";
                }
                fullUrlList += url;
            }
        }
        // The trailing newline lets doTransfer append urlList as further fallback positions.
        if (fullUrlList.length()>0)
            fullUrlList += "\n";
        return fullUrlList;
    }

    /**
     * Generates a Connector for each supported URL at the current fallback position.
     * @return an ArrayList.
     */
    ArrayList<Connector> getConnectorList(String urlList) {
        ArrayList<Connector> connectors = new ArrayList<Connector>();
        
        // The argument is only logged; the URLs come from fallbackUrls at fallbackPosition.
        addInfo("Processing URL list: " + urlList);

        // The URLs of one fallback position are separated by pipes
        for(String url : fallbackUrls[fallbackPosition].split("\\|")) {
            url = url.trim();
            if (url.length()==0)
                continue;
            URL customUrl = null;
            // The scheme is the text before the first ':'; without one it is empty and not supported.
            String protocol = url.substring(0, Math.max(0, url.indexOf(':')));
            if (protocol.equals("mxwan") || protocol.equals("mxtcp") || protocol.equals("plain") || protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp")) {
                try {

                    // mx and plain schemes need their own URLStreamHandler, since java.net.URL rejects a
                    // scheme it has no handler for.
                    if ( protocol.startsWith("mx") || protocol.equals("plain") ) {
                        // We can pass a customized url with our own factory and protocol name
                        customUrl = new URL(
                                                    null,
                                                    url,
                                                    new ControlStreamFactory().createURLStreamHandler( protocol ) );
                    } else {
                        // leave java the handle the other protocols.
                        customUrl = new URL(url);
                    }
                    TransferInstance instance = new TransferInstance(this,customUrl);
                    connectors.add(new Connector(instance));
                } catch (UnknownHostException uh) {
                    addInfo("Unable to resolve hostname: " + customUrl.getHost());
                } catch (MalformedURLException me) {
                    addWarning(new InvalidConfigurationValueException(url + ": " + me.getMessage(), "com.talveno.interactivetransfer.engine.url_list", null));
                }
            } else {
                addWarning(new InvalidConfigurationValueException(
                    "Protocol not supported at this time",
                    "com.talveno.interactivetransfer.engine.url_list",
                    new String[] { "mxwan://", "mxtcp://", "http://", "https://", "ftp://" }
                ));
            }
        }
        // An empty result is only a warning; the seeker then reports a failed connection phase.
        if (connectors.size() == 0) {
            addWarning(new InvalidConfigurationValueException(
                "No viable URL found",
                "com.talveno.interactivetransfer.engine.url_list",
                null
            ));
        }
        return connectors;
    }

    /**
     * Starts every connector of the current fallback position at once on a seeker thread; the
     * first one to connect wins in transportProtocolConnectionReady. The seeker waits for all
     * attempts. If none succeeded, it records each failure as a warning and passes null to wake
     * doTransfer.
     */
    private void findFastestTransportProtocol() {
        Thread seeker = new Thread("Transport Protocol Seeker") {
            @SuppressWarnings({"ThrowableInstanceNeverThrown"})
            public void run() {
                ArrayList<Connector> connectors = getConnectorList(fallbackUrls[fallbackPosition]);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("Starting all connection attempts");
                // Shuffled so that the candidates are not always started in list order.
                Collections.shuffle(connectors);
                for (Connector connector : connectors)
                    connector.start();
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Waiting for all connection attempts to complete");

                for (Connector connector : connectors) {
                    try {connector.join();} catch (InterruptedException ie) { }
                }
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Connection attempts completed");

                if (transportProtocol == null) {
                    int connected = 0;
                    for (Connector connector : connectors) {
                        if (connector.successful)
                            connected++;
                    }

                    if (connected == 0) {
                        // No connection attempt succeeded
                        for (Connector connector : connectors) {
                            Throwable result = connector.getConnectionAttemptException();
                            if (result instanceof TransferWarning)
                                addWarning((TransferWarning) result);
                            // Each failed attempt adds a ConnectionWarning. doTransfer joins these
                            // messages into CannotConnectException when no fallback is left.
                            addWarning(new ConnectionWarning(connector.getConnectionAttemptResult(), result));
                        }
                        transportProtocolConnectionReady(null, null);
                    }
                } else {
                    addInfo("Connected to " + transferInstance);
                }
            }
        };
        seeker.start();
    }

    /**
     * Called by connectors, and with null, null when no connection came up. Under
     * transportProtocolLock the first non-null protocol wins and wakes the doTransfer thread
     * waiting on that lock; later ones are closed.
     */
    protected void transportProtocolConnectionReady(TransportProtocol transportProtocol, TransferInstance transferInstance) {
        synchronized (transportProtocolLock) {
            // Once a protocol is set, later offers change nothing, including the null from
            // killAllConnectionAttempts.
            if (this.transportProtocol!=null) {
                // Too late, another connect attempt got to a state to send its data
                try {
                    transportProtocol.close();
                } catch (Exception discard) {}
                
                return;
            }

            if (logger.isLoggable(Level.FINE) && transferInstance!=null) {
                logger.fine("Using connection to: " + transferInstance);
            }
            
            this.transportProtocol = transportProtocol;
            this.transferInstance = transferInstance;
            // notifyAll also runs for null, so the waiter wakes even when every attempt failed.
            transportProtocolLock.notifyAll();

            if (transportProtocol==null)
                return; // No connection could be established

            // For mx URLs only sending is throttled locally; other schemes are throttled both
            // ways. A limit of 0 or 1 leaves throttling off.
            if (transferInstance.getUrl().getProtocol().startsWith("mx")) {
                throttlable = mode == TransferMode.SEND && bandwidthThrottle.get() > 1;
            } else {
                throttlable = bandwidthThrottle.get() > 1;
            }
        }
    }

    protected void setConnectionStatus(TransferListener.ConnectionStatus status) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Connection status: " + status);
        connectionStatus = status;
        for (TransferListener tl : eventSink)
            tl.connectionStatusChange(connectionStatus);
    }

    /**
     * Held while a run resets its state, and by cancel, kill and addError, so they agree on the
     * cancelled flag and the fallback position.
     */
    private Object startupAndInitializeLock = new Object();

    /**
     * Body of the transport thread. It resets the run's counters and connects, either by reusing
     * the previous instance or by searching the current fallback position. It then transfers and
     * settles the completion status. A failed connection phase becomes a fallback or a
     * CannotConnectException here.
     */
    private void doTransfer() {
        try {
            // The reset runs under startupAndInitializeLock, the lock used by addError,
            // cancelTransfer and killAllConnectionAttempts, so none of them sees a half-reset run.
            synchronized(startupAndInitializeLock) {
                bytesSkipped.set(0);
                bytesTransferred.set(0);
                filesSkipped.set(0);
                filesTransferred.set(0);
                directoriesToTransfer.clear();
                directoriesTransferred.clear();
                directoriesSkipped.clear();
                totalBytesToTransfer.set(0);
                totalFilesToTransfer.set(0);
                timeofFileDetermination.set(0);

                transferRate.set(0);
                lastTransferRateBytes = 0;
                lastTransferRateTime = 0;
                // A new throttle window, so a resumed or repeated run is held to the limit from its start.
                throttleTime = 0;
                throttledAmount.set(0);

                for(int i=0; i<transferRateSampleSize;i++) {
                    transferRateAverages[i] = -1;
                    transferRateTimestamps[i] = 0;
                    transferRateByteCounts[i] = 0;
                }

                // The rate timer is created once and survives automatic restarts. It is cancelled
                // only when a run ends with no restart pending.
                if (timer == null) {
                    timerNameSet = false;
                    timer = new Timer();
                    TimerTask timertask = new TimerTask() {
                        public void run() {
                            if (!timerNameSet) {
                                Thread.currentThread().setName("Transfer rate calculator timer");
                                timerNameSet = true;
                            }
                            calculateAverageTransferRate();
                        }
                    };
                    timer.scheduleAtFixedRate(timertask,
                            0,     // initial delay
                            500);  // every 500msecs

                }

                // A completed run unsubscribed the listener, so a new run subscribes it again at
                // the last chosen level.
                if (es != null && !es.isSubscribed(eventListener) && logEventListenerLevel != null)
                    setLogEventListener(logEventListenerLevel);

                // A new progress thread for each run. Each event goes back to the pool right after
                // its fields are read, and the amounts build up until they are reported to the
                // listeners.
                fileProgressEventThread = new Thread("File Progress Event Thread") {
                    public void run() {
                        int totalAmount=0;
                        long lastUpdate = System.currentTimeMillis();
                        while (!interrupted()) {
                            try {
                                FileProgressEvent e = fileProgressQueue.take();
                                FileTransfer ft = e.getFileTransfer();
                                totalAmount += e.getAmount();
                                synchronized (fileProgressEventPoolLock) {
                                    fileProgressEventPool.offer(e);
                                }
                                if (!ft.isFinished() && System.currentTimeMillis()-lastUpdate>500) {
                                    for (TransferListener tl : eventSink)
                                        tl.fileProgress(ft, totalAmount);
                                    if (logger.isLoggable(Level.FINEST)) {
                                        logger.finest("File progress: " + ft + " progress=" + totalAmount);
                                    }
                                    totalAmount=0;
                                    lastUpdate = System.currentTimeMillis();
                                }
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                    }
                };
                fileProgressEventThread.setDaemon(true);
                fileProgressEventThread.start();
                // The previous run's time is added before the timestamps are cleared. Example:
                // started at 10,000 ms and finished at 40,000 ms adds 30,000 ms.
                if (startedTime.get()>0) {
                    previousRunTime.addAndGet(finishedTime.get()-startedTime.get());
                }
                startedTime.set(0);
                finishedTime.set(0);

                setConnectionStatus(TransferListener.ConnectionStatus.DISCONNECTED);
                completionStatus = TransferListener.CompletionStatus.INCOMPLETE;
                completed = false;
                transportProtocol = null;
                // Until the connection phase is over, addError only logs.
                readyToHandleErrors = false;
                errorList.clear();
                warningList.clear();

                // The fallback list is built once per configuration: agent URLs first, then
                // urlList, one fallback position per line.
                if (fullUrlList==null) {
                    fullUrlList = agentListToUrl();
                    fullUrlList += urlList!=null?getUrlList():"";
                    fallbackUrls = fullUrlList.split("\n");
                    fallbackPosition = 0;
                }
                // A position past the end, left there by an exhausted fallback or by
                // killAllConnectionAttempts, starts over at the first one.
                if (fallbackPosition >= fallbackUrls.length)
                    fallbackPosition = 0;
                
                // A cancel from an earlier run is cleared here, so each run starts uncancelled.
                cancelled.set(false);

                // A log file closed by a finished run or by release is reopened in append mode.
                if (locallogfile != null && locallogfile.length()>0 && logFileHandler == null) {
                    String parentName = this.getClass().getPackage().getName() + logInstance;
                    Logger parent = Logger.getLogger(parentName);
                    try {
                        logFileHandler = new FileHandler(locallogfile, true);
                        logFileHandler.setFormatter(new SimpleFormatter());
                        logFileHandler.setLevel(Level.ALL);
                        parent.addHandler(logFileHandler);
                    } catch (IOException ioe) {
                        throw new LogfileConfigurationException(locallogfile, ioe);
                    }
                }

                if (locallogfile != null && locallogfile.length()>0 && !"INFO".equalsIgnoreCase(logging))
                    addInfo("A log file for this session can be found at: " + getLocalLogfile());
                if (localUdpLogfile != null && localUdpLogfile.length()>0  && udpTraceMask != 0)
                    addInfo("A UDP log file for this session can be found at: " + getLocalUdpLogfile());

                // The certificate is parsed for every run; a parse failure ends the run before any
                // connection is tried.
                cert = loadCertificate(certificate);
                setConnectionStatus(TransferListener.ConnectionStatus.CONNECTING);
            }

            // The search starts while transportProtocolLock is held, and wait() releases it. The
            // seeker's notifyAll therefore cannot come before this thread waits.
            synchronized (transportProtocolLock) {
                if (transferInstance!=null) {
                    // Reuse the transferInstance
                    transportProtocol = null;
                    // The reused instance connects on this thread through run(), not start(). On
                    // success it calls transportProtocolConnectionReady, which re-enters the lock
                    // already held here.
                    Connector reconnector = new Connector(transferInstance);
                    reconnector.run();
                } else {
                    findFastestTransportProtocol();
                    try {transportProtocolLock.wait();} catch (InterruptedException ie) { }
                }
            }

            // From here on errors count: restarts, fallbacks and the final status depend on them.
            readyToHandleErrors = true;

            // No connection. Either the next fallback position is tried on a new thread, or the
            // run fails with the messages of all warnings joined.
            if (transportProtocol == null) {
                setConnectionStatus(TransferListener.ConnectionStatus.DISCONNECTED);
                if (!handleFallback(true)) {
                    // Our fallback list is exhausted
                    StringBuffer reason = new StringBuffer();
                    for (Exception w : warningList) {
                        reason.append(w.getMessage());
                    }
                    throw new CannotConnectException("Cannot connect to any remote system: " + reason, warningList.toArray(new Exception[0]));
                }
                return;
            }

            // Blocks until the transfer ends. Errors raised by the protocol arrive through
            // addError while this runs.
            transportProtocol.transfer();
        } catch (Exception e) {
            // An error before the connection phase ended, such as a bad certificate or log file,
            // ends the run too, so it must not be discarded as a connection-phase error.
            readyToHandleErrors = true;
            addError(e);
        } catch (Throwable e) { // Something worse happened
            readyToHandleErrors = true;
            addError(e);
        }

        // Waits until the progress thread has drained the queue, so listeners get the last
        // progress before postTransfer.
        while (fileProgressEventThread != null && fileProgressEventThread.isAlive() && fileProgressQueue.peek() != null) {
            try { Thread.sleep(100); } catch (InterruptedException ie) { }
        }
        while (fileProgressEventPool.poll() != null)
            ; // Just consume all those file progress event objects

        setConnectionStatus(TransferListener.ConnectionStatus.DISCONNECTED);

        if (cancelled.get()) {
            completionStatus = TransferListener.CompletionStatus.CANCELLED;
        } else {
            // Any run that needed a restart ends at best as WARNING.
            if (restartCounter>0)
                addWarning(new MoreThanOneTransferAttemptWarning("Transfer attempts: " + restartCounter, restartCounter));
                
            boolean successful = errorList.size()==0;
            boolean warnings = warningList.size()!=0;

            if (successful) {
                if (warnings) {
                    completionStatus = TransferListener.CompletionStatus.WARNING;
                } else {
                    completionStatus = TransferListener.CompletionStatus.SUCCESSFUL;
                }
            } else {
                completionStatus = TransferListener.CompletionStatus.FAILURE;
            }
        }

        // With a restart pending, the run is not marked completed, and the timer, event
        // subscription and log file are kept for the next run. Waiters are still woken, and
        // waitForTransfer then waits again.
        synchronized (completionEvent) {
            if (automaticReconnector==null) {
                if (logger.isLoggable(Level.INFO))
                    logger.info("Transfer completed: " + completionStatus);
                if (es != null)
                    es.unsubscribe(eventListener);
                timer.cancel();
                timer = null;
                if (logFileHandler != null) {
                    logFileHandler.close();
                    logFileHandler = null;
                }
                completed = true;
            }

            fileProgressEventThread.interrupt();
            fileProgressEventThread = null;
            try {transportProtocol.close();} catch (Throwable t) { }
            // Once more, with the bytes acknowledged up to the close; the timer may be gone.
            calculateAverageTransferRate();
            System.gc();
            completionEvent.notifyAll();
        }

        // With INFO logging, the log file is kept only when the transfer did not succeed.
        if (TransferListener.CompletionStatus.SUCCESSFUL == completionStatus && "INFO".equalsIgnoreCase(logging) && locallogfile != null && locallogfile.length()>0) {
            new File(locallogfile).delete();
        } else if (TransferListener.CompletionStatus.SUCCESSFUL != completionStatus && "INFO".equalsIgnoreCase(logging) && locallogfile != null && locallogfile.length()>0) {
            // Show the log file because we have failures
            addInfo("A log file for this session can be found at: " + getLocalLogfile());
        }

        postTransfer();
    }

    protected void postTransfer() {
        for (TransferListener tl : eventSink)
            tl.postTransfer(completionStatus);
    }

    /** Create and begin thread to resume the transfer
     * @exception Exception most likely thrown from checkTransferParameters()
     * @see checkTransferParameters()
     */
    public synchronized void restartTransfer() throws Exception {
        // A transport thread that is still set means a run is in progress, so nothing is started.
        if (transportProtocolThread!=null)
            return; // We're already resuming
        addInfo("Resuming");
        createTransferThread();
    }

    /**
     * Creates and begins parallel thread to carry out the transfer
     * @exception Exception most likely thrown from checkTransferParameters()
     */
    public synchronized void startTransfer() throws Exception {
        if (transportProtocolThread!=null)
            return;

        if (!versionLogged) {
            addInfo("Transfer engine: " + getBuildNumber());
            versionLogged = true;
        }

        // Heap still obtainable is max − (total − free). Example: max 256 MB, total 200 MB and
        // free 20 MB give 76 MB. Under 16 MB the start is refused.
        long memory = (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory())+Runtime.getRuntime().freeMemory(); // (max) - (total - free)
        if (logger.isLoggable(Level.FINE))
            logger.fine("System memory available: " + memory);
        if (memory < 1024*1024*16) {               // 16MB minimum memory
            addError(new InsufficientMemoryException("Insufficient Memory to start transfer, only " + memory/1024 + "kb remaining", memory));
            return;
        }
        // A fresh start resets restart counting and accumulated run time; restartTransfer keeps
        // both.
        restartCounter=0;
        previousRunTime.set(0);
        startedTime.set(0);
        finishedTime.set(0);
        createTransferThread();
    }

    /** Create and begin thread to perform the transfer
     * @exception Exception most likely thrown from checkTransferParameters()
     * @see checkTransferParameters()
     */
    private synchronized void createTransferThread() throws Exception {
        if (transportProtocolThread!=null)
            return; // We're already resuming
        completed = false;
        // Parameter errors are thrown to the caller before any thread exists.
        checkTransferParameters();
        // A pending automatic restart is cancelled, except when this call comes from that
        // restart's own thread.
        if (automaticReconnector!=null && Thread.currentThread()!=automaticReconnector)
            automaticReconnector.interrupt();
        automaticReconnector = null;
        transportProtocolThread = new Thread("Transport Protocol") {
            public void run() {
                doTransfer();
                // The thread clears this field itself, so the next start or restart is accepted
                // only after the run has ended.
                transportProtocolThread = null;
                transportProtocol = null;
            }
        };
        transportProtocolThread.start();
    }

    /**
     * Says if the transfer completed in any status.
     * @return true if the transfer has completed
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Determines if our transfer has been cancelled.
     * @return true if the transfer has been cancelled
     */
    public boolean isCancelled() {
        return cancelled!=null?cancelled.get():true;
    }

    /**
     * Sets the cancelled instance variable to true.
     */
    protected void setCancelled() {
        cancelled.set(true);
    }

    /**
     * Cancels this transfer.
     */
    public void cancelTransfer() {
    	// The first call shuts down and marks the transfer cancelled; later calls only stop
    	// connection attempts.
    	synchronized (startupAndInitializeLock) {
	        if (!cancelled.get()) {
	            shutdownTransfer();
	            setCancelled();
	        } else {
	            killAllConnectionAttempts();
	        }
    	}

        // A pending restart has no transfer thread to report the end, so listeners get CANCELLED
        // here.
        if (automaticReconnector!=null) {
            automaticReconnector.interrupt();
            automaticReconnector = null;

            completionStatus = TransferListener.CompletionStatus.CANCELLED;
            for (TransferListener tl : eventSink)
                tl.postTransfer(completionStatus);
        }
    }

    /**
     * Tells this TransferEngine that its transfer has failed.
     */
    public void setTransferFailure() {
    	synchronized (startupAndInitializeLock) {
	        shutdownTransfer();
	        completionStatus = TransferListener.CompletionStatus.FAILURE;
    	}

        // A pending restart is stopped, and listeners are told FAILURE for it.
        if (automaticReconnector != null) {
            automaticReconnector.interrupt();
            automaticReconnector.stop();
            automaticReconnector = null;

            completionStatus = TransferListener.CompletionStatus.FAILURE;
            for (TransferListener tl : eventSink)
                tl.postTransfer(TransferListener.CompletionStatus.FAILURE);
        }
        postTransfer();
    }

    protected void killAllConnectionAttempts() {
    	synchronized (startupAndInitializeLock) {
	        // Moving the position to the end makes handleFallback fail, so no further protocol is
	        // tried.
	        if (fallbackUrls!=null)
	            fallbackPosition = fallbackUrls.length;
	        // While connecting, the null result wakes doTransfer from its wait.
	        if (getConnectionStatus()==TransferListener.ConnectionStatus.CONNECTING)
	            transportProtocolConnectionReady(null,null);
    	}
    }

    /**
     * Stops all connection attempts, shuts down the transport protocol and records the finished time.
     * @see cancelTransfer()
     */
    public void shutdownTransfer() {
    	if (logger.isLoggable(Level.FINE))
            logger.fine("Shutting down transfer to " + transferInstance);
        killAllConnectionAttempts();
        if (transportProtocol!=null)
            transportProtocol.shutdown();
        // The finish time ends the run for elapsed time and for the final rate.
        finishedTime.set(System.currentTimeMillis());
    }

    /**
     * Waits for this transfer to complete, including any scheduled automatic restart.
     * @return the completion status of the transfer.
     */
    public TransferListener.CompletionStatus waitForTransfer() {
        // Returns at once when complete. Otherwise it waits on completionEvent, and if a restart
        // was scheduled meanwhile, it waits again for that run.
        if (completed)
            return completionStatus;

        synchronized (completionEvent) {
            // Checked again under the monitor: a run that ended since the check above has
            // already notified.
            try {if (!completed) completionEvent.wait();} catch (InterruptedException ie) { }
        }
        if (automaticReconnector==null)
            return completionStatus;
        return waitForTransfer();
    }

    /**
     * Closes the log file handler and clears the TransferInstance and full URL list.
     */
    public synchronized void release() {
        // The next run reopens the log file and rebuilds the URL list.
        if (logFileHandler != null)
            logFileHandler.close();
        logFileHandler = null;
        transferInstance = null;
        fullUrlList = null;
    }

    Certificate getCert() {
        return cert;
    }

    private void loadPreviousSettings() {
        try {
            // Resolved against the working directory. Any failure, including a missing file, falls
            // back to the newSettings defaults.
            loadSettings(new File(".dds_config"));
        } catch (Exception e) {
            newSettings();
        }
    }

    private void checkTransferParameters() throws ConfigurationException {
        // Either list is enough. An agent list also needs a user, a password and, unless
        // certificateless, a certificate; a URL list needs none of these.
        if ((agentList==null || agentList.length()==0) && (urlList == null || urlList.length() == 0)) {
            throw new MissingConfigurationException("No agents have been set",
                "com.talveno.interactivetransfer.engine.url_list"); 
        }
        if ( agentList != null && agentList.length() > 0 && ( user == null || user.length() == 0 ) ) {
            throw new MissingConfigurationException("No user has been set",
                    "com.talveno.interactivetransfer.engine.user");
        }
        if ( agentList != null && agentList.length() > 0 && ( password == null || password.length == 0 ) ) {
            throw new MissingConfigurationException("No password has been set",
                    "com.talveno.interactivetransfer.engine.password");
        }
        if (files == null || files.size()==0) {
            throw new MissingConfigurationException("No files to transfer have been set",
                "com.talveno.interactivetransfer.engine.files");
        }
        // Only RECEIVE needs a destination.
        if (mode == TransferMode.RECEIVE && (destination == null || destination.length()==0)) {
            throw new MissingConfigurationException("No destination directory has been set",
                "com.talveno.interactivetransfer.engine.destination_dir");
        }
        if (agentList != null && agentList.length() > 0 && !certificateless && (certificate == null || certificate.length() == 0)) {
            throw new MissingConfigurationException("No transfer manager certificate has been set",
                "com.talveno.interactivetransfer.engine.ca_certificate");
        }
        if (transport == Transport.NONE) {
            throw new MissingConfigurationException("No transport method for the transfer has been set",
                "com.talveno.interactivetransfer.engine.transport");
        }
        // Applies only to UDP transports with a target set: target 1,000,000 with minimum
        // 2,000,000 is rejected, while target 0 skips the check.
        if ((transport == Transport.UDP || transport == Transport.UDP_THEN_TCP) && targetRate.get()>0 && minRate.get()>targetRate.get()) {
            throw new TargetLessThenMinimumRateException(targetRate.get(), minRate.get());
        }
    }

    /**
     * Gets the stat update interval
     * @see setAgentStatUpdateInterval
     * @return the agentStatUpdateInterval
     */
    public long getAgentStatUpdateInterval() { return agentStatUpdateInterval.get(); }

    /**
     * Gets the package ID
     * @see setPackageID
     * @return the packageid
     */
    public String getPackageID() { return packageid; }

    /**
     * Gets the job name prefix
     * @see setJobNamePrefix
     * @return jobNamePrefix
     */
    public String getJobNamePrefix() { return jobNamePrefix; }

    /**
     * Gets the job group
     * @see setJobGroup
     * @return the job group
     */
    public String getJobGroup() { return jobGroup; }

    /**
     * Sets the value for a period of time in MILLISECONDS that the agent will wait before sending another status message
     * @param value the time between reports for agent
     */
    public void setAgentStatUpdateInterval (long value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("agentStatUpdateInterval: " + value);
        agentStatUpdateInterval.set(value);
    }

    /**
     * Sets the package ID.
     * @param value the package ID
     */
    public void setPackageID(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("packageid: " + value);
        packageid = value;
    }


    /**
     * Sets the job name prefix. It is only used if it consists of 1 to 30 word characters.
     * @param value - job name prefix
     */
    public void setJobNamePrefix(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("jobNamePrefix: " + value);
        jobNamePrefix = value;
    }

    /**
     * Sets the value that will be used to group various jobs together.
     * It is only used if it consists of 1 to 64 word characters.
     * @param value the job group
     */
    public void setJobGroup(String value) {
        if (logger.isLoggable(Level.CONFIG))
            logger.config("jobGroup: " + value);
        jobGroup = value;
    }
    
    /**
     * Queries as to whether a packageID has been set.
     * @return true if a packageID has been set, else false.
     */
    public boolean isPackageIDSet() {
        if(packageid != null) return true;
        else return false;
    }

    public boolean isJobNamePrefixSet() {
        if(jobNamePrefix != null) {
            // Word characters only, 1 to 30 of them. "job_1" qualifies; "job-1" and "" do not, and
            // then the prefix is not written to the properties.
            return jobNamePrefix.matches("\\w{1,30}");
        } else {
            return false;
        }
    }

    public boolean isJobGroupSet() {
        if(jobGroup != null) {
            // The same rule as the job name prefix, with up to 64 word characters.
            return jobGroup.matches("\\w{1,64}");
        } else {
            return false;
        }
    }
    
    private Certificate loadCertificate(String certificateData) throws TransferException {
        // No certificate is needed without an agent list, or when certificateless, unless data was
        // given anyway. Given data is always parsed as X.509.
        if ((agentList==null || agentList.length()==0 || certificateless) &&
            (certificateData == null || certificateData.length() == 0))
            return null;
        try {
            byte[] bytes = certificateData.getBytes();
            CertificateFactory factory = CertificateFactory.getInstance("X509");

            return factory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            TransferException te = new CertificateLoadException("Unable to read certificate data", e);
            te.initCause(e);
            throw te;
        }
    }

    private static String prettyRates(long bytes) {
        int scale = 0;
        String[] measure = { "Bytes/s", "KBytes/s", "MBytes/s", "GBytes/s", "TBytes/s" };

        float amt = bytes;
        // Divides by 1024 while the value is above 1024: 1,536,000 becomes 1500, then 1.46
        // MBytes/s. Exactly 1024 stays "1024 Bytes/s".
        while (amt > 1024) {
            scale++;
            amt/=1024;
        }
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        if (scale==0)
            return f.format("%.0f %s", amt, measure[scale]).toString();
        else
            return f.format("%.2f %s", amt, measure[scale]).toString();
    }

    /**
     * The main method of the command line client.
     * @param args argument vector
     */
    public static void main(String[] args) {
        // Arguments: config_file [-int [milliseconds]]. With -int, a CSV line is printed per
        // interval once connected; otherwise a progress line is redrawn every second.
        int interval = 1000;
        boolean intervalStats = false;

        if (args.length<1) {
            System.out.println("java -jar webclient.jar com.talveno.interactivetransfer.engine.TransferEngine config_file");
            return;
        }

        if (args.length>=2) {
            intervalStats = args[1].equalsIgnoreCase("-int");
            if (intervalStats && args.length>=3) {
                try {
                    interval = Integer.parseInt(args[2]);                    
                } catch (NumberFormatException nfe) {}
            }
        }
        
        TransferEngineEncryptionInterface engine = new TransferEngine();
        try {
            engine.loadSettings(new File(args[0]));
            engine.addTransferListener(new ConsoleEventListener());
            engine.startTransfer();
        } catch (Exception e) {
            System.err.println("Exception caught while performing transfer:  " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        long intervalStart = System.currentTimeMillis();
        long nbs = 0, nba = 0, wps = 0, wpa = 0, wprecv = 0, wprest = 0, wprejc = 0;
        boolean first = true;
        while (!engine.isCompleted()) {
            if (intervalStats) {
                if (engine.getConnectionStatus() != TransferListener.ConnectionStatus.CONNECTED) {
                    try {Thread.sleep(50);} catch (InterruptedException ie) {}
                    continue;
                } else if (first) {
                    System.out.println("Bits/s Throughput" +
                                      ",Interval Start" +
                                      ",Interval End" +
                                      ",Network Bytes Sent" +
                                      ",Network Bytes Acknowledged" +
                                      ",Bandwidth Throttle (bits/sec)" +
                                      ",WAN Accelerator Ceiling (bits/sec)" +
                                      ",WAN Accelerator Floor (bits/sec)" +
                                      ",WAN Accelerator Packets Sent" +
                                      ",WAN Accelerator Packets Acknowledged" +
                                      ",WAN Accelerator Packets Received" +
                                      ",WAN Accelerator Packets Resent" +
                                      ",WAN Accelerator Packets Rejected");
                    first = false;
                }
                // The row comes after the interval, so the last one covers the finish.
                try {
                    Thread.sleep(interval);
                } catch (Exception ie) {}
                long intervalEnd = System.currentTimeMillis();
                nbs = engine.getBytesTransferred() - nbs;
                nba = engine.getBytesTransferred() - nba;
                // Rates are printed in bits per second, bytes × 8.
                System.out.println(engine.getTransferRate()*8 + "," +
                                 intervalStart + "," +
                                 intervalEnd + "," +
                                 nbs  + "," +
                                 nba  + "," +
                                 engine.getBandwidthThrottle()*8 + "," +
                                 engine.getTargetRate()*8 + "," +
                                 engine.getMinimumRate()*8 + "," +
                                 wps + "," +
                                 wpa + "," +
                                 wprecv + "," +
                                 wprest + "," +
                                 wprejc);
                nbs = engine.getBytesTransferred();
                nba = engine.getBytesTransferred();
                intervalStart = System.currentTimeMillis();
            } else {
                System.out.print("\rRate = " + prettyRates(engine.getTransferRate()) + " " + engine.getFilesTransferred() + "/" + engine.getTotalFilesToTransfer() + "           ");
                try {Thread.sleep(1000);} catch (Exception ie) {}
            }
        }

        System.out.println("Completion status:        " + engine.waitForTransfer());
        System.out.println("");
        System.out.println("Files Transferred:        " + engine.getFilesTransferred());
        System.out.println("Files Skipped:            " + engine.getFilesSkipped());
        System.out.println("Bytes Transferred:        " + engine.getBytesTransferred());
        System.out.println("Bytes Skipped:            " + engine.getBytesSkipped());
        System.out.println("Directories Transferred:  " + engine.getDirectoriesTransferred());
        System.out.println("Directories Skipped:      " + engine.getDirectoriesSkipped());
        System.out.println("Elapsed Time:             " + engine.getElapsedTime());
        System.out.println("Transfer Rate:            " + engine.getTransferRate());
        // Exit status: SUCCESSFUL 0, WARNING 1, FAILURE -1, any other status 0.
        switch (engine.getCompletionStatus()) {
            case SUCCESSFUL:
                System.exit(0);
                break;
            case WARNING:
                System.exit(1);
                break;
            case FAILURE:
                System.exit(-1);
                break;
        }
        System.exit(0);
    }

    /**
     * Determines if an exception is caused by a network error.
     * @param e the exception
     * @return true if the exception is a network error, else false.
     */
    protected static boolean isNetworkError(Exception e) {
        // Any IOException counts, including subclasses such as socket timeouts.
        return e instanceof DataStream.StreamException ||
                     e instanceof NoHeartbeatException ||
                     e instanceof ConnectionResetException ||
                     e instanceof PacketResentCountExceededException ||
                     e instanceof StreamConnectionTimeoutException ||
                     e instanceof UdpSessionTerminatedException ||
                     e instanceof IOException;
    }

    private static class ConsoleEventListener implements TransferListener {

        public ConsoleEventListener() {

        }

        public void addDetailMessage(String m) {}

        public void connectionStatusChange(TransferListener.ConnectionStatus status) {
            addDetailMessage(status.toString());
        }

        public void exception(Exception e) {
            addDetailMessage("Exception: " + e);
        }

        public void fileHeader(FileTransfer ft) {
            addDetailMessage("Starting: " + ft.getFileString());
        }

        public void filePosition(FileTransfer ft, long pos) {
            addDetailMessage("Skipped ahead " + pos + " of file " + ft.getFileString());
        }

        public void fileProgress(FileTransfer ft, long bytesSent) {
            addDetailMessage("Received " + bytesSent + " of file " + ft.getFileString());
        }

        public void postFile(FileTransfer ft) {
            addDetailMessage("Finished: " + ft.getFileString());
        }

        public void postTransfer(TransferListener.CompletionStatus status) {
        }

        public void preFile(FileTransfer ft) {

        }

        public void preTransfer() {
            addDetailMessage("Transfer ready to start");
        }

        public void skipFile(FileTransfer ft) {
            addDetailMessage("Skipped: " + ft.getFileString());
        }

        public void statusUpdate(StatusEvent status) {
            addDetailMessage(status.getStatus());
        }
    }

    /**
     * Getter for transferInstance
     * @return transferInstance
     */
    public TransferInstance getTransferInstance() {
        return transferInstance;
    }

    protected int getTotalErrors() {
        return warningList.size();
    }

    protected int getPermanentErrors() {
        return errorList.size();
    }

    /**
     * Gets the errors of the current transfer run.
     * @return a Queue of Exceptions handled as errors.
     */
    public Queue<Exception> getErrorList() {
        return errorList;
    }

    /**
     * Gets the warning list.
     * @return the warning list
     */
    public Queue<Exception> getWarningList() {
        return warningList;
    }

    /**
     * Shows whether an initial connection was successful.
     * @return true if an initial connection was successful, else false
     */
    public boolean getInitialConnectionWasSuccessful() {
        return initialConnectionWasSuccessful;
    }

    /**
     * Gets the client's hostname
     * @return client's hostname
     */
    public String getHostname() { return hostname; }
}
