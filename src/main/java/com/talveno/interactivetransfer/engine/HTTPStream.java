/*
 * Downloads a list of files over HTTP or HTTPS into a local destination directory and can resume
 * partial downloads; sending is refused. attemptConnection() only probes the base URL. transfer()
 * queues one FileTransfer per requested name in pendingFiles, then starts worker threads that take
 * files from that queue until it is empty or shutdown() clears running. Each worker requests its
 * file with a Range header and writes it into a work file, alongside a checkpoint file that
 * records progress. When a file is complete, the work file is moved to its final name and the
 * engine is told; failed attempts go back on the queue.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HTTPStream implements TransportProtocol, HostnameVerifier {
	private TransferEngine engine;
	private TransferInstance instance;
	private HttpURLConnection http;
	private ConcurrentHashMap<String,FileTransfer> headersProcessed;
	private LinkedBlockingQueue<FileTransfer> pendingFiles;
	private Thread[] dataStreams;
	private boolean running;
    protected Logger logger;

	public HTTPStream(TransferEngine engine, TransferInstance instance) throws Exception {
		this.engine = engine;
		this.instance = instance;
        // The logger name is the package, then the engine's log instance, then "." and the simple
        // class name.
        logger = Logger.getLogger(getClass().getPackage().getName() + engine.getLogInstance() + "." + getClass().getSimpleName());
        pendingFiles = new LinkedBlockingQueue<FileTransfer>();
        headersProcessed = new ConcurrentHashMap<String,FileTransfer>(); // the workers share it
        // The fields are set before this check, but in SEND mode no instance is ever returned to
        // the caller.
        if (engine.getMode() == TransferMode.SEND)
        	throw new Exception("Sending of files not supported using HTTP");
	}
	
	public String toString() {
		return instance.getUrl().getProtocol() + "://" + instance.getUrl().getHost();
	}
	
	public boolean verify(String hostname, SSLSession session) {
		// Host names are checked by the platform default verifier, so installing this class as the
		// verifier does not change the outcome.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
	
	public void attemptConnection() throws Exception {
		// setFollowRedirects is a JVM-wide static setting, so every later HttpURLConnection,
		// including the worker requests, treats a 3xx reply as a final response.
		HttpURLConnection.setFollowRedirects(false);
		http = (HttpURLConnection)instance.getUrl().openConnection();
		if (http instanceof HttpsURLConnection)
			((HttpsURLConnection)http).setHostnameVerifier(this);
		http.setConnectTimeout(10000);
		try {
			http.connect();
		} catch (Throwable npe) {
			// A failure caused by a NullPointerException is ignored when the engine allows it;
			// every other connect failure is reported.
			if (!(npe.getCause() instanceof NullPointerException))
				throw npe;
			if (npe.getCause() instanceof NullPointerException && !engine.getJava16HttpsAllow()) {
				// Known Java 1.6 HTTPS issue surfaces as a NullPointerException cause
				throw new IOException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue\n" +
						"(refer to http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6514454 for details)");
			}
		}
		// The probe connection is dropped here, so close() does nothing after this; transfer()
		// opens its own connection per file.
		http = null;
	}
	
	public void close() throws IOException, TransferException  {
		if (http != null)
			http.getInputStream().close();
	}
	
	public void shutdown() {
		// Workers test running before each read and before taking the next file, so each one stops
		// after its current read.
		running = false;

		// wait for data stream threads to exit; there are none before transfer() made them
		for (int i=0;dataStreams!=null && i<dataStreams.length;i++) {
			if (dataStreams[i].isAlive()) {
				try {
					// A worker calling shutdown() would otherwise join itself and block forever.
					if (Thread.currentThread() != dataStreams[i])
						dataStreams[i].join();
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	public void transfer() throws IOException {
		engine.preStreams();
		running = true;

		int filenumber=1;
        String files[] = engine.getFiles();
        for (String filename:files) {
        	try {
            	// Sequence numbers start at 1 and follow the order of engine.getFiles().
            	FileTransfer ft = new FileTransfer(engine, filenumber++, filename, 0, 0L, 0L, false, filename, false);
				// The queue is unbounded, so put() does not block here; an interrupt returns
				// before any directory is made or thread started.
				pendingFiles.put(ft);
			} catch (InterruptedException e) {
				return;
			}
        }
        
        final String destinationDir = engine.getDestination();
		File destdir = new File(destinationDir);
        // The second exists() covers the case where another process creates the directory between
        // the first check and mkdirs(), which then returns false.
        if (!destdir.exists() && !destdir.mkdirs() && !destdir.exists())
			throw new IOException("Cannot create directory: " + destinationDir);

		engine.preTransfer();

		URL base = instance.getUrl();
		final String urlBasePath = base.getFile();
		// Example: with 1 configured stream and 10 files this gives max(1, 4) = 4 threads; with 8
		// configured and 2 files it gives 8, and the extra threads find the queue empty and exit
		// at once.
		int numberOfStreams = Math.max(engine.getNumberOfStreams(),Math.min(4,pendingFiles.size()));
		dataStreams = new Thread[numberOfStreams];
   	    for (int i=0;i<numberOfStreams;i++) {
   	    	dataStreams[i] = new Thread() {
   	    	    public void run() {
    	            FileTransfer ft;
					// poll() does not wait, so a worker ends as soon as it finds the queue empty,
					// even if another worker may still put a failed file back.
					while (running && ((ft=pendingFiles.poll()) != null)) {
						String filepath = "";
						if (ft.getFile().getParent() != null)
							filepath = ft.getFile().getParent().replaceFirst("^/","") + "/";
						String filename = ft.getFile().getName();
            	        // Example: base path "/files/" and file "sub/x y.txt" give "files/sub/x
            	        // y.txt" here.
            	        String remotefilename = urlBasePath.replaceFirst("^/","") + filepath + filename;
            	        try {
	            	        String temp="";
	            	        // Each path segment is URL-encoded separately and rejoined with '/',
	            	        // so the example becomes "/files/sub/x%20y.txt" (a '+' in a path is a
	            	        // plus); the leading '/' makes it an absolute path on the base host.
	            	        for (String part : remotefilename.split("/")) {
	            	        	temp = temp + "/" + URLEncoder.encode(part, "UTF-8").replace("+", "%20");
	            	        }
	            	        remotefilename = temp;
            	        } catch (UnsupportedEncodingException uee) {
        					ft.setError(uee);
							engine.addWarning(uee);
							continue;
	            	    }
            	        // Local names use only the last path element, so remote subdirectories are
            	        // not recreated under the destination.
            	        String fullfilename = destinationDir + "/" + filename;
            	        String workFilename = destinationDir + "/#work_file#" + filename;
            	        String checkpointFilename = destinationDir + "/#chkpt_file#" + filename;
            	        
            	        // The checkpoint file holds the position safely written to the work file
            	        // and the expected file size; once complete the work file is moved to its final name.
            	        long checkpointFilesize = 0L;
            	        long checkpointPosition = 0L;
            	        URL file;
            	      
            	        File checkpoint = new File(checkpointFilename);
           		        File workfile = new File(workFilename);
            	        // Resuming needs both files; if only one of them exists, the download
            	        // starts at 0 and the mismatch check below deletes the leftovers.
            	        if (checkpoint.exists() && workfile.exists()) {
            	        	// resume from an earlier attempt
               				if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Checkpoint and workfile exist: " + checkpointFilename + " " + workFilename);
            	        	try {
								BufferedReader in = new BufferedReader(new FileReader(checkpointFilename));
								// The checkpoint holds two lines: the byte position, then the
								// expected total size.
								checkpointPosition = Long.parseLong(in.readLine());
		            	        checkpointFilesize = Long.parseLong(in.readLine());
							} catch (Exception badcheckpoint) {
           						if (logger.isLoggable(Level.WARNING)) logger.warning(toString() + ": Checkpoint corrupt: " + badcheckpoint);
            	        	    checkpoint.delete();
            	        	    workfile.delete();
            	        	    checkpointPosition = checkpointFilesize = 0;
            	        	}
            	        }
            	        try {
            	        	file = new URL(base, remotefilename);
               				if (logger.isLoggable(Level.FINEST)) logger.finest("Connecting to: " + file + " ft=" + ft);
            	        } catch (MalformedURLException e) {
	        					ft.setError(e);
								engine.addWarning(e);
 							continue;
            	        }
            	        try {
	            	        HttpURLConnection http = (HttpURLConnection)file.openConnection();
	            	        // With position 0 this asks for the whole file; after a resume at 1000
	            	        // it asks for "bytes=1000-".
	            	        http.setRequestProperty("Range", "bytes=" + (checkpointPosition) + "-");
	            	        http.setConnectTimeout(10000);
	            	        try {
								http.connect();
	            	        } catch (Throwable npe) {
	            	        	// Only a failure caused by a NullPointerException is handled here;
	            	        	// any other connect failure goes on to getResponseCode().
	            	        	if (npe.getCause() instanceof NullPointerException) {
	            	        		// Known Java 1.6 HTTPS issue surfaces as a NullPointerException cause
	            	        		if (!engine.getJava16HttpsAllow()) {
	            	        			// When the engine does not allow this case, the attempt
	            	        			// counts as failed and the file is re-queued.
	            	        			ft.failedAttempt(new TransferException("Java Bug 6514454"));
									  pendingFiles.put(ft);
	            	        			continue;
	            	        		}
	            	        		// When the engine allows it, the file is marked in error and
	            	        		// dropped without being skipped or posted.
	            	        		ft.setError(new TransferException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue"));
	            	        		continue;
	            	        	}
	            	        }

	            	        // Only 2xx replies, including 206 Partial Content, go on; any other
	            	        // status marks the file in error and it is not retried.
	            	        if (http.getResponseCode() < HttpURLConnection.HTTP_OK || http.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
		            	        if (logger.isLoggable(Level.FINE)) logger.fine("HTTP error response (" + http.getResponseCode() + "): " + ft);
		            	    	Exception why = new TransferWarning("Cannot receive file: " + filename + " HTTP error response: " + http.getResponseMessage());
		            	    	ft.setError(why);
		            	    	engine.addWarning(why);
		            	    	continue;
	            	        }
	            	        if (http.getHeaderField("Last-Modified") != null) { // header names are case-insensitive
	            	        	ft.setLastModifiedAt(http.getLastModified());
	            	        } else {
		            	    	// No Last-Modified header: fall back to the server's Date header
		            	    	ft.setLastModifiedAt(http.getDate());
	            	    	}
	            	        // The content length is that of the requested range, so adding the
	            	        // resume position gives the full size; for example 500000 remaining
	            	        // bytes after position 1000000 give 1500000.
	            	        ft.setSize(http.getContentLengthLong() + checkpointPosition);
	            	        // The first reply for a path is announced through fileHeader(); on a
	            	        // retry, a different size or modification time means the file changed
	            	        // on the server, and the file is skipped. A retry brings back the same
	            	        // FileTransfer, so the first reply's size and time are kept in a copy.
	            	        FileTransfer verify = headersProcessed.get(remotefilename);
	            	        if (verify == null) {
		            	        // The copy keyed by the encoded remote path keeps the first
		            	        // reply's size and time for comparison on later attempts.
		            	        headersProcessed.put(remotefilename,new FileTransfer(engine, ft.getSequence(), ft.getFileString(), 0, ft.getSize(), ft.getLastModifiedAt(), false, ft.getPathHandledName(), false));
		            	        engine.fileHeader(ft);
	            	        } else if (ft.getLastModifiedAt() != verify.getLastModifiedAt() ||
	            	               ft.getSize() != verify.getSize()) {
	        					ft.setError(new TransferException("File on server changed during transfer"));
								engine.skipFile(ft);
	            	    		continue;
	            	        }
	            	        File newname = new File(fullfilename);
               				if (logger.isLoggable(Level.FINEST)) logger.finest("Receiving content into " + fullfilename + " ft=" + ft);
	            	        
	            	        // An existing final file with the same size and modification time
	            	        // counts as already received; this matches because a completed
	            	        // download sets its time from the server.
	            	        if (newname.exists()) {
	           	        		if (newname.isDirectory()) {
	           	        			if (logger.isLoggable(Level.FINE)) logger.fine("Skipped (directory): " + ft);
	 	        					ft.skippedFileExists();
	           	        			engine.addWarning(new TransferWarning("Cannot receive file: " + filename + " is a directory"));
	           	    	    		engine.skipFile(ft);
	            	            	continue;
	           	        		} else if (newname.length() == ft.getSize() && newname.lastModified() == ft.getLastModifiedAt()) {
			            	    	// File sizes and modified times match
									if (logger.isLoggable(Level.FINE)) logger.fine("Skipped (file sizes and modified times match): " + ft);
		 	        				ft.skippedFileExists();
			           	    		engine.skipFile(ft);
		            	        	continue;
	           	        		} else {
               						if (logger.isLoggable(Level.FINEST)) logger.finest("File skip size check failed: " + newname.length() + " <> " + ft.getSize() + " date: " + newname.lastModified() + " <> " + ft.getLastModifiedAt());
	           	        		}
	            	        }
	            	        
	            	        // On a fresh download checkpointFilesize is 0, so any non-empty file
	            	        // takes this branch and is fetched again without a Range header; only
	            	        // a checkpoint that agrees with both the server size and the work file
	            	        // length lets the download resume.
	            	        if (checkpointFilesize != ft.getSize() || checkpointPosition != workfile.length()) {
	            	        	// force a restart from scratch
	            	        	if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Checkpoint does not match workfile: cp " + checkpointFilesize + " <> rem " + ft.getSize() + " or cp " + checkpointPosition + " <> loc " + workfile.length());
	            	        	checkpointPosition = 0;
	            	        	checkpoint.delete();
	            	        	workfile.delete();
				            	file = new URL(base, remotefilename);
			            	    http = (HttpURLConnection)file.openConnection();
			            	    http.setConnectTimeout(10000);
			            	    http.connect();
	            	        } else {
	            				// The engine learns where progress resumes only when the
	            				// checkpoint is valid.
	            				engine.filePosition(ft,checkpointPosition);
	            	        }
	            	        
               				if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Seek to " + checkpointPosition + " of " + ft);
	            	        
	            	        // Each read adds at most 16 KiB and the buffer is written out once it
	            	        // holds more than 1 MiB, so before a read index is at most 1048576 and
	            	        // the data always fits in 1048576 + 16384 bytes.
	            	        byte buffer[] = new byte[1024*1024+16*1024];
	            	        InputStream is = http.getInputStream();
	            	        // The work file is appended to only when resuming; at position 0 it is
	            	        // truncated.
	            	        OutputStream workfileStream = new BufferedOutputStream(new FileOutputStream(workFilename,checkpointPosition > 0));
	            	        long totalRead = 0;
	            	        int bytesRead = 0;
		            	    int index = 0;
	            	        while (running && (bytesRead = is.read(buffer,index,16*1024)) > 0) {
		            			engine.fileProgress(ft, bytesRead);
		            			index += bytesRead;
		            			if (index > 1024*1024) {
		            				// Write the buffered data and record the new checkpoint
		            				PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);
			            	        workfileStream.write(buffer,0,index);
			            	        workfileStream.flush();
		            				totalRead += index;
			            	        checkpointWriter.println(totalRead+checkpointPosition);
			            	        checkpointWriter.println(ft.getSize());
			            	        checkpointWriter.close();
			            	        index = 0;
		            			}
		            	        engine.throttle(bytesRead);
	            	        }
	            	        // When running was cleared, the else branch below closes the work file
	            	        // without writing the bytes still in the buffer and ends this worker;
	            	        // the checkpoint keeps the last flushed position.
	            	        if (running) {
	            	        	if (index > 0) {
			            	        workfileStream.write(buffer,0,index);
			            	        workfileStream.flush();
			            	        totalRead += index;
	            	        	}
		            	        workfileStream.close();
	            	        	// A stream that ended early leaves an updated checkpoint, and the
	            	        	// thrown warning lands in the catch below, which re-queues the
	            	        	// file so a later attempt resumes from that position.
	            	        	if (totalRead + checkpointPosition != ft.getSize()) {
			            	        PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);
			            	        checkpointWriter.println(totalRead+checkpointPosition);
			            	        checkpointWriter.println(ft.getSize());
			            	        checkpointWriter.close();
	            	        		throw new TransferWarning("Connection lost");
	            	        	}
	           					if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Completed " + ft);
	           					checkpoint.delete();
	            	        
		            	        newname = new File(fullfilename);
		            	        if (newname.exists()) {
									if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Deleting existing file " + newname.getAbsolutePath());
		            	        	newname.delete();
		            	        }
		            	        // If renameTo fails, the work file is copied to the final name and
		            	        // then deleted.
		            	        if (!workfile.renameTo(newname)){
			    					if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Could not rename " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
		            	        	
		            	        	FileInputStream fis;
		            	        	FileOutputStream fos;
		            	        	try {
			            	        	fis = new FileInputStream(workfile);
			            	        	fos = new FileOutputStream(newname);
		            	        	} catch (IOException ie) {
		            	        	    if (logger.isLoggable(Level.WARNING)) logger.warning(toString() + ": Could not copy " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
		            	        		engine.addWarning(new TransferWarning("Could not rename '" + workfile.getAbsolutePath() + "' to '" + newname.getAbsolutePath() + "': " + ie.getMessage()));
		            	        		// If the copy cannot even be opened, a warning is added
		            	        		// but the file is still reported as transferred, and the
		            	        		// work file stays in place.
		            	        		ft.setTransferred();
			            	            engine.postFile(ft);
			            	            continue;
		            	        	}
		            	        	
		            	        	if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Copying " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());

					    	        byte[] inbuf = new byte[8192];
					    	        int n;
					    	        while((n = fis.read(inbuf))!=-1) {
					    	          fos.write(inbuf, 0, n);
					    	        }
					    	        fis.close();
					    	        fos.close();
					    	        
					    	        if (!workfile.delete()) {
					    	        	if (logger.isLoggable(Level.WARNING)) logger.warning(toString() + ": Could not delete " + workfile.getAbsolutePath());
					    	        	engine.addWarning(new TransferWarning("Could not remove workfile '" + workfile.getAbsolutePath() + "'"));
					    	        }
		            	        }
		            	        if (logger.isLoggable(Level.FINER)) logger.finer(toString() + ": Setting last modified time of " + newname.getAbsolutePath() + " to " + new Date(ft.getLastModifiedAt()) + "(" + ft.getLastModifiedAt() + ")");
		            	        // Setting the server's time lets a later run skip this file
		            	        // through the size and time check above.
		            	        newname.setLastModified(ft.getLastModifiedAt());
			            	    ft.setTransferred();
		            	        engine.postFile(ft);
		            	        continue;
	            	        } else {
		            	        workfileStream.close();
		            	        return;
	            	        }
            	        } catch(Exception e) {
            	        	// If failedAttempt throws, the file is not put back on the queue and
            	        	// only that second exception is reported.
            	        	try {
            	        		ft.failedAttempt(e);
             	        		engine.addWarning(e);
        						pendingFiles.add(ft);
            	        	} catch (Exception failed) {
            	        		engine.addWarning(failed);
            	        	}
            	        	continue;
            	        }
					}
    	        }
   	    	};
   	    	dataStreams[i].start();
   	    }
	
    	// wait for all threads to exit
   	    for (int i=0;i<dataStreams.length;i++) {
        	// transfer() returns only after every worker has ended, whether the queue drained or
        	// shutdown() cleared running.
        	if (dataStreams[i].isAlive()) {
        		try {
					dataStreams[i].join();
        		} catch (InterruptedException ignore) {}
       		}
   	    }
   	    engine.markTransferFinishedTime();
	}
}
