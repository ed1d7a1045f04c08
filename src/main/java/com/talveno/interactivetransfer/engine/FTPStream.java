package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.FileTransfer.DirectoryHandlingMode;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The ftp:// transport, modelled on HTTPStream: worker threads, each with its own FTP connection
 * (commons-net FTPClient, passive, binary), share a queue of pending files. User and password come
 * from the URL (ftp://user:password@host:port/path/), else the login is anonymous.
 * RECEIVE fetches the listed remote files, relative to the URL's path, into destination_dir,
 * resuming through the same #work_file#/#chkpt_file# files as HTTPStream with REST.
 * SEND stores the listed local files (a directory with what it holds) under the URL's path and
 * destination_dir, by the directory handling mode, into a #work_file# name that a later attempt
 * resumes with REST; the complete file is renamed and gets the local time (MFMT).
 */
public class FTPStream implements TransportProtocol {
	private static final String WORK = "#work_file#";
	private static final String CHECKPOINT = "#chkpt_file#";

	private TransferEngine engine;
	private TransferInstance instance;
	private FTPClient ftp;
	private HashMap<String,FileTransfer> headersProcessed;
	private LinkedBlockingQueue<FileTransfer> pendingFiles;
	private Thread[] dataStreams;
	private volatile boolean running;
	protected Logger logger;

	public FTPStream(TransferEngine engine, TransferInstance instance) throws Exception {
		this.engine = engine;
		this.instance = instance;
		logger = Logger.getLogger(getClass().getPackage().getName() + engine.getLogInstance() + "." + getClass().getSimpleName());
		pendingFiles = new LinkedBlockingQueue<FileTransfer>();
		headersProcessed = new HashMap<String,FileTransfer>();
	}

	public String toString() {
		return instance.getUrl().getProtocol() + "://" + instance.getUrl().getHost();
	}

	/**
	 * Connects and logs in once, so an unreachable server or a refused login fails the attempt.
	 */
	public void attemptConnection() throws Exception {
		ftp = connect();
		try {
			ftp.logout();
		} catch (IOException ignore) {
		}
		close();
	}

	public void close() throws IOException, TransferException {
		if (ftp != null && ftp.isConnected())
			ftp.disconnect();
		ftp = null;
	}

	public void shutdown() {
		// Workers check this flag between reads, and they stop taking new files once it is false.
		running = false;
		for (int i=0;dataStreams!=null && i<dataStreams.length;i++) {
			if (dataStreams[i].isAlive() && Thread.currentThread() != dataStreams[i]) {
				try {
					dataStreams[i].join();
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	/** A logged-in client in binary, passive mode. */
	private FTPClient connect() throws IOException {
		URL url = instance.getUrl();
		String user = "anonymous", password = "anonymous@";
		String userInfo;
		try {
			userInfo = url.toURI().getUserInfo();
		} catch (Exception e) {
			userInfo = url.getUserInfo();
		}
		if (userInfo != null) {
			int colon = userInfo.indexOf(':');
			user = colon < 0 ? userInfo : userInfo.substring(0, colon);
			password = colon < 0 ? "" : userInfo.substring(colon + 1);
		}
		FTPClient client = new FTPClient();
		client.setConnectTimeout(10000);
		client.setDefaultTimeout(60000);
		client.setDataTimeout(60000);
		client.connect(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP server refused the connection: " + reply.trim());
		}
		if (!client.login(user, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login as " + user + " failed: " + reply.trim());
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
		return client;
	}

	/** The URL's path with a trailing '/', or "" for none. */
	private String basePath() {
		String path;
		try {
			path = instance.getUrl().toURI().getPath();
		} catch (Exception e) {
			path = instance.getUrl().getPath();
		}
		if (path == null || path.length() == 0)
			return "";
		return path.endsWith("/") ? path : path + "/";
	}

	public void transfer() throws IOException {
		engine.preStreams();
		running = true;
		final boolean send = engine.getMode() == TransferMode.SEND;
		final String base = basePath();
		final String destinationDir = engine.getDestination();

		int filenumber=1;
		if (send) {
			for (String filename : engine.getFiles()) {
				File entry = new File(filename);
				if (!entry.exists()) {
					Exception why = new TransferWarning("Cannot send file: " + filename + " does not exist");
					engine.addWarning(why);
					continue;
				}
				String top = entry.getParent() == null || engine.getDirectoryHandlingMode() == DirectoryHandlingMode.FULL
						? "" : entry.getParent();
				filenumber = enumerate(entry, top, filenumber);
			}
		} else {
			for (String filename : engine.getFiles())
				pendingFiles.add(new FileTransfer(engine, filenumber++, filename, 0, 0L, 0L, false, filename, false));
			File destdir = new File(destinationDir);
			if (!destdir.exists() && !destdir.mkdirs() && !destdir.exists())
				throw new IOException("Cannot create directory: " + destinationDir);
		}

		engine.preTransfer();

		int numberOfStreams = Math.max(engine.getNumberOfStreams(),Math.min(4,pendingFiles.size()));
		dataStreams = new Thread[numberOfStreams];
		for (int i=0;i<numberOfStreams;i++) {
			dataStreams[i] = new Thread("FTP data stream " + i) {
				public void run() {
					FTPClient client = null;
					FileTransfer ft;
					while (running && ((ft=pendingFiles.poll()) != null)) {
						try {
							if (client == null)
								client = connect();
							if (send)
								send(client, ft, base, destinationDir);
							else
								receive(client, ft, base, destinationDir);
						} catch(Exception e) {
							try {
								if (client != null)
									client.disconnect();
							} catch (IOException ignore) {
							}
							client = null;
							try {
								ft.failedAttempt(e);
								engine.addWarning(e);
								pendingFiles.add(ft);
							} catch (Exception failed) {
								engine.addWarning(failed);
							}
						}
					}
					if (client != null) {
						try {
							client.logout();
							client.disconnect();
						} catch (IOException ignore) {
						}
					}
				}
			};
			dataStreams[i].start();
		}

		// wait for all threads to exit
		for (int i=0;i<dataStreams.length;i++) {
			try {
				dataStreams[i].join();
			} catch (InterruptedException ignore) {}
		}
		engine.markTransferFinishedTime();
	}

	/**
	 * Queues a local file, or a directory's files, for SEND and announces each. The name at the
	 * other end is the path below top ("" keeps the whole path, as FULL does).
	 */
	private int enumerate(File entry, String top, int filenumber) {
		if (entry.isDirectory()) {
			File[] children = entry.listFiles();
			if (children != null) {
				Arrays.sort(children);
				for (File child : children)
					if (engine.getFollowSymlinks() || !Files.isSymbolicLink(child.toPath()))
						filenumber = enumerate(child, top, filenumber);
			}
			return filenumber;
		}
		String name = entry.getPath().substring(top.length()).replace(File.separatorChar, '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+","");
		FileTransfer ft = new FileTransfer(engine, filenumber++, entry.getPath(), 0, entry.length(), entry.lastModified(), false, name, false);
		engine.fileHeader(ft);
		pendingFiles.add(ft);
		return filenumber;
	}

	/** Downloads one remote file; a retryable failure is thrown. */
	private void receive(FTPClient client, FileTransfer ft, String base, String destinationDir) throws Exception {
		String filename = ft.getFile().getName();
		String remotefilename = base + ft.getFileString().replaceFirst("^/+","");
		// Local names use only the file name and drop the remote directory part, as HTTPStream does.
		File newname = new File(destinationDir, filename);
		File workfile = new File(destinationDir, WORK + filename);
		File checkpoint = new File(destinationDir, CHECKPOINT + filename);

		// The checkpoint holds the position safely written to the work file on the first line and
		// the expected size on the second.
		long checkpointFilesize = 0L;
		long checkpointPosition = 0L;
		if (checkpoint.exists() && workfile.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(checkpoint))) {
				checkpointPosition = Long.parseLong(in.readLine());
				checkpointFilesize = Long.parseLong(in.readLine());
			} catch (Exception badcheckpoint) {
				if (logger.isLoggable(Level.WARNING)) logger.warning(toString() + ": Checkpoint corrupt: " + badcheckpoint);
				checkpoint.delete();
				workfile.delete();
				checkpointPosition = checkpointFilesize = 0;
			}
		}

		String size = client.getSize(remotefilename);
		if (size == null) {
			Exception why = new TransferWarning("Cannot receive file: " + filename + " FTP error response: " + client.getReplyString().trim());
			ft.setError(why);
			engine.addWarning(why);
			return;
		}
		ft.setSize(Long.parseLong(size.trim()));
		Instant modified = client.mdtmInstant(remotefilename);
		ft.setLastModifiedAt(modified != null ? modified.toEpochMilli() : System.currentTimeMillis());
		// The first reply for a path announces the file; on a retry, a changed size or time means
		// the file changed on the server, and it is skipped.
		FileTransfer verify;
		synchronized (headersProcessed) {
			verify = headersProcessed.get(remotefilename);
			if (verify == null)
				headersProcessed.put(remotefilename, ft);
		}
		if (verify == null) {
			engine.fileHeader(ft);
		} else if (ft.getLastModifiedAt() != verify.getLastModifiedAt() || ft.getSize() != verify.getSize()) {
			ft.setError(new TransferException("File on server changed during transfer"));
			engine.skipFile(ft);
			return;
		}
		if (newname.exists()) {
			if (newname.isDirectory()) {
				ft.skippedFileExists();
				engine.addWarning(new TransferWarning("Cannot receive file: " + filename + " is a directory"));
				engine.skipFile(ft);
				return;
			} else if (newname.length() == ft.getSize() && newname.lastModified() == ft.getLastModifiedAt()) {
				if (logger.isLoggable(Level.FINE)) logger.fine("Skipped (file sizes and modified times match): " + ft);
				ft.skippedFileExists();
				engine.skipFile(ft);
				return;
			}
		}
		// The resume is used only if the checkpoint's size matches the server and its position
		// matches the work file's length.
		if (checkpointFilesize != ft.getSize() || checkpointPosition != workfile.length()) {
			checkpointPosition = 0;
			checkpoint.delete();
			workfile.delete();
		} else {
			engine.filePosition(ft, checkpointPosition);
		}
		engine.preFile(ft);

		client.setRestartOffset(checkpointPosition);
		InputStream is = client.retrieveFileStream(remotefilename);
		if (is == null)
			throw new TransferWarning("Cannot receive file: " + filename + " FTP error response: " + client.getReplyString().trim());
		long position = checkpointPosition;
		long checkpointed = position;
		byte buffer[] = new byte[16*1024];
		int bytesRead;
		try (OutputStream out = new FileOutputStream(workfile, checkpointPosition > 0)) {
			while (running && (bytesRead = is.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
				position += bytesRead;
				engine.fileProgress(ft, bytesRead);
				// Every MB written, the position is recorded after the data is flushed, so it
				// never exceeds what is on disk.
				if (position - checkpointed > 1024*1024) {
					out.flush();
					writeCheckpoint(checkpoint, position, ft.getSize());
					checkpointed = position;
				}
				engine.throttle(bytesRead);
			}
		} finally {
			is.close();
		}
		if (!running) {
			// Shut down: what was written can be resumed by a later run.
			writeCheckpoint(checkpoint, position, ft.getSize());
			client.abort();
			return;
		}
		if (!client.completePendingCommand() || position != ft.getSize()) {
			writeCheckpoint(checkpoint, position, ft.getSize());
			throw new TransferWarning("Connection lost: " + filename + " " + client.getReplyString().trim());
		}
		checkpoint.delete();
		Files.move(workfile.toPath(), newname.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The server's time is applied so that a later run's size-and-time check can skip this file.
		newname.setLastModified(ft.getLastModifiedAt());
		ft.setTransferred();
		engine.postFile(ft);
	}

	private static void writeCheckpoint(File checkpoint, long position, long size) throws IOException {
		try (PrintWriter checkpointWriter = new PrintWriter(checkpoint)) {
			checkpointWriter.println(position);
			checkpointWriter.println(size);
		}
	}

	/** Uploads one local file; a retryable failure is thrown. */
	private void send(FTPClient client, FileTransfer ft, String base, String destinationDir) throws Exception {
		String dir = base;
		if (destinationDir != null && destinationDir.length() > 0)
			dir = dir + destinationDir.replaceFirst("^/+","").replaceFirst("/*$","/");
		String remotefilename = dir + ft.getPathHandledName();
		int slash = remotefilename.lastIndexOf('/');
		String remotedir = remotefilename.substring(0, slash + 1);
		String workfilename = remotedir + WORK + remotefilename.substring(slash + 1);
		File local = ft.getFile();
		ft.setSize(local.length());
		ft.setLastModifiedAt(local.lastModified());

		// Same size and time (to the second, as MFMT sets it) already there: skip.
		String size = client.getSize(remotefilename);
		if (size != null && Long.parseLong(size.trim()) == ft.getSize()) {
			Instant modified = client.mdtmInstant(remotefilename);
			if (modified != null && modified.getEpochSecond() == ft.getLastModifiedAt() / 1000) {
				if (logger.isLoggable(Level.FINE)) logger.fine("Skipped (file sizes and modified times match): " + ft);
				ft.skippedFileExists();
				engine.skipFile(ft);
				return;
			}
		}
		// Make the folders, one level at a time; a folder that exists already is fine.
		String path = "";
		for (String part : remotedir.split("/")) {
			path = path + part + "/";
			if (part.length() > 0)
				client.makeDirectory(path);
		}
		// A shorter work file from an earlier attempt is resumed.
		long position = 0;
		String worksize = client.getSize(workfilename);
		if (worksize != null && Long.parseLong(worksize.trim()) <= ft.getSize())
			position = Long.parseLong(worksize.trim());
		if (position > 0)
			engine.filePosition(ft, position);
		engine.preFile(ft);

		try (InputStream in = new FileInputStream(local)) {
			in.skipNBytes(position);
			client.setRestartOffset(position);
			OutputStream out = client.storeFileStream(workfilename);
			if (out == null)
				throw new TransferWarning("Cannot send file: " + local + " FTP error response: " + client.getReplyString().trim());
			byte buffer[] = new byte[16*1024];
			int bytesRead;
			try {
				while (running && (bytesRead = in.read(buffer)) > 0) {
					engine.throttle(bytesRead);
					out.write(buffer, 0, bytesRead);
					position += bytesRead;
					engine.fileProgress(ft, bytesRead);
				}
			} finally {
				out.close();
			}
		}
		if (!client.completePendingCommand())
			throw new TransferWarning("Connection lost: " + local + " " + client.getReplyString().trim());
		if (!running)
			return;
		if (position != ft.getSize())
			throw new TransferWarning("File changed during transfer: " + local);
		if (size != null)
			client.deleteFile(remotefilename);
		if (!client.rename(workfilename, remotefilename))
			throw new TransferWarning("Cannot rename " + workfilename + " to " + remotefilename + ": " + client.getReplyString().trim());
		SimpleDateFormat mfmt = new SimpleDateFormat("yyyyMMddHHmmss");
		mfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (!client.setModificationTime(remotefilename, mfmt.format(new Date(ft.getLastModifiedAt()))))
			if (logger.isLoggable(Level.FINE)) logger.fine("Server kept its own time for " + remotefilename + ": " + client.getReplyString().trim());
		ft.setTransferred();
		engine.postFile(ft);
	}
}
