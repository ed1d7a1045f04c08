package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionRefusedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.interactivetransfer.engine.udp.exceptions.WouldBlockException;
import com.talveno.interactivetransfer.engine.udp.packets.ConnectionPacket;
import com.talveno.interactivetransfer.engine.udp.packets.DatagramBuffer;
import com.talveno.interactivetransfer.engine.udp.packets.PacketType;
import com.talveno.interactivetransfer.engine.udp.packets.TransportAck;
import com.talveno.interactivetransfer.engine.udp.packets.TransportAck2;
import com.talveno.interactivetransfer.engine.udp.packets.TransportConnect;
import com.talveno.interactivetransfer.engine.udp.packets.TransportNak;
import com.talveno.interactivetransfer.engine.udp.packets.TransportType;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpSession {

	/**
	 *  Indicates the preferred versions of the transport protocol.
	 */
	static final int PRF_PRTCL_VERSION = 5;

	/**
	 * Indicates the lowest version of the transport protocol that we will accept
	 */
	static final int MIN_PRTCL_VERSION = 3;

	/**
	 * Indicates the highest version of the transport protocol that we will accept
	 */
	static final int MAX_PRTCL_VERSION = 5;

	/**
	 * The maximum size of a socket buffer that we are going to request
	 */
	static final int UDP_MAX_BUFF_SIZE = 16 * 1024 * 1024;

	/**
	 * The minimum size of a socket buffer that we are going to accept
	 */
	static final int UDP_MIN_BUFF_SIZE = 32 * 1024;

	/**
	 * The highest number of connections that we will support
	 */
	static final int MAX_UDP_CONNECTIONS = 32;

	/**
	 * The maximum setting for agressiveness is 2
	 */
	static final int MAX_AGGRESSIVENESS = 2;

	/**
	 * The default setting for agressiveness is 1
	 */
	static final int DEF_AGGRESSIVENESS = 1;


	/**
	 * The highest bandwidth ceiling, in packets per second
	 */
	static final int MAX_BANDWIDTH = 100000;

	/**
	 * There is no default low bandwidth ceiling
	 */
	static final int DEF_MAX_BANDWIDTH = 0;

	/**
	 * The high bandwidth floor
	 */
	static final int MIN_BANDWIDTH = 1;

	/**
	 * There is no default high bandwidth floor
	 */
	static final int DEF_MIN_BANDWIDTH = 0;

	/**
	 * The fastest interpacket send rate that we will support, in microseconds
	 */
	static final int MIN_SEND_INTERVAL = 1;

	/**
	 * The slowest interpacket send rate that we will support, in microseconds
	 */
	static final int MAX_SEND_INTERVAL = 200000;

	/**
	 * The interpacket send rate we will use when we start the session, in microseconds
	 */
	static final int INITIAL_SEND_INTERVAL = 120;

	/**
	 * The finest resolution that we will support for timing round trips, in microseconds
	 */
	static final int MIN_RTT_PRECISION = 10000;

	/**
	 * The assumed round trip time for the purpose of setting time-out values, in microseconds
	 */
	static final int MIN_ROUND_TRIP_TIME = 20000;

	/**
	 * The interval to use for idle timers, in microseconds
	 */
	static final long BASIC_INTERVAL = MIN_RTT_PRECISION;

	/**
	 * The interval to use for connection arbitration, in microseconds
	 */
	static final long CONNECT_INTERVAL = BASIC_INTERVAL * 300L;

	/**
	 * The timeout value we will use for the connection establishment process, in microseconds
	 */
	static final long CONNECT_TIMEOUT = CONNECT_INTERVAL * 6L;

	/**
	 * The modulus at which we will start reusing sequence numbers
	 */
	static final int SEQ_NUM_MAXIMUM = 1 << 30;

	/**
	 * The largest acceptable range of sequence numbers that exist at any given time
	 */
	static final int SEQ_NUM_THRESHOLD = SEQ_NUM_MAXIMUM / 2;

	/**
	 * The modulus at which we will start reusing acknowledgement sequence numbers
	 */
	static final int ACK_SEQ_NUM_MAX = 1 << 16;

	/**
	 * The largest acceptable range of sequence numbers that exist at any given time
	 */
	static final int ACK_SEQ_NUM_THRESHOLD = ACK_SEQ_NUM_MAX / 2;

	/**
	 * The maximum number of packets that we will allow in the send flow control window
	 */
	protected int MAX_FLOW_WIN_SIZE = 100000;

	/**
	 * The starting size of the receive flow control window
	 */
	static final int INITIAL_RECV_WIN_SIZE = 128;

	/**
	 * The payload size that we will use initially
	 */
	static final int INITIAL_PAYLOAD = 1024;

	/**
	 * The largest payload size that we will support
	 */
	static final int MAX_PAYLOAD = 1430;

	/**
	 * The default report interval, in microseconds
	 */
	static final int DEFAULT_REPORT_INTERVAL = 1000000;

	/**
	 * The maximum times a packet can be sent before receiving an ack and still need to be checked
	 */
	public static final int MAX_SEND_COUNT = 500;

	/**
	 * This is the number of packets we will send in the quick start burst
	 */
	static final int QUICKSTART_BURST = 16;

	/**
	 * This is the minimum size to which we will reduce the quick start burst
	 */
	static final int MIN_QUICKSTART_BURST = 2;

	/**
	 * This is the send interval required for quick start retries
	 */
	static final int FAILED_QUCIKSTART_INTERVAL = 100000;

	/**
	 * This is the minimum number of packet sents required for a meaningful rate capture interval
	 */
	static final int MIN_PKTS_PER_SR_CAPTURE = 4;

	/**
	 * This is the lowest value of the send rate capture interval, in microseconds
	 */
	static final int MIN_SR_CAPTURE_INTERVAL = 10 * MIN_RTT_PRECISION;

	/**
	 * This the longest allowed send rate capture interval, in microseconds
	 */
	static final int MAX_SR_CAPTURE_INTERVAL = 800000;

	/**
	 * The size of the send rate history array
	 */
	static final int SEND_RATE_INFO_ARRAY_SIZE = 1000;

	/**
	 * This is the small prime number that used to specify whether an interval will be
	 * a normal capture interval or a probe.  Setting it to 5 will cause only one
	 * interval out of 5 to be a probe, 4 out of 5 will be regular capture intervals.
	 */
	static final int PROBE_INTERVAL = 5;

	/**
	 * The number of entries in the round trip information array
	 */
	static final int RTT_INFO_ARRAY_SIZE = 1024;

	/**
	 * This is the default time to delay a nack to wait for out-of-order packets
	 */
	static final int DEFAULT_NAK_DELAY = MIN_RTT_PRECISION;

	/**
	 * The idle ack interval, in microseconds.
	 */
	static final long IDLE_ACK_TIMER = 300 * MIN_RTT_PRECISION;

	/**
	 * The response type we are sending in a connect packet
	 */
	static final int CNCT_RESPONSE = 1;

	/**
	 * The maximum payload size we put into a connect packet
	 */
	static final int CNCT_MAX_PAYLOAD = 2;

	/**
	 * Indicates that the initial rate capture has started
	 */
	static final byte CPKT_INITIAL_MEASURMENT_START = 0x01;

	/**
	 * Indicates that the last packet of the initial rate capture has been sent
	 */
	static final byte CPKT_INITIAL_MEASURMENT_STOP = 0x02;

	/// Getters /////

	/**
	 * The number of streams sharing the send and receive queue limits: the engine's, or every slot
	 * of the table when the session has no engine (TestUdp, UdpFactory).
	 */
	int streamCount() {
		return engine != null ? engine.getNumberOfStreams() : connectionTable.length;
	}

	public int getCurrentPayloadSize() {
		return payloadSize;
	}

	public int getMaxSendQueue() {
		return 2048;
	}

	public int getMaxRecvQueue() {
		return 2048;
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	//                S E S S I O N      I N F O R M A T I O N ' '
	//

	// TODO Why are these static?
	static double[] rateIncrementFactor = {1.03, 1.04, 1.05};
	static int[] probeDelay = {8, 4, 2};

	/**
	 * The rate decrement factor by which the initial send rate will be reduced to allow
	 * for bursty conditions and out of model situations.
	 */
	static double[] rateDecrementFactor = {0.91, 0.93, 0.94};

	/**
	 * The tolerance of the new rate algorithm to a reduction in the receive speed
	 */
	static double[] oldReceiveRateDegradationTolerance = {0.80, 0.75, 0.70};
	static double[] newReceiveRateDegradationTolerance = {0.90, 0.85, 0.80};
	static double[] packetLossTolerence = {0.010, 0.020, 0.030};
	static double[] nominalFractionTolerance = {0.00, 0.00, 0.00};

	/**
	 * This identifes the events that can cause a recompute of the flow control receive window
	 */
	enum RECV_WIN_CALC_TYPE {

		/**
		 * The connect processing completed
		 */
		RWC_CONNECT,

		/**
		 * The initial round trip processing is starting
		 */
		RWC_INITIAL_START,

		/**
		 * The initial round trip processing is in the intermediate stages
		 */
		RWC_INITIAL_INTERMEDIATE,

		/**
		 * The initial round trip processing just finished
		 */
		RWC_INITIAL_END,

		/**
		 * Normal processing,
		 */
		RWC_NORMAL,

		/**
		 * There has been no traffic for a while
		 */
		RWC_IDLE,
	};

	enum State {
		IDLE,
		ACCEPTING,
		ACCEPT_CMPLT_WAIT,
		CONNECTING,
		CONNECT_CMPLT_WAIT,
		CONNECTED,
		CLOSE_PENDING,
		CLOSING,
		CLOSE_WAIT,
		TERMINATING
	};

	private class UdpThread extends Thread {
		private Selector readSelector;
		private SelectionKey selectionKey;
		private boolean terminating;
		private boolean wakeup;

		public UdpThread() throws IOException {
			terminating = false;
			wakeup = false;

			try {
				readSelector = Selector.open();
			} catch ( IOException e ) {
				sessionLog.severe("Unable to create selector: "+e.getMessage());
				throw e;
			}
		}

		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");

		/**
		 * Waits until it is time to receive a new UDP event
		 */
		@SuppressWarnings("boxing")
		void udp_event_wait() {
			long currTime, waitTime, ackSendWait, pldSendWait;
			long  resumeTime;

			currTime = System.nanoTime() / 1000;

			pldSendWait = nextSendTime - currTime;
			ackSendWait = nextAckTime - currTime;
			if ( ackSendWait < pldSendWait )
				waitTime = ackSendWait;
			else
				waitTime = pldSendWait;

			unlock();

			if ( waitTime > (windows ? 5000 : 1000)) {
				if ( sessionLog.isLoggable(Level.FINEST))
					sessionLog.finest(
							"The UDP thread pauses for up to "
									+ waitTime
									+ " microseconds, "
									+ "the next send time is "
									+ pldSendWait
									+ " us hence, "
									+ "next ack time "
									+ ackSendWait
									+ " us hence.");

				int n;
				try {
					long waitMS = TimeUnit.MILLISECONDS.convert(waitTime, TimeUnit.MICROSECONDS);
					n = readSelector.select(waitMS);
				} catch ( IOException e ) {
					sessionLog.severe("Error from select:  "+e.getMessage());
					abort(e);
					if (engine!=null) {
						engine.addError(e);
					}
					return;
				}

				// See what event triggered us and allow it to happen
				resumeTime = System.nanoTime() / 1000;
				String msg = "timed out";

				if (n>0) {
					msg = "data on UDP socket";
				}
				if ( protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest(
							"The UDP thread resumes after "
									+ (resumeTime - currTime)
									+ " us "
									+ "("
									+ msg
									+ "), total of "
									+ cpktsSent
									+ " packets sent");
			} else {
				if ( sessionLog.isLoggable(Level.FINEST))
					sessionLog.finest(
							"The UDP thread pauses for up to "
									+ waitTime
									+ " microseconds, "
									+ "the next send time is "
									+ pldSendWait
									+ " us hence, "
									+ "next ack time "
									+ ackSendWait
									+ " us hence.");

				// Yield the CPU
				Thread.yield();

				// See what event triggered us and allow it to happen
				resumeTime = System.nanoTime() / 1000;

				if ( protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest(
							"The UDP thread resumes after "
									+ (resumeTime - currTime)
									+ " us (no need to wait), "
									+ "total of "
									+ cpktsSent
									+ " packets sent");
			}

			lock();
		}

		/**
		 * The UdpThread main method
		 */
		public void run() {
			int n, nread, recv_count;
			boolean emptyReported = false;
			boolean drained;
			DatagramBuffer dgb = null;

			long currTime = System.nanoTime() / 1000;

			// Increase the size of the socket buffer

			try {
				int bufferSize = socket.getReceiveBufferSize();
				while ( bufferSize < UDP_MAX_BUFF_SIZE ) {
					bufferSize *= 2;
					socket.setReceiveBufferSize(bufferSize);
					if ( bufferSize != socket.getReceiveBufferSize())
						break;
				}

				bufferSize = socket.getSendBufferSize();
				while ( bufferSize < UDP_MAX_BUFF_SIZE ) {
					bufferSize *= 2;
					socket.setSendBufferSize(bufferSize);
					if ( bufferSize != socket.getSendBufferSize())
						break;
				}

				if ( protocolLog.isLoggable(Level.FINER))
					protocolLog.finer(
							"Using send buffer size of "
									+ socket.getSendBufferSize()
									+ " and receive buffer size of "
									+ socket.getReceiveBufferSize());
			} catch ( SocketException ex ) {
				sessionLog.warning("Unable to set socket buffer sizes:  "+ex.getMessage());
			}

			// Register the socket with the selector

			try {
				selectionKey = channel.register(readSelector, SelectionKey.OP_READ);
			} catch ( IOException e ) {
				sessionLog.severe("Unable to register selector with UDP channel:  "+e.getMessage());
				abort(e);
				if (engine!=null) {
					engine.addError(e);
				}
				return;
			}

			sessionLog.fine("Starting UDP thread.");
			Thread.currentThread().setName("UDP Processing");

			// Let the main thread know we are running

			udpThread = this;

			lock();

			// We continue to process socket reads until someone is ready to send

			try {
				while ( !terminating ) {

					// We stay in here reading the socket as long as there is data there

					drained = false;
					recv_count = 0;
					while ( !terminating && !drained ) {

						// Allocate a buffer if we need one

						if ( dgb == null ) {
							dgb = buffers.take();
							if ( dgb == null ) {
								sessionLog.severe("Disabling the UDP socket receive events:  No available datagram buffers.");
								abort(new IOException("No available datagram buffers"));
								break;
							}
						}
						dgb.owner = "UdpThread";

						// Start a read from the UDP socket

						try {
							nread = dgb.read(channel);
						} catch ( IOException e ) {
							if (!terminating && (engine == null || !engine.isCancelled()
									&& !engine.isCompleted())
									&& state != UdpSession.State.CLOSE_PENDING
									&& state != UdpSession.State.CLOSE_WAIT
									&& state != UdpSession.State.CLOSING
									&& state != UdpSession.State.TERMINATING) {
								sessionLog.severe("Error from read: "+e);
								abort(e);
								if (engine != null)
									engine.addError(e);
								terminating = true;
							}
							break;
						}

						if ( nread > 0) {
							emptyReported = false;
							++recv_count;
							dgb = process_received_datagram(dgb);
						} else {

							// If we run out of UDP packets, report it once

							if (dgb.length() == 0 && !emptyReported ) {
								if ( protocolLog.isLoggable(Level.FINEST))
									protocolLog.finest( "The udp socket is empty after receipt of "
											+ recv_count
											+ " packets, "
											+ "total packets received "
											+ cpktsReceived );
								emptyReported = true;
							}
							drained = true;
						}

						// Check for an ready acks or sends

						if ((System.nanoTime() / 1000) >= nextAckTime && state != UdpSession.State.CONNECT_CMPLT_WAIT) {
							send_transport_ack();
						}

						currTime = (System.nanoTime() / 1000);
						if (currTime < nextSendTime) {
							continue;
						}

						// We need to catch up on sending stuff stop now to let them run

						if ( protocolLog.isLoggable(Level.FINEST))
							protocolLog.finest( "Receive loop exit after receipt of "
									+ recv_count
									+ " packets, "
									+ "total packets received "
									+ cpktsReceived );
						break;
					}

					// See if it is time to send any packets

					if ( terminating )
						continue;

					if ( currTime - nextSendTime >= 0 ) {
						n = udp_send_check();

						if ( protocolLog.isLoggable(Level.FINEST))
							protocolLog.finest(
									"Send loop exit after sending "
											+ n
											+ " packets, "
											+ "total packets sent "
											+ cpktsSent );
					}

					// Wait for pldSend event [and the nwrite to stop blocking] or the ACK event

					udp_event_wait();
				}
			} catch ( IOException e ) {
				if (engine!=null) {
					engine.addError(e);
				}
				abort(e);
				return;
			} catch ( Throwable t ) {
				if (!terminating && (engine == null || !engine.isCancelled() && !engine.isCompleted())
						&& state != UdpSession.State.CLOSE_PENDING
						&& state != UdpSession.State.CLOSE_WAIT
						&& state != UdpSession.State.CLOSING
						&& state != UdpSession.State.TERMINATING) {
					if (engine!=null) {
						engine.addError(t);
					}
					t.printStackTrace();
					abort(new IOException(t.getMessage()));
					return;
				}
			}
			finally {
				selectionKey.cancel();
				try { readSelector.close(); } catch ( IOException e ) {}

				// Let the user threads know we are dying
				unlock();
				synchronized (udpSelectWaitList) {
					for ( select_wait_blk p : udpSelectWaitList ) {
						p.posted = true;
						p.event.signal();
					}
					udpSelectWaitList.clear();
				}

				sessionLog.fine("The UDP transport thread has terminated.");
			}
		}

		/**
		 * Requests that the socket processing finsh
		 */
		public void terminate() {
			terminating = true;
			readSelector.wakeup();
		}

		/**
		 * Requests that the UDP thread wake up
		 */
		public void wakeup() {
			wakeup = true;
			readSelector.wakeup();
		}
	}

	/**
	 * A set of connection bits.
	 */
	class cnct_set {

		static final int _NCNCTBITS = 32;

		// Returns ceil(i / s)
		int _intcnt(int i, int s) {
			return (i + s - 1) / s;
		}

		int cncts_bits[] = new int[_intcnt(MAX_UDP_CONNECTIONS, _NCNCTBITS)];

		// Routines for setting, clearing and testing connection bits.
		void SET(int i) {
			cncts_bits[i / _NCNCTBITS] |= 1 << (i % _NCNCTBITS);
		}

		void CLR(int i) {
			cncts_bits[i / _NCNCTBITS] &= ~(1 << (i % _NCNCTBITS));
		}

		boolean ISSET(int i) {
			return (cncts_bits[i / _NCNCTBITS] & (1 << (i % _NCNCTBITS))) != 0;
		}

		void ZERO() {
			Arrays.fill(cncts_bits, 0);
		}
	}

	/**
	 */
	class select_wait_blk {
		Thread thread;
		Condition  event;
		cnct_set rdMask;
		cnct_set wrMask;
		cnct_set shMask;
		boolean posted;

		public select_wait_blk() {
			thread = Thread.currentThread();
			event = lock.newCondition();
			rdMask = new cnct_set();
			wrMask = new cnct_set();
			shMask = new cnct_set();
			posted = false;
		}
	};

	/**
	 *
	 */
	private class loss_report {
		loss_report lrpt_next;
		int  lrpt_idx;
		int  lrpt_offset;
		long lrpt_time;
		int  lrpt_count;
		int lrpt_entries[] = new int[357];
	};

	/**
	 * Describes a range of lost packets that we have sent a nak for
	 */
	private class nak_descriptor {
		nak_descriptor nakd_next;
		long nakd_sendTime;       // The time we last sent out this report
		int nakd_firstSequence; // The first sequence number we identified as being lost
		int nakd_lastSequence;  // The last sequence number we identified as being lost
	};

	private static int SRI_ENTRY_VALID = 0x0001;
	private static int SRI_INITIAL_ENTRY = 0x0002;
	private static int SRI_INITIAL_INTERRUPTED = 0x0004;
	private static int SRI_RATE_PROBE = 0x0008;
	private static int SRI_SENDS_COMPLETE = 0x0010;

	/**
	 * The general session lock that is held anytime that any thread is doing any activity
	 */
	Lock lock;

	/**
	 * The general session event condition that user threads are waiting on
	 */
	Condition event;

	/**
	 * The error to return to the user on the next operation that requests it.
	 */
	IOException lastError;

	/**
	 * The remote address of the socket.
	 */
	InetSocketAddress remoteAddress;

	/**
	 * The relay address of the session.
	 */
	InetSocketAddress relayAddress;

	/**
	 * The descriptor of the UDP associated with this session
	 */
	DatagramSocket socket;

	/**
	 * The UDP channel associated with this session
	 */
	DatagramChannel channel;

	/**
	 * The single DatagramBuffer that we use for sending ACK packets
	 */
	private DatagramBuffer ackPkt;

	/**
	 * The single DatagramBuffer that we use for sending ACK2 packets
	 */
	private DatagramBuffer ack2Pkt;

	/**
	 * The single DatagramBuffer that we use for sending NAK packets
	 */
	private DatagramBuffer nakPkt;

	/**
	 * The single DatagramBuffer that we use for sending CNCT packets
	 */
	private DatagramBuffer cnctPkt;

	/**
	 * The single DatagramBuffer that we use for sending KEEPALIVE packets
	 */
	private DatagramBuffer kpalvPkt;

	/**
	 * The single DatagramBuffer that we use for sending SHUTDOWN packets
	 */
	private DatagramBuffer shtdnPkt;

	/**
	 * The single DatagramBuffer that we use for sending RESET packets
	 */
	private DatagramBuffer rstPkt;

	/**
	 * Indicates that we have had a buffer allocation failure.
	 */
	private boolean memoryCapReached;

	/**
	 * Indicates that we have made a connection to the remote side through a WAN Accelerator server.
	 */
	boolean relayedConnection;

	/**
	 * Indicates the the send thread has been signaled.
	 */
	boolean sendEnableSignalled;

	/**
	 * The state of the session
	 */
	State state;

	/**
	 * True if the session is terminating, false otherwise.
	 */
	boolean udpTerminating;

	/**
	 * The table of UdpConnections which are associated with this UDP session
	 */
	UdpConnection[] connectionTable;

	/**
	 * The priority order in which we search the connection table to find the next send
	 */
	int cnctScanStartIdx;

	/**
	 * The UDP thread that is listening for events on the socket
	 */
	UdpThread udpThread;

	/**
	 * The logger for this session
	 */
	Logger sessionLog;

	/**
	 * The protocol logger for this session
	 */
	Logger protocolLog;

	/**
	 * The connection logger for this session
	 */
	Logger connectionLog;

	/**
	 * A number between 0 and 2 that indicates whether we should back off when the receive speed degrades.
	 */
	int udpAggressiveness;

	/**
	 * The maxmimum send bandwidth to use, in bytes per second
	 */
	long udpMaxBandwidth;

	/**
	 * The minimum acceptable send bandwidth, in bytes per second
	 */
	long udpMinBandwidth;

	/**
	 * The negotiated version of the protocol
	 */
	int protocolVersion;

	/**
	 * The negotiated size of the packet payload
	 */
	int payloadSize;

	/**
	 * The bandwidth that this connection will use
	 */
	int recvBandwidth;

	/**
	 * The sequence number that identifies the next Acknowlegment packet that we send
	 */
	int curr_ack_seq;

	/**
	 * The sequence number that identifies the next connection packet that we send
	 */
	int curr_cnct_seq;

	/**
	 * The sequence number that identifies the last acknowlegment received from the other side
	 */
	int last_ack_seq;

	/**
	 * The statistic of the number of CPKTs received
	 */
	long cpktsReceived;

	/**
	 * The statistic of the number of CPKTs sent
	 */
	long cpktsSent;

	/**
	 * The statistic of the number of CPKT bytes sent
	 */
	long cpktBytesSent;

	/**
	 * The statistic of the number of CPKTs resent
	 */
	long cpktsResent;

	/**
	 * The statistic of the number of CPKT bytes resent
	 */
	long cpktBytesResent;

	/**
	 * The statistic of the number of CPKTs lost
	 */
	long cpktsLost;

	/**
	 * The statistic of the number of duplicate CPKTs rejected
	 */
	long cpktsRejectedDuplicate;

	/**
	 * The statistic of the number of left-of-window CPKTs rejected
	 */
	long cpktsRejectedLeft;

	/**
	 * The statistic of the number of right-of-window-window CPKTs rejected
	 */
	long cpktsRejectedRight;

	/**
	 * The statistic of the number of transport packets received
	 */
	int transportPktsReceived;

	/**
	 * The statistic of the number of transport packets sent
	 */
	int transportPktsSent;

	/**
	 * The statistic of the ack packets received
	 */
	int ackPktsReceived;

	/**
	 * The statistic of the ack packets sent
	 */
	int ackPktsSent;

	/**
	 * The statistic of the ack2 packets received
	 */
	int ack2PktsReceived;

	/**
	 * The statistic of the ack2 packets sent
	 */
	int ack2PktsSent;

	/**
	 * The statistic of the ack connect packets received
	 */
	int cnctPktsReceived;

	/**
	 * The statistic of the ack connect packets sent
	 */
	int cnctPktsSent;

	/**
	 * The statistic of the ack nack packets received
	 */
	int nakPktsReceived;

	/**
	 * The statistic of the ack nack packets sent
	 */
	int nakPktsSent;

	/**
	 * The statistic of the ack keepalive packets received
	 */
	int kpalvPktsReceived;

	/**
	 * The statistic of the ack keepalive packets sent
	 */
	int kpalvPktsSent;

	/**
	 * The statistic of the ack shutdown packets received
	 */
	int shtdnPktsReceived;

	/**
	 * The statistic of the ack shutdown packets sent
	 */
	int shtdnPktsSent;

	/**
	 * The statistic of the ack reset packets received
	 */
	int rstPktsReceived;

	/**
	 * The statistic of the ack reset packets sent
	 */
	int rstPktsSent;

	/**
	 * List of threads waiting for a select event
	 */
	LinkedList<select_wait_blk> udpSelectWaitList;

	//////////////////////////////////////////////////////////////////////////////
	//
	//              R E C E I V E   F L O W   C O N T R O L  ' '
	//

	/**
	 * The size of the flow control window for this connection, in packets
	 */
	int recvWindowSize;

	/**
	 * The high water mark of the recieve flow control window size
	 */
	int recvWindowHighWaterMark;

	/**
	 * The count of the packets that are left of the receive flow control window
	 */
	int recvMissingCount;

	/**
	 * Indicates that the send flow control window was filled
	 */
	boolean sendStalled;

	/**
	 * Indicates that the recv flow control window hasn't received anything
	 */
	boolean recvStalled;

	/**
	 * The array that we use to hold the window
	 */
	DatagramBuffer[] recvWindow;

	/**
	 * The size of the receive window array
	 */
	int recvWindowArraySize;

	/**
	 * The index at which the left edge of the receive flow control window begins
	 */
	int recvWindowLeftIndex;

	/**
	 * The sequence number that identifies the left edge of the receive flow control window
	 */
	int recvWindowLeftSeq;

	/**
	 * The initial sequence number that the other side is going to use in this connection
	 */
	int recvInitialSeq;

	/**
	 * The sequence of the data packet that we have most recently received, in order
	 */
	int recvCurrentSeq;

	/**
	 * The data sequence from the last ack we sent
	 */
	int lastAckSentSeq;

	/**
	 * The data sequence from the last ack that we received
	 */
	int lastAckRecvdSeq;

	/**
	 * The number of times we have received the latest lastAckRecvdSeq
	 */
	int lastAckRecvdSeqCount;

	/**
	 * The data sequence from that the receiver turned around and acknowledged
	 */
	int lastAckAcknowlegedSeq;

	/**
	 * The data sequence that we expect the other side to start sending
	 */
	int nextSenderSeq;

	/**
	 * We virutally block sending whenever the queue is emptied.
	 */
	boolean sendQueueWasEmptied;

	//////////////////////////////////////////////////////////////////////////////
	//
	//                  S E N D   F L O W   C O N T R O L  ' '
	//

	/**
	 * Indicates that we are in the first window of the quickstart burst;
	 */
	boolean quickstartRecvRateMeasurement;

	/**
	 * Indicates the end of the initial send burst window
	 */
	int quickstartEndWindowIdx;

	/**
	 * The number of packets in the initial trickle burst.
	 */
	int quickstartBurstSize;

	/**
	 * The size of the flow control window for this connection, in packets
	 */
	int udpNegotiatedFlowWindowSize;

	/**
	 * The current size of the flow control window that we are using
	 */
	int sendWindowSize;

	/**
	 * The high water mark of the send flow control window size
	 */
	int sendWindowHighWaterMark;

	/**
	 * The number of times this session had a full send window
	 */
	int sendWindowFilledCount;

	/**
	 * The time at which the send flow window filled up
	 */
	long sendStalledStartTime;

	/**
	 * The total time that the send window has been stalled.
	 */
	long sendWindowStalledTime;

	/**
	 * The number of packets that have been sent but not yet ackknowledged
	 */
	int unackedPktCount;

	/**
	 * The statistic of the number of CPKTs acknowledged
	 */
	int cpktsAcked;

	/**
	 * The statistic of the number of CPKTs acknowledged
	 */
	int cpktsAckedStats;

	/**
	 * The statistic of the number of CPKT bytes acknowledged
	 */
	int cpktBytesAcked;

	/**
	 * The statistic of the number of CPKT bytes acknowledged
	 */
	int cpktBytesAckedStats;

	// TODO This name needs to be better
	/**
	 * The array of packets that have been sent but not yet ackknowledged
	 */
	DatagramBuffer[] sendWindow;

	/**
	 * The size of the send window array
	 */
	int sendWindowArraySize;

	/**
	 * The index in the send cpkt array of the oldest unacknowledged packet
	 */
	int sendWindowLeftIndex;

	/**
	 * The data sequence of the oldest unacknowledged packet
	 */
	int sendWindowLeftSeq;

	/**
	 * The initial sequence number that we are going to use in this connection
	 */
	int sendInitialSeq;

	/**
	 * The data sequence of the next packet to use on the data stream
	 */
	int sendCurrentSeq;

	/**
	 * The number of CPKTs queued for sending on the UDP socket
	 */
	int udpSendQueueLen;

	/**
	 * We might discover that a resend is blocked
	 */
	DatagramBuffer blockedResendPacket;

	/**
	 * The time to delay a nack to wait for out-of-order packets
	 */
	long nakDelay;

	/**
	 * The actual number of packets received in the interval between two full acks
	 */
	int pktsInLastAckInterval;

	/**
	 * The data sequence from that the receiver last acknowleged
	 */
	int lastAckRecvSeq;

	/**
	 * The expanded loss report packet sequences that have been lost
	 */
	loss_report lossReportList;
	loss_report lossReportListEnd;
	loss_report freeLossReports;

	// TODO the name of these match the 'C' naming convention

	/**
	 * The expanded loss report packet sequences that have been lost
	 */
	nak_descriptor nakDescriptorList;
	nak_descriptor nakDescriptorListEnd;
	nak_descriptor freeNakDescriptors;

	/**
	 * The time at which the next ack is due.
	 */
	long nextAckTime;

	/**
	 * The time beyond which we have to send something else
	 */
	long nextAckExpTime;

	/**
	 * The time of the next packet transmission
	 */
	long nextSendTime;

	/**
	 * Indicates that sending has been paused to allow the initial trickle to complete
	 */
	boolean sendsPaused;

	/**
	 * The send interval corresponding to minBandwidth
	 */
	long maxSendInterval;

	/**
	 * The send interval corresponding to maxBandwidth
	 */
	long minSendInterval;

	/**
	 * The fastest send rate interval at which the session has sucessfully tested
	 */
	long bestSustainedInterval;

	/**
	 * The fastest send rate probe interval rate at which the session has tested
	 */
	long minProbedInterval;

	/**
	 * The time at which the next status report is due.
	 */
	long nextReportTime;

	/**
	 * The interval between status reports (microseconds)
	 */
	long reportInterval;

	/**
	 * The increment to be used when computing the next ack time
	 */
	long ackInterval;

	/**
	 * The next packet transmission is delayed by this amount of time (microseconds)
	 */
	long sendInterval;

	/**
	 * Used to delay the sending of a TransportShutdown
	 */
	int shutdownAttemptCount;

	//////////////////////////////////////////////////////////////////////////////
	//
	//                     T I M I N G   S T U F F  ' '
	//

	/**
	 * The absolute absolute minimum round trip time yet seen on this connection
	 */
	int baseRoundTripTime;

	/**
	 * The running average round trip time
	 */
	int averageRoundTripTime;

	/**
	 * This is the count of the samples in the current shortRoundTripTimeAccumulator
	 */
	int shortRoundTripTimeCounter;

	/**
	 * This is the short running total of the round trip times on this connection
	 */
	int shortRoundTripTimeAccumulator;

	/**
	 * This is the count of the number of samples in the longRoundTripTimeAccumulator
	 */
	int longRoundTripTimeCounter;

	/**
	 * This is the long running average of the shortRoundTripTimeAccumulator
	 */
	int longRoundTripTimeAccumulator;

	/**
	 * The commulative total of the sent packets count until the timer was last reset
	 */
	long packetsSentBaseline;

	/**
	 * The countof the packets sent in the last interval used to compute the the rates
	 */
	int packetsSentCounter;

	/**
	 * The running average of the number of packets/second that we have sent
	 */
	long packetsSentAverage;

	/**
	 * The commulative total of the received packets count until the timer was last reset
	 */
	long packetsReceivedBaseline;

	/**
	 * The countof the packets received in the last interval used to compute the the rates
	 */
	int packetsReceivedCounter;

	/**
	 * The running average of the number of packets/second that we have received
	 */
	long packetsReceivedAverage;

	/**
	 * The most recent receive rate reported by the remote side, in packets/sec
	 * When we get a new value, we just overwrite what we had here previously.
	 */
	int remoteReceiveRate;

	// TODO These do not have proper Java names
	long packetsAckedBaseline;
	long packetsLostBaseline;
	long recvRateBaseTime;
	long recvRateBaseCpktCount;
	long recvRateAccumulator;
	int recvRateAccumCount;
	long lastCpktRecvTime;
	/**
	 * The current packet receive rate for data packets at the receiving end of the connection,
	 * in packets per second. This is measured at the receiver and transmitted to us every ACK.
	 */
	int recvRate;

	/**
	 * Used to contain information about the send rates that we have used recently.
	 */
	send_rate_info[] sri_array;

	/**
	 * The index of the current slot in sri_array
	 */
	int sri_array_idx;

	/**
	 * The number of slots in sri_array
	 */
	int sri_array_size;

	/**
	 * The index of the last element of sri_array that we have examined on an ack.
	 */
	int sri_last_acked_idx;

	/**
	 * This internal variable is set anytime we hit a low send rate
	 * and are going to reduce the rate.  This cause us to temporarily
	 * suppress probes so that we will have at least one probe capture
	 * completed at the new rate before we allow probes to happen.
	 */
	int probeSupressCount;

	/**
	 * The interval between send rate captures, in microseconds
	 */
	int sendRateCaptureInterval;

	/**
	 * Indicates that we are waiting to get the results of a previous
	 * probe attempt before allowing the next probe to be attempted
	 */
	boolean probesPaused;

	private class send_rate_info {
		long sri_start_time; // sD

		long sri_capture_time;

		long sri_send_interval;   // sId

		int sri_flags;

		int sri_first_sequence;  // M

		int sri_last_sequence;   // N

		int sri_pkts_resent_count;      // X

		int sri_pkts_send_count;      // Y

		int sri_pkts_lost_count;

		int sri_pkts_remaining;

		int sri_stalled_count;   // E - # times thread blocked due to sndQ limit or flow control

		int sri_recv_bandwidth_counter;

		int sri_recv_bandwidth_accumulator;

		int sri_recv_acked_pkt_accumulater;

		/**
		 * This now to be invoked on a sri_array element each time the index
		 * wraps around.
		 */
		public void reset() {
			sri_start_time = 0;
			sri_capture_time = 0;
			sri_send_interval = 0;
			sri_flags = 0;
			sri_first_sequence = 0;
			sri_last_sequence = 0;
			sri_pkts_resent_count = 0;
			sri_pkts_send_count = 0;
			sri_pkts_lost_count = 0;
			sri_pkts_remaining = 0;
			sri_stalled_count = 0;
			sri_recv_bandwidth_counter = 0;
			sri_recv_bandwidth_accumulator = 0;
			sri_recv_acked_pkt_accumulater = 0;
		}
	};

	private enum SEND_RATE_INFO_TYPES {
		PACKET_SENT,
		PACKET_RESENT,
		SENDS_STALLED,
	};

	enum RATE_PARAMETER_TYPES {
		AGGRESSIVENESS,  // 0=low, 1=medium, 2=high
		CEILING,         // packets/sec
		FLOOR,           // packets/sec
		BURST_QUANTUM_MS,// milliseconds
		LOSS_TOLERANCE,  // percent
	};

	/**
	 * This structure stores information about an individual round trip connection event
	 *
	 * The acknowledgements are identified such that a round trip can be calculated even if
	 * some of the pending acks are lost or reordered in delivery.
	 */
	class rtt_info {
		boolean entry_valid;
		int ack_sequence;  // sAS
		int sequence;      // gS
		long send_time;    // sT

		public void reset() {
			entry_valid = false;
			ack_sequence = 0;
			sequence = 0;
			send_time = 0;
		}
	};

	/**
	 * This is the thread safe collection of buffers that we have allocated for use on this session
	 */
	class Buffers {

		/**
		 * The number of buffers that we have actually allocated
		 */
		private int count;

		/**
		 * The number of buffers that have been put back on the free list
		 */
		private int in;

		/**
		 * The number of buffers that have been taken off the free list
		 */
		private int out;

		/**
		 * The queue of free buffers
		 */
		private BlockingQueue<DatagramBuffer> freeDgbs;

		/**
		 * The collection of all of the allocated buffers
		 */
		private LinkedList<DatagramBuffer> mine;

		/**
		 * Allocates and initializes the specified number of additional buffers for this connection
		 *
		 *
		 */
		public int expandFreeList( int amount ) {
			DatagramBuffer dgb;
			int n = 0;

			if (!memoryCapReached) {
				try {
					for (n = 0; n < amount; ++n) {
						dgb = new DatagramBuffer(UdpSession.this);
						mine.add(dgb);
						dgb.owner = "New to queue";
						synchronized( this ) {
							freeDgbs.offer(dgb);
						}
						++count;
					}
				} catch ( OutOfMemoryError e ) {
					synchronized( this ) {
						while ( !freeDgbs.isEmpty() && n > 0 ) {
							synchronized( this ) {
								dgb = freeDgbs.remove();
								mine.remove(dgb);
								dgb.release();
							}
							--count;
							--n;
						}
					}
					memoryCapReached = true;
				}
			}

			if ( sessionLog.isLoggable(Level.FINER) )
				sessionLog.finer("Buffer free list increased by "+n+"; total allocated="+mine.size()+" current free count="+freeDgbs.size());

			return n;
		}

		public Buffers() throws TransferException {
			count = in = out = 0;
			freeDgbs = new LinkedBlockingQueue<DatagramBuffer>();
			mine = new LinkedList<DatagramBuffer>();
		}

		/**
		 * Obtains the next available buffer
		 */
		public DatagramBuffer take() throws TransferException {
			DatagramBuffer dgb = null;

			while ( dgb == null ) {
				synchronized( this ) {
					dgb = freeDgbs.poll();
				}

				if ( dgb == null ) {
					try {
						dgb = freeDgbs.poll(5, TimeUnit.SECONDS);
					} catch ( InterruptedException e ) {
						return null;
					}
				}

				if ( dgb == null ) {
					synchronized( this ) {
						HashMap<String, Integer> ownerCounts = new HashMap<String, Integer>();
						Integer ownerCount;
						while ((dgb = mine.poll()) != null ) {
							ownerCount = ownerCounts.get(dgb.owner);
							if ( ownerCount == null )
								ownerCount = new Integer(0);
							ownerCounts.put(dgb.owner, ownerCount + 1);
						}

						for  ( String k : ownerCounts.keySet() ) {
							sessionLog.severe( "Owner: " + k + " has " + ownerCounts.get(k) );
						}

						sessionLog.severe("Waiting for a dbg to become free: "
								+ "count=" + count
								+ " recv=" + recvWindowHighWaterMark
								+ " send=" + sendWindowHighWaterMark);
						sessionLog.severe("outstanding count =" + (out - in));
						throw new TransferException("Internal error: Deadlock waiting for free WAN accelerator packet");
					}
				}

				//TODO ??? adjusting payloadsize causes buffers to be garbage collected.  This is an ugly hack to make sure that we have buffers of sufficient length
				if ( dgb != null && dgb.getCurrentPayloadSize() < UdpSession.this.getCurrentPayloadSize() + ConnectionPacket.HEADER_LEN ) {
					--count;
					mine.remove(dgb);
					dgb.release();
					dgb = null;
				}
			}

			if (sessionLog.isLoggable(Level.FINEST))
				sessionLog.finest( "Allocated dgb: "+ dgb + " " + Thread.currentThread().getStackTrace()[2] );

			++out;
			dgb.owner = "buffer.take";

			return dgb;
		}

		/**
		 * Returns a buffer back to the free list
		 *
		 *
		 */
		public void putback( DatagramBuffer dgb ) {
			dgb.owner = "buffer.freeDgbs";
			dgb.reset();
			synchronized( this ) {
				freeDgbs.offer(dgb);
				++in;
			}
			if (sessionLog.isLoggable(Level.FINEST))
				sessionLog.finest( "Released dgb: "+ dgb + " " + Thread.currentThread().getStackTrace()[2] );
		}

		/**
		 * Returns the number of buffers that have currently been allocated
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Deletes all of the buffers associated with the session
		 */
		public void drain() {
			while ( freeDgbs.size() > 0 )
				freeDgbs.remove().release();
		}
	}

	/**
	 * Initializes the window size to a new size, in packets.
	 *
	 * @param      n the new size of the receive flow window
	 */
	protected void setRecvWindowSize( int n ) {

		int delta;

		// The minimum number of buffers we need for connection establishment

		if ( n < 64 )
			n = 64;

		delta = n - recvWindowSize;
		sessionLog.finest("Recv window: requested=" + n + " current=" + recvWindowSize + " delta=" + delta);

		// If we need to grow the window, we always might need to expand the number of allocated buffers

		if ( delta >= 0 ) {
			if ( n > recvWindowHighWaterMark ) {
				// We add the necessary buffers in at most 1000 buffer chunks

				if ( delta > 1000 )
					delta = 1000;

				// Try to add more buffers

				if ( buffers != null ) {
					delta = buffers.expandFreeList(delta);
				}
			}
			recvWindowSize += delta;

			if ( sessionLog.isLoggable(Level.FINER))
				sessionLog.finer(
						"Receive window increased by "
								+ delta
								+ "; size is now "
								+ recvWindowSize
								+ " " + Thread.currentThread().getStackTrace()[2]);
		} else {
			recvWindowSize = n;

			if ( sessionLog.isLoggable(Level.FINER))
				sessionLog.finer(
						"Receive window decresed by "
								+ delta
								+ "; size is now "
								+ recvWindowSize
								+ " " + Thread.currentThread().getStackTrace()[2]);
		}

		// If the window went above the high water mark, then record that

		if ( recvWindowSize > recvWindowHighWaterMark ) {
			recvWindowHighWaterMark = recvWindowSize;
			if ( sessionLog.isLoggable(Level.FINEST))
				sessionLog.finest("Receive window high mark is " + recvWindowHighWaterMark);
		}
	}

	/**
	 * Initializes the window size
	 *
	 * @param      n the new size of the send flow window
	 */
	protected void setSendWindowSize( int n ) {

		int delta;

		if (n < 64)
			n = 64;

		delta = n - sendWindowSize;
		sessionLog.finest("Send window: requested=" + n + " current=" + sendWindowSize + " delta=" + delta);

		if ( delta > 0 ) {
			if ( n > sendWindowHighWaterMark ) {
				if ( delta > 1000 )
					delta = 1000;

				if ( buffers != null ) {
					delta = buffers.expandFreeList(delta);
				}
			}
			sendWindowSize += delta;
			if ( sessionLog.isLoggable(Level.FINER))
				sessionLog.finer(
						"Send window increased by "
								+ delta
								+ "; size is now "
								+ sendWindowSize);
		} else if ( delta < 0 ) {
			sendWindowSize = n;
			if ( sessionLog.isLoggable(Level.FINER))
				sessionLog.finer(
						"Send window decreased by "
								+ -delta
								+ "; size is now "
								+ sendWindowSize);
		}

		if ( sendWindowSize > sendWindowHighWaterMark ) {
			sendWindowHighWaterMark = sendWindowSize;
			if ( sessionLog.isLoggable(Level.FINEST))
				sessionLog.finest("Send window high mark is " + sendWindowHighWaterMark);
		}
	}

	/**
	 * The number of microseconds over which we will coalesce multiple sends.
	 * The idea here is to reduce the CPU utilization.
	 */
	int burstQuantum = 5000;

	/**
	 * The number of UDP packets that can be lost in a single send rate capture interval - 0 to 100 = percent
	 * If the packet loss in a send rate interval is greater than or equal to this , we will attempt to
	 * reduce the send rate
	 */
	int pktLossTolerance;

	/**
	 * The average round trip time for this connection to use
	 */
	long cummulativeRtt;

	/**
	 */
	int rttCount;

	/**
	 * The (latest) round trip time as reported by the other agent
	 */
	int receiverRoundTripTime;

	//TODO review register naming 'C' convention
	/**
	 * Used to note the round trip times on this connection
	 */
	rtt_info rtt_info_array[];

	/**
	 * The index of the rtt_info_array to put the next value
	 */
	int rtt_info_array_idx;

	/**
	 * The maximum number of rtt_info_array entries
	 */
	int rtt_info_array_size;

	/**
	 * The buffers that are available to this connection
	 */
	Buffers buffers;

	/**
	 * Indicates that we are running in debug mode
	 */
	boolean debugMode;

	/**
	 * The number of outgoing connection packets still to be dropped to simulate packet loss
	 */
	int simulatePktLoss;

	/**
	 * The number of incoming ack packets still to be dropped to simulate ack loss
	 */
	int simulateAckLoss;

	/**
	 * The transfer engine that owns this session
	 */
	TransferEngine engine;

	/**
	 * 	Initializes the per-session state.
	 * @throws TransferException
	 */
	UdpSession( int maxConnections, String rootLoggerName, TransferEngine engine ) throws TransferException {

		this.engine = engine;

		lock = new ReentrantLock();
		event = lock.newCondition();
		lastError = null;
		remoteAddress = null;
		socket = null;
		channel = null;
		relayedConnection = false;
		sendEnableSignalled = false;
		state = State.IDLE;
		udpTerminating = false;
		connectionTable = new UdpConnection[maxConnections];
		cnctScanStartIdx = 0;
		udpThread = null;
		String packageName = getClass().getPackage().getName();
		sessionLog = Logger.getLogger( packageName+rootLoggerName+".session");
		protocolLog = Logger.getLogger( packageName+rootLoggerName+".protocol");
		connectionLog = Logger.getLogger( packageName+rootLoggerName+ ".connection");
		udpAggressiveness = UdpSession.DEF_AGGRESSIVENESS;
		protocolVersion = 0;
		payloadSize = INITIAL_PAYLOAD;
		recvBandwidth = 0;
		sendInterval = INITIAL_SEND_INTERVAL;
		ackInterval = BASIC_INTERVAL;
		quickstartBurstSize = QUICKSTART_BURST;
		ackPkt = new DatagramBuffer(this, TransportType.ACK);
		ack2Pkt = new DatagramBuffer(this, TransportType.ACK2);
		nakPkt = new DatagramBuffer(this, TransportType.NAK);
		cnctPkt = new DatagramBuffer(this, TransportType.CONNECT);
		kpalvPkt = new DatagramBuffer(this, TransportType.KEEPALIVE);
		shtdnPkt = new DatagramBuffer(this, TransportType.SHUTDOWN);
		rstPkt = new DatagramBuffer(this, TransportType.RESET);
		memoryCapReached = false;
		curr_ack_seq = 0;
		curr_cnct_seq = 0;
		last_ack_seq = 0;
		cpktsReceived = 0;
		cpktsSent = 0;
		cpktsResent = 0;
		cpktsRejectedDuplicate = 0;
		cpktsRejectedLeft = 0;
		cpktsRejectedRight = 0;
		transportPktsReceived = 0;
		transportPktsSent = 0;
		ackPktsReceived = 0;
		ackPktsSent = 0;
		ack2PktsReceived = 0;
		ack2PktsSent = 0;
		cnctPktsReceived = 0;
		cnctPktsSent = 0;
		nakPktsReceived = 0;
		nakPktsSent = 0;
		kpalvPktsReceived = 0;
		kpalvPktsSent = 0;
		shtdnPktsReceived = 0;
		shtdnPktsSent = 0;
		rstPktsReceived = 0;
		rstPktsSent = 0;
		udpSelectWaitList = new LinkedList<select_wait_blk>();
		recvWindowHighWaterMark = 0;
		sendStalled = false;
		recvWindow = new DatagramBuffer[MAX_FLOW_WIN_SIZE];
		recvWindowArraySize = MAX_FLOW_WIN_SIZE;
		recvWindowLeftIndex = 0;
		recvWindowLeftSeq = 0;
		recvInitialSeq = 0;
		recvCurrentSeq = 0;
		lastAckSentSeq = 0;
		lastAckRecvdSeq = 0;
		lastAckAcknowlegedSeq = 0;
		nextSenderSeq = 0;
		minSendInterval = MIN_SEND_INTERVAL;
		maxSendInterval = MAX_SEND_INTERVAL;
		udpNegotiatedFlowWindowSize = 0;
		sendWindowFilledCount = 0;
		unackedPktCount = 0;
		sendWindow = new DatagramBuffer[MAX_FLOW_WIN_SIZE];
		sendWindowArraySize = MAX_FLOW_WIN_SIZE;
		sendWindowLeftIndex = 0;
		sendWindowLeftSeq = 0;
		sendInitialSeq = 0;
		sendCurrentSeq = 0;
		udpSendQueueLen = 0;
		blockedResendPacket = null;
		lossReportList = null;
		lossReportListEnd = null;
		nextAckTime = System.nanoTime() / 1000 + Integer.MAX_VALUE;
		nextAckExpTime = 0;
		nextSendTime = nextAckTime;
		nakDelay = DEFAULT_NAK_DELAY;
		nextReportTime = nextAckTime;
		reportInterval = DEFAULT_REPORT_INTERVAL;
		nextReportTime += reportInterval;
		ackInterval = BASIC_INTERVAL;

		if (udpMaxBandwidth > 0)
			sendInterval = (1000000 / udpMaxBandwidth);

		shutdownAttemptCount = 0;
		baseRoundTripTime = 0;
		averageRoundTripTime = MIN_RTT_PRECISION;
		cummulativeRtt = 0;
		rttCount = 0;
		rtt_info_array = new rtt_info[RTT_INFO_ARRAY_SIZE];
		rtt_info_array_idx = 0;
		rtt_info_array_size = RTT_INFO_ARRAY_SIZE;
		for (int i = 0; i < rtt_info_array.length; ++i) {
			rtt_info_array[i] = new rtt_info();
		}
		sri_array = new send_rate_info[SEND_RATE_INFO_ARRAY_SIZE];
		sri_array_idx = 0;
		sri_array_size = SEND_RATE_INFO_ARRAY_SIZE;
		for (int i = 0; i < sri_array.length; ++i) {
			sri_array[i] = new send_rate_info();
		}
		sri_array[0].sri_send_interval = sendInterval;
		buffers = new Buffers();

		setSendWindowSize(0);
		setRecvWindowSize(0);

		debugMode = false;
		simulatePktLoss = 0;
		simulateAckLoss = 0;
	}




	/**
	 * Pulls packets from the send queue, and writes them out onto the UDP channel.
	 * @throws IOException
	 *
	 * @return The number of packets written out
	 */
	int udp_send_check() throws IOException{
		UdpConnection connection = null;
		DatagramBuffer pkg;
		send_rate_info sndRate;
		long count;
		long interPacketTime = 0;    // Used to hold the time between packet sends
		long maxInterPacketTime = 0; // Used to cap the amount of time between a packet send

		// Get the sndRate blk we are going to use - for initial trickle, the first quickstartBurstSize packets (starting with the first packet sent.

		sndRate = sri_array[sri_array_idx];

		int sent_count = 0;       // Used in this routine to return the number of sends we have done

		maxInterPacketTime = receiverRoundTripTime + MIN_ROUND_TRIP_TIME;
		if (sendInterval > maxInterPacketTime) {
			maxInterPacketTime = sendInterval;
		}

		// If we are starting an initial rate capture, we prepare a counter to send a predetermined number of packets to check
		if ( (sndRate.sri_flags & SRI_INITIAL_ENTRY) != 0 ) {
			count = sndRate.sri_pkts_remaining; // Number of packets at initial rate
		} else {
			count = (burstQuantum / sndRate.sri_send_interval) + 1; // Make sure we at least send one
		}

		if (protocolLog.isLoggable(Level.FINEST))
			protocolLog.finest("Scheduling a burst of " + (count) + " on a send interval of "
					+ sndRate.sri_send_interval);

		long burstStartTime = System.nanoTime() / 1000;
		long currTime;

		while (count > 0) {
			// See if we have sent too many packets in this past tick and do not want more now
			currTime = System.nanoTime() / 1000;
			interPacketTime = (currTime - burstStartTime);
			if (sendInterval > 100 && sent_count > 0 && interPacketTime > 0) {
				long rate = sent_count * 1000000 / interPacketTime;
				long maxRate = (1000000 / sendInterval) * 2;
				while ( rate > maxRate ) {
					Thread.yield();
					currTime = System.nanoTime() / 1000;
					rate = sent_count * 1000000 / (currTime - burstStartTime);
					maxRate = (1000000 / sendInterval) * 2;
				}
			}

			switch (state) {
			case IDLE:
			case TERMINATING:
			case ACCEPTING:
			case CLOSE_WAIT:
				nextSendTime = currTime + CONNECT_INTERVAL;
				count = 0;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest("Send loop exiting, state: "+state);
				break;

			case CONNECTING:
				send_transport_connect();
				++sent_count;
				count = 0;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest("Send loop exiting, state: "+state);
				break;

			case ACCEPT_CMPLT_WAIT:
				send_transport_connect();
				++sent_count;
				count = 0;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest("Send loop exiting, state: "+state);
				break;

			case CONNECT_CMPLT_WAIT:
				if (nextAckTime - currTime <= 0) {
					nextAckTime = (System.nanoTime() / 1000) + CONNECT_INTERVAL;
					nextSendTime = nextAckTime;
				}
				count = 0;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest("Send loop exiting, state: "+state);
				break;

			case CONNECTED:
			case CLOSE_PENDING:
			case CLOSING:
				// Resend any packet that was reported lost first
				int origCurrSeq;

				DatagramBuffer retrans;

				if ((retrans = get_next_lost_packet()) != null) {
					origCurrSeq = ConnectionPacket.sequence(retrans);

					try {
						retrans.write(channel);
					} catch ( WouldBlockException e ) {
						// Keep it for the next attempt
						blockedResendPacket = retrans;
						if (protocolLog.isLoggable(Level.FINEST))
							protocolLog.finest("Blocked, resend");
						continue;
					} catch ( IOException e ) {
						abort(e);
						continue;
					}

					if ( protocolLog.isLoggable(Level.FINEST) )
						protocolLog.finest("Resent a "+retrans.packetType()
								+" packet "+ConnectionPacket.src_id(retrans)+"."+ConnectionPacket.tgt_id(retrans)
								+":   sq="+ConnectionPacket.sequence(retrans)+", len="+retrans.length());

					++cpktsResent;
					cpktBytesResent += retrans.length();

					update_send_rate_loss_info(origCurrSeq);

					sndRate = capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_RESENT, origCurrSeq);

					--count;
					++sent_count;
					nextSendTime += sndRate.sri_send_interval;
					nextAckExpTime = currTime + maxInterPacketTime;
					continue;
				}

				// See whether we are stalled with a full send window and if so then log it and exit loop (sleep)

				int sendWindowIsFull =  (unackedPktCount >= sendWindowSize)?1:0;
				if ( (sendWindowIsFull & ((sendStalled)?0:1)) != 0 ) {
					if ( sessionLog.isLoggable(Level.FINER) )
						sessionLog.finer(
								"The send flow window of "
										+ sendWindowSize
										+ " is full, "
										+ "next_send_sq="
										+ sendCurrentSeq
										+ ", unacked_count="
										+ unackedPktCount);

					++sendWindowFilledCount;

					sendStalledStartTime = currTime;
					count = 0;
					nextSendTime = nextAckExpTime;
					sendStalled = true;
					sndRate = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
					continue;
				}
				// Check to see whether we need to perform error recovery

				if (unackedPktCount > 0 && (currTime >= nextAckExpTime)
						&& (udpSendQueueLen == 0 || sendStalled || sendsPaused)) {

					int cnt;

					// Resend the last packet in the send window in case it was lost

					if ((cnt = resend_last_packet_in_window()) == -1) {
						continue;
					}

					sent_count += cnt;
					count = 0;  // To break out of loop

					nextAckExpTime = currTime + maxInterPacketTime;

					nextSendTime = nextAckExpTime;

					sndRate = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);

					if (protocolLog.isLoggable(Level.FINEST))
						protocolLog.finest("Resent, no ack");
					continue;
				}

				// Now do an actual send of a new transmission
				boolean sentPacket = false;
				retrans = null;

				if (!sendsPaused && !sendStalled) {
					if (cnctScanStartIdx >= connectionTable.length)
						cnctScanStartIdx = 0;

					for (int i = 0; i < connectionTable.length; ++i) {
						connection = connectionTable[cnctScanStartIdx];
						cnctScanStartIdx = (cnctScanStartIdx + 1) % connectionTable.length;

						if (connection != null && connection.isActive() &&
								( retrans = connection.dgb_dequeue()) != null )
							break;
					}
					if (protocolLog.isLoggable(Level.FINEST))
						protocolLog.finest("Packet is "+retrans);
				}

				if (retrans != null) {
					pkg = retrans;
					sndRate = sri_array[sri_array_idx];

					// Now actually do the send on the wire
					origCurrSeq = sendCurrentSeq;
					ConnectionPacket.sequence(pkg,  origCurrSeq);

					// Set the flag indicating whether this is the first or last rate pkt or not
					if (simulatePktLoss > 0 ) {
						--simulatePktLoss;
					} else {
						if ( (sndRate.sri_flags & SRI_INITIAL_ENTRY) != 0 ) {

							if ( sndRate.sri_pkts_send_count == sndRate.sri_pkts_remaining ) {
								ConnectionPacket.flags(pkg, CPKT_INITIAL_MEASURMENT_START);
							} else if ( sndRate.sri_pkts_remaining == 1 ) {
								ConnectionPacket.flags(pkg, CPKT_INITIAL_MEASURMENT_STOP);
							}
						}

						try {
							pkg.write(channel);
						} catch ( WouldBlockException e ) {
							// Keep it for the next attempt, which resends it from its place in the send window
							blockedResendPacket = pkg;
							count = 0;
						} catch ( IOException e ) {
							abort(e);
							continue;
						}
					}

					sendCurrentSeq = (sendCurrentSeq + 1) % SEQ_NUM_MAXIMUM;

					++unackedPktCount;

					// Update the number of packets sent

					++cpktsSent;
					cpktBytesSent += pkg.length();
					if ( pkg.packetType() == PacketType.DATA ) {
						++connection.data_pkts_sent;
						connection.bytes_sent += pkg.length() - ConnectionPacket.HEADER_LEN;
					}

					++sent_count;
					--count;
					sentPacket = true;

					if ( protocolLog.isLoggable(Level.FINEST) )
						protocolLog.finest(
								"Sent a "+pkg.packetType()+" packet "+connection.lclCid+"."+connection.rmtCid+":  sq="+ origCurrSeq + ", len="+pkg.length()+", unacked_count="+unackedPktCount);

					// Now it is time to see if we need to update the send history and current send block
					sndRate = capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_SENT, origCurrSeq);

					// Put the new package out on the window
					int windowIdx = origCurrSeq - sendWindowLeftSeq;
					if (windowIdx < 0)
						windowIdx += SEQ_NUM_MAXIMUM;
					windowIdx = (sendWindowLeftIndex + windowIdx) % sendWindowArraySize;
					sendWindow[windowIdx] = pkg;
					pkg.owner = "UdpSession.sendWindow";

					// Now notify the connection that send space is available, or that its shutdown went out
					if ( pkg.packetType() == PacketType.DATA || pkg.packetType() == PacketType.SHUTDOWN ) {

						switch ( connection.state ) {
						case CONNECTED:
						case CLOSE_WAIT:
							if ( !connection.send_event_posted && connection.send_queue_len < (getMaxSendQueue() / streamCount() / 2) ) {
								connection.post_send_event();
							}
							break;

						case CLOSED:
						case CLOSING:
							if ( pkg.packetType() == PacketType.SHUTDOWN ) {
								connection.post_shutdown_event();
								if ( connection.destroy_when_send_empty ) {
									connection.release_resources();
								}
							}
							break;

						default:
							break;
						}
					}
				}

				// If the input queue is empty, then enter a idle state for a bit long

				if (sentPacket) {
					nextAckExpTime = currTime + maxInterPacketTime;
					nextSendTime += sndRate.sri_send_interval;
					sendQueueWasEmptied = false;
				} else {
					count = 0;
					if ( !sendQueueWasEmptied && !(sendsPaused) ) {
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("The send queue is empty");
						sendQueueWasEmptied = true;
					}
					if ( unackedPktCount == 0 ) {
						nextSendTime = currTime + (CONNECT_INTERVAL);
					} else {
						nextSendTime = currTime + (averageRoundTripTime + MIN_ROUND_TRIP_TIME);
					}

					sndRate = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
				}

				// See if we are ready to write a shutdown packet (all writes are finished) and if so then send one now

				if ( state == State.CLOSE_PENDING ) {
					if ( udpSendQueueLen == 0 && unackedPktCount == 0 ) {
						setState(State.CLOSING);
						send_transport_shutdown();
						--shutdownAttemptCount;
						count = 0;
						nextSendTime = currTime + (receiverRoundTripTime + MIN_ROUND_TRIP_TIME);
					}
				} else if ( state == State.CLOSING ) {
					if ( shutdownAttemptCount > 0 ) {
						send_transport_shutdown();
						--shutdownAttemptCount;
						count = 0;
						nextSendTime = currTime + (receiverRoundTripTime + MIN_ROUND_TRIP_TIME);
					} else {
						lastError = new TimedOutException();
						setState(State.TERMINATING);
						event.signalAll(); // Wake up disconnect thread

						count = 0;
						nextSendTime = currTime + (receiverRoundTripTime + MIN_ROUND_TRIP_TIME);
					}
				}
				break;
			}
		}

		return sent_count;
	}

	/**
	 * This routine is invoked by the updSendCheck routine when there are not packets to send
	 * to see whether we should resend the highest send sequence packet as an extra hedge against a lost packet
	 *
	 * @return
	 *                -1 if a datagram error has occurred, else # of packets resend (0, 1)
	 */
	int resend_last_packet_in_window() {
		int n;

		n = sendCurrentSeq;
		if (--n < 0)
			n += SEQ_NUM_MAXIMUM;

		n = (n - sendWindowLeftSeq);
		if ((n < 0))
			n += SEQ_NUM_MAXIMUM;

		if ( n < SEQ_NUM_THRESHOLD ) {
			n = (sendWindowLeftIndex + n) % sendWindowArraySize;
			DatagramBuffer pkg = sendWindow[n];

			n = ConnectionPacket.sequence(pkg);

			// Now send the highest numbered packet in the send window

			try {
				pkg.write(channel);
			} catch ( WouldBlockException e ) {} catch ( IOException e ) {
				abort(e);
				return -1;
			}

			update_send_rate_loss_info(n);

			if ( protocolLog.isLoggable(Level.FINEST) )
				protocolLog.finest(
						"Resent a "+pkg.packetType()
						+" packet "+ConnectionPacket.src_id(pkg)+"."+ConnectionPacket.tgt_id(pkg)
						+":  sq="+ConnectionPacket.sequence(pkg)
						+", len="+pkg.length());

			++cpktsResent;
			cpktBytesResent += pkg.length();


			capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_RESENT, n);

			return 1;
		}

		return 0;
	}

	/**
	 *
	 * 	Sends a transport connect packet to the remote side.
	 *
	 * 	@throws IOException
	 */
	void send_transport_connect() throws IOException {

		rtt_info rttp;
		DatagramSocket sock;
		InetSocketAddress laddr;

		if (curr_cnct_seq > 6) {
			abort(new TimedOutException());
			return;
		}

		curr_ack_seq = 0;

		// Initialize the connection packet locally each time because the session locks and unlocks may cause the session variables to change

		sock = channel.socket();
		laddr = new InetSocketAddress(sock.getLocalAddress(), sock.getLocalPort());

		cnctPkt.rewind();
		TransportConnect.protocol_version( cnctPkt, (byte)protocolVersion );
		TransportConnect.max_payload( cnctPkt, (short) (payloadSize));
		TransportConnect.initial_sequence( cnctPkt, sendInitialSeq );
		TransportConnect.flow_window_size( cnctPkt, recvWindowSize );
		TransportConnect.seq_number( cnctPkt, curr_cnct_seq );
		TransportConnect.bandwidth( cnctPkt, INITIAL_SEND_INTERVAL );
		TransportConnect.flags(cnctPkt, 0);
		TransportConnect.flags(cnctPkt, TransportConnect.flags(cnctPkt) | CNCT_MAX_PAYLOAD);
		if ( state != State.CONNECTING )
			TransportConnect.flags(cnctPkt, TransportConnect.flags(cnctPkt) | CNCT_RESPONSE);
		TransportConnect.src(cnctPkt, laddr);
		TransportConnect.tgt(cnctPkt, remoteAddress);
		long currTime = System.nanoTime() / 1000;

		// In debug mode only the first connect packet goes out
		if ( !debugMode || curr_cnct_seq == 0 )
			cnctPkt.write(channel);

		++transportPktsSent;
		++cnctPktsSent;

		if (protocolLog.isLoggable(Level.FINER)) {
			protocolLog.finer(
					"Sent a transport connect packet:" +
							" protocol_vers="+protocolVersion+" bandwidth="+recvRate+" initial_sq="+sendInitialSeq);
			protocolLog.finer(
					"Additional connect packet info: win_size="+recvWindowSize+" remote_addr="+remoteAddress);
		}

		if ( state == State.CONNECTING ) {
			rttp = rtt_info_array[curr_ack_seq];

			++curr_cnct_seq;
			rttp.entry_valid = true;
			rttp.sequence = sendInitialSeq;
			rttp.ack_sequence = 0;
			rttp.send_time = currTime;
		}

		nextSendTime = currTime + CONNECT_INTERVAL;
		nextAckTime = nextSendTime;
	}

	/**
	 *
	 * 	Sends a transport ack packet to the remote side. Adds the packet to the
	 * 	session's ack list.
	 *
	 */
	void send_transport_ack() throws IOException {
		//TODO review usage of registers for naming conventions
		int last_recv_seq, prev_ack_seq;
		rtt_info rttp;
		boolean rmc, recoverable;
		int n;
		int pcount;

		recoverable = true;
		rmc = false;
		pcount = 0;

		long currTime = System.nanoTime() / 1000;

		// We must generate an ack for the connect packet before we enter the normal state

		switch (state) {
		case CONNECT_CMPLT_WAIT:
			if ( protocolVersion <  5)
				last_recv_seq = recvCurrentSeq;
			else
				last_recv_seq = recvInitialSeq;
			break;

		case CONNECTING:
			return;

		case CLOSE_WAIT:
		case CONNECTED:
		case CLOSE_PENDING:
		case CLOSING:
		{
			n = recvCurrentSeq - lastAckSentSeq;
			if ( n < 0 ) {
				n += SEQ_NUM_MAXIMUM;
			}

			// Capture the exact number of packets that we received since the last ack

			pktsInLastAckInterval = recvCurrentSeq - lastAckRecvSeq;
			if (pktsInLastAckInterval < 0)
				pktsInLastAckInterval += SEQ_NUM_MAXIMUM;

			lastAckRecvSeq = recvCurrentSeq;

			prev_ack_seq = curr_ack_seq - 1;
			if (prev_ack_seq < 0)
				prev_ack_seq += ACK_SEQ_NUM_MAX;

			// If we have received nothing since last time and we have no currently pending ACKs to verify, we should stop doing acks until something happens
			rttp = rtt_info_array[prev_ack_seq % rtt_info_array_size];

			if (n == 0 && lastAckSentSeq == recvCurrentSeq && !rttp.entry_valid) {
				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_IDLE);
				recvStalled = true;
				ackInterval = IDLE_ACK_TIMER;
				nextAckTime = currTime + ackInterval;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest( "Resetting the ack timer for "+(nextAckTime - currTime)
							+ " microseconds hence.");

				return;
			}

			// See how many in sequence packets we have received up until now, and form an ACK message for that.

			last_recv_seq = recvWindowLeftSeq - 1;
			if (last_recv_seq < 0)
				last_recv_seq += SEQ_NUM_MAXIMUM;

			// Now loop through the list until we hit a packet that we do not have
			DatagramBuffer dgb;

			while( (dgb = recvWindow[recvWindowLeftIndex]) != null ) {

				if (!demux_received_connection_packet(dgb)) {
					recoverable = false;
					break;
				}

				++pcount; // Increment the number of packets that were good

				recvWindow[recvWindowLeftIndex] = null;
				last_recv_seq = recvWindowLeftSeq;
				recvWindowLeftIndex = (recvWindowLeftIndex + 1) % recvWindowArraySize;
				recvWindowLeftSeq = (recvWindowLeftSeq + 1) % SEQ_NUM_MAXIMUM;
			}

			// If there are lost packets, then we want to generate a NACK

			if (last_recv_seq != recvCurrentSeq && recoverable)
				rmc = true;

			break;
		}
		default:
			last_recv_seq = recvCurrentSeq;
			break;
		}

		// Update the receive rate while the quickstart measurement is running

		if (quickstartRecvRateMeasurement) {
			long duration = currTime - recvRateBaseTime;
			long cpktsCount = cpktsReceived - recvRateBaseCpktCount;
			if ( duration != 0 && cpktsCount != 0 ) {
				recvRate = (int) ((cpktsCount * 1000000) / duration);
				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_INITIAL_INTERMEDIATE);
			}
		}

		// Now generate an ACK message for that.

		ackPkt.rewind();
		TransportAck.ack_seq(ackPkt, curr_ack_seq);
		TransportAck.cpkt_sequence(ackPkt, last_recv_seq);
		TransportAck.round_trip_time(ackPkt, averageRoundTripTime);
		TransportAck.bandwidth(ackPkt, recvRate);
		TransportAck.window_size(ackPkt, recvWindowSize);
		if ( state != State.CONNECT_CMPLT_WAIT  )
			lastAckSentSeq = last_recv_seq;

		rttp = rtt_info_array[curr_ack_seq % rtt_info_array_size];
		rttp.entry_valid = true;
		rttp.sequence = last_recv_seq;
		rttp.ack_sequence = curr_ack_seq;
		rttp.send_time = System.nanoTime() / 1000;

		ackPkt.write(channel);

		++transportPktsSent;
		++ackPktsSent;

		if (protocolLog.isLoggable(Level.FINEST)) {
			protocolLog.finest( "Sent a transport ack packet: ack_sq=" + curr_ack_seq + " data_sq=" + last_recv_seq
					+ " rtt=" + averageRoundTripTime);
			protocolLog.finest( "Additional ack packet info: ackedCount=" + pcount + " win_size=" + recvWindowSize
					+ " bandwidth=" + recvBandwidth);
		}

		curr_ack_seq = (curr_ack_seq + 1) % ACK_SEQ_NUM_MAX;

		if (rmc)
			send_transport_nak();

		// We might need to report the availability of received data for each connection
		UdpConnection connection = null;
		for (int i = 0; i < connectionTable.length; i++) {
			connection = connectionTable[i];
			if (connection!=null && connection.isInternalConnected()) {
				connection.post_recv_event();
			}
		}
		// Reschedule the next ACK event
		if ( state == State.CONNECT_CMPLT_WAIT ) {
			ackInterval = IDLE_ACK_TIMER;
			nextAckTime = currTime + ackInterval;
			recvStalled = true;
		} else if (lastAckSentSeq == recvCurrentSeq) {
			ackInterval = IDLE_ACK_TIMER;
			nextAckTime = currTime + ackInterval;
			recvStalled = true;
		} else {
			ackInterval = BASIC_INTERVAL;
			nextAckTime = currTime + ackInterval;
		}

		long now = System.nanoTime() / 1000;
		if (protocolLog.isLoggable(Level.FINEST))
			protocolLog.finest( "Resetting the ack timer for "+(nextAckTime - now)+" microseconds hence." );
	}

	/**
	 * Sends an ack2 packet. Used in response to the reception of an ack packet.
	 * @throws IOException
	 *
	 * @param ack_seq
	 * 			The sequence number of the ack.
	 *
	 */
	void send_transport_ack2( int ack_seq ) throws IOException {

		ack2Pkt.rewind();
		TransportAck2.ack_seq(ack2Pkt, ack_seq);
		TransportAck2.next_cnct_seq(ack2Pkt, sendCurrentSeq);
		last_ack_seq = ack_seq;

		ack2Pkt.write(channel);

		++transportPktsSent;
		++ack2PktsSent;

		int unackedCount = sendCurrentSeq - sendWindowLeftSeq; // beware wrapping
		if (unackedCount < 0)
			unackedCount += SEQ_NUM_MAXIMUM;

		if (protocolLog.isLoggable(Level.FINEST)) {
			protocolLog.finest(
					new StringBuilder()
					.append("Sent a transport ack2 packet: ")
					.append(" ack_sq=").append(ack_seq).append(",")
					.append(" next_data_sq=").append(sendCurrentSeq).append(",")
					.append(" unacked_count=").append(unackedCount).toString());
		}
	}

	/**
	 * Sends a nack to the remote agent.
	 *
	 */
	void send_transport_nak() throws IOException {

		int lost_count[] = new int[1];
		int lost_seqs[] = get_lost_packet_sequences(Math.min(250, payloadSize / 4), lost_count);

		if (lost_seqs != null && lost_seqs.length > 0) {
			// Initialize the nakPkt each time because the session locks and unlocks may cause the engine variables to change
			nakPkt.rewind();
			TransportNak.sequences(nakPkt, lost_seqs);

			// Write out the packet to the remote side
			nakPkt.write(channel);


			++transportPktsSent;
			++nakPktsSent;

			if (protocolLog.isLoggable(Level.FINER)) {
				int firstlost_seq = lost_seqs[0] & 0x7fffffff;
				int lastlost_seq = lost_seqs[lost_seqs.length - 1];
				protocolLog.finer(
						new StringBuilder()
						.append("Sent a transport nak packet: ")
						.append(" first_lost_sq=").append(firstlost_seq).append(",")
						.append(" last_lost_sq=").append(lastlost_seq).append(",")
						.append(" total packets lost=").append( lost_count[0]).toString());
			}
		}
	}

	/**
	 * Sends a keepalive packet to the remote side.
	 *
	 */
	void send_transport_keepalive() throws IOException {
		// Send the keep alive packet to the remote side

		kpalvPkt.rewind();
		kpalvPkt.write(channel);

		++transportPktsSent;
		++kpalvPktsSent;

		protocolLog.finer("Sent a transport keepalive packet");
	}

	/**
	 * Sends a shutdown packet. Used to perform orderly connection terminations.
	 *
	 */
	void send_transport_shutdown() throws IOException {

		// Send the shutdown packet to the remote side
		shtdnPkt.rewind();
		shtdnPkt.write(channel);

		++transportPktsSent;
		++shtdnPktsSent;

		protocolLog.fine("Sent a transport shutdown packet");
	}

	/**
	 * Sends a transport rejection to the remote side.
	 *
	 */
	void send_transport_rejection() throws IOException {

		// Send the reset packet to the remote side
		rstPkt.rewind();
		rstPkt.write(channel);

		++transportPktsSent;
		++rstPktsSent;

		protocolLog.fine("Sent a transport reset packet");
	}

	/**
	 * This routine is invoked when we are attempting to find the next available connection
	 * slot in the connection table.
	 *
	 * @param   lcl_cid the local_cid for the next connection
	 *
	 * @return
	 *                The connection for the given slot.
	 */
	UdpConnection find_free_connection( byte lcl_cid ) {
		UdpConnection conn;

		// No search through the connection table: no two connections use the same cid
		conn = null;
		if (connectionTable[lcl_cid] != null) {
			conn = connectionTable[lcl_cid];
		}

		if (conn == null) {
			conn = new UdpConnection(this);
		}

		connectionTable[lcl_cid] = conn;
		conn.lclCid = lcl_cid;
		conn.state = UdpConnection.State.IDLE;

		if (connectionLog.isLoggable(Level.FINER))
			connectionLog.finer("Connection " + conn.lclCid + " has been allocated");

		return conn;
	}

	/**
	 * Changes the state of the session
	 *
	 */
	private void setState( State newState ) {
		if (sessionLog.isLoggable(Level.FINER)) {
			sessionLog.finer("The session state has moved from " + state + " to "
				+ newState + " at the request of "
				+ Thread.currentThread().getStackTrace()[2]);
		}
		state = newState;
	}
	/**
	 * Processes a packet that has been received from the network.
	 *
	 * @param
	 * 			The packet data that was received from the other side of the connection.
	 * @throws IOException
	 */
	private DatagramBuffer process_received_datagram( DatagramBuffer dgb ) throws IOException{
		DatagramBuffer retval = dgb;

		if ( dgb.isConnectionPacket()) {
			switch ( state ) {
			case IDLE:
			case TERMINATING:
			case ACCEPTING:
			case CLOSE_WAIT:
			case CONNECTING:
			case ACCEPT_CMPLT_WAIT:
				// If we are not connected, then simply forget about it
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Discarding received " + dgb.packetType() + " packet, the session is in the wrong state");
				break;

			default:
				retval = process_received_cpkt(dgb);
				break;
			}
		}

		else {

			process_received_transport_packet( dgb );
		}
		return retval;
	}
	/**
	 * Processes a connection data packet by passing it to the appropriate connection.  Here we verify if the packet is within the bounds of the receive window other deal with it
	 *
	 * @param        data the packet data received from the network
	 *
	 *
	 */
	DatagramBuffer process_received_cpkt( DatagramBuffer dgb ) throws IOException {

		int rec_seq;
		DatagramBuffer retval = dgb;

		// Simulate a packet loss if requested
		dgb.owner = "process_received_cpkt";
		if ( simulatePktLoss > 0 ) {
			--simulatePktLoss;
			return retval;
		}

		rec_seq = ConnectionPacket.sequence(dgb);

		lastCpktRecvTime = dgb.getReadAtTime();

		// If we are waiting for the connect packet confirmation, treat this as implicit thereof

		if ( state == State.CONNECT_CMPLT_WAIT ) {

			lastError = null;
			setState(State.CONNECTED);
			event.signalAll();

			// Enable the sender now that we have configured subconnection flow

			enable_udp_send();
		}

		if ( recvStalled ) {
			// In the event that we are in a low activity state, enable a fast ack rate
			ackInterval = BASIC_INTERVAL;
			nextAckTime = dgb.getReadAtTime() + ackInterval;
			if ( protocolLog.isLoggable(Level.FINEST) )
				protocolLog.finest( "Resetting the ack timer for "+ackInterval+" microseconds hence.");
			recvStalled = false;
		}

		// See where this packet is in the receive window, and if it is within the window copy the entry to the window, else drop it

		int gap = rec_seq - recvWindowLeftSeq;
		if ( gap < 0 )
			gap += SEQ_NUM_MAXIMUM;
		if ( gap < recvWindowSize ) {
			int n = rec_seq - recvCurrentSeq;
			if ( n < 0 )
				n += SEQ_NUM_MAXIMUM;
			if ( n < SEQ_NUM_THRESHOLD )
				recvCurrentSeq = rec_seq;
			int idx = (gap + recvWindowLeftIndex) % recvWindowArraySize;
			if ( recvWindow[idx] != null ) {
				++cpktsRejectedDuplicate;
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer(
							new StringBuilder()
							.append("Discarding received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
							.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
							.append(" win_left=").append(recvWindowLeftSeq).append(",")
							.append(" The packet is a duplicate").toString());
				check_recv_rate(0, dgb.getReadAtTime(), idx);
			} else {
				dgb.owner = "recvWindow";
				recvWindow[idx] = dgb;
				if (n > SEQ_NUM_THRESHOLD)
					n -= SEQ_NUM_MAXIMUM;
				if ( protocolLog.isLoggable(Level.FINEST) ) {
					protocolLog.finest(
							new StringBuilder()
							.append("Received a connection ").append(dgb.packetType()).append(" packet: ")
							.append(" sq=").append(ConnectionPacket.sequence(dgb)).append(" ")
							.append("len=").append(ConnectionPacket.payloadLength(dgb)).append(",")
							.append(" gap from last received=").append(n).toString());
					protocolLog.finest(
							new StringBuilder()
							.append("Current window size ").append(recvWindowSize).append(",")
							.append(" gap from left of window ").append(gap).append(",")
							.append(" current sequence ").append(recvCurrentSeq).toString()
							);
				}
				recvMissingCount -= (n <= 0?1:0);
				check_recv_rate(ConnectionPacket.flags(dgb), dgb.getReadAtTime(), idx);
				retval = null;
			}

			if (gap == recvWindowSize - 1) {
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("The receive window is full:  size="+recvWindowSize);
				send_transport_ack();
			}

		} else {
			check_recv_rate(0, dgb.getReadAtTime(), -1);

			if (gap > SEQ_NUM_THRESHOLD) {
				++cpktsRejectedLeft;
				if (protocolLog.isLoggable(Level.FINER))
					protocolLog.finer(
						new StringBuilder()
						.append("Discarding received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
						.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
						.append(" win_left=").append( recvWindowLeftSeq).append(",")
						.append(" The packet is left of the receive window.").toString());

				// Recheck if we need to send an ack or a nack.
				long currTime = System.nanoTime() / 1000;
				if (nextAckTime - currTime > BASIC_INTERVAL) {
					// If there is still a lot of time then issue an ACK. This is needed in case the ack is lost
					send_transport_ack();
				}
			} else if (gap < recvWindowArraySize) {
				// The packet is right of the window but inside the window array, so the window must have shrunk

				int n = rec_seq - recvCurrentSeq;
				if ( n < 0 )
					n += SEQ_NUM_MAXIMUM;
				if ( n < SEQ_NUM_THRESHOLD )
					recvCurrentSeq = rec_seq;
				int idx = (gap + recvWindowLeftIndex) % recvWindowArraySize;

				if ( recvWindow[idx] != null ) {
					++cpktsRejectedDuplicate;
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer(
								new StringBuilder()
								.append("Discarding received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
								.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
								.append(" win_left=").append( recvWindowLeftSeq).append(",")
								.append(" the packet is a duplicate.").toString());
				} else {
					recvWindow[idx] = dgb;
					if (protocolLog.isLoggable(Level.FINER))
						protocolLog.finest(
								new StringBuilder()
								.append("Accepted received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
								.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
								.append(" win_left=").append( recvWindowLeftSeq).append(",")
								.append(" the packet is right of the receive window, but inside the maximum, we must have shrunk").toString());
					check_recv_rate(ConnectionPacket.flags(dgb), dgb.getReadAtTime(), idx);
					retval = null;
				}
			} else {
				++cpktsRejectedRight;
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer(
							new StringBuilder()
							.append("Discarding received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
							.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
							.append(" win_left=").append( recvWindowLeftSeq).append(",")
							.append(" the packet is right of the receive window.").toString());
			}

			// Since we just received a packet, then reset the ack interval because we still have traffic

			if ( ackInterval > BASIC_INTERVAL ) {
				ackInterval = BASIC_INTERVAL;
				nextAckTime = dgb.getReadAtTime() + ackInterval;

				if ( protocolLog.isLoggable(Level.FINEST) )
					protocolLog.finest( "Resetting the ack timer for " + ackInterval + " microseconds hence.");
			}
		}
		return retval;
	}

	/**
	 *	Processes an arrived transport packet.
	 *
	 *
	 */
	private void process_received_transport_packet( DatagramBuffer dgb ) throws IOException{

		++transportPktsReceived;
		try {
			if ( protocolLog.isLoggable(Level.FINEST) ) {
				protocolLog.finest("Received "+dgb.transportType()+" packet of "+dgb.length()+" bytes");
			}

			dgb.owner = "process_received_transport_packet";
			switch( dgb.transportType() ) {
			case CONNECT:
				process_transport_connect( dgb );
				return;
			case ACK:
				process_transport_ack( dgb );
				return;
			case ACK2:
				process_transport_ack2( dgb );
				return;
			case NAK:
				process_transport_nak( dgb );
				return;
			case KEEPALIVE:
				process_transport_keepalive( dgb );
				return;
			case SHUTDOWN:
				process_transport_shutdown( dgb );
				return;
			case RESET:
				process_transport_reset( dgb );
				return;
			default:
				break;
			}
		} catch (InvalidPacketException e) {}

		protocolLog.warning("Discarding received transfer packet: unknown transfer type");
	}

	/**
	 * Processes an incoming transport connect packet.
	 *
	 */
	void process_transport_connect( DatagramBuffer dgb ) throws IOException{
		rtt_info rttp;
		int n;

		// Only process the connect message if we are waiting for one

		switch( state ) {
		case IDLE:
		case TERMINATING:
		case CLOSE_WAIT:
		case CONNECT_CMPLT_WAIT:
		case CONNECTED:
		case CLOSE_PENDING:
		case CLOSING:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Discarding received transport connect packet:  The session is not in the correct state.");
			return;
		default:
			break;
		}

		// If the remote side does not support a version that we do, then reject it

		if (dgb.length() > 2) {
			n = TransportConnect.protocol_version(dgb);
			if (n < MIN_PRTCL_VERSION ) {
				if ( protocolLog.isLoggable(Level.FINE) )
					protocolLog.fine("Rejecting unsupported protocol version: " + n);
				send_transport_rejection();
				return;
			}
		}

		// Reject the connect packet if it is too short

		if (dgb.length() < TransportConnect.SIZE) {
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("Rejecting transport connect packet because it's too small: " + dgb.length());
			return;
		}

		long currTime = System.nanoTime() / 1000;

		if ( protocolLog.isLoggable(Level.FINER) ) {
			protocolLog.finer(
					"Received a transport connect packet: " +
							" protocol_vers="+TransportConnect.protocol_version(dgb)+" bandwidth="+TransportConnect.bandwidth(dgb)+" initial_sq="+TransportConnect.initial_sequence(dgb));
			protocolLog.finer(
					"Additional connect packet info: " +
							" win_size="+TransportConnect.flow_window_size(dgb)+" payload_size="+TransportConnect.max_payload(dgb));
		}

		switch (state) {
		case CONNECTING:
			n = TransportConnect.seq_number(dgb);
			if ( n < 0 || n >= rtt_info_array_size ) {
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Discarding received transport connect packet:  Invalid sequence number " + n);
				return;
			}
			if ( !set_negotiated_parameters(TransportConnect.protocol_version(dgb), TransportConnect.max_payload(dgb), TransportConnect.flow_window_size(dgb), TransportConnect.initial_sequence(dgb))) {
				send_transport_rejection();
				abort(new ConnectionAbortedException());
			} else {
				// Compute the current roundTripTime in microseconds
				rttp = rtt_info_array[n];
				int rtt = (int)(currTime - rttp.send_time);
				if ( rtt < MIN_RTT_PRECISION )
					rtt = MIN_RTT_PRECISION;
				baseRoundTripTime = rtt;

				averageRoundTripTime = rtt;
				cummulativeRtt = rtt;
				rttCount = 1;
				shortRoundTripTimeAccumulator = rtt;
				shortRoundTripTimeCounter = 1;
				longRoundTripTimeAccumulator = rtt;
				longRoundTripTimeCounter = 1;
				rttp.entry_valid = false;
				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_CONNECT);

				// Send the receiver a connect response

				setState(State.CONNECT_CMPLT_WAIT);
				send_transport_ack();
			}
			break;
		default:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Discarding received transport connect packet:  The session is not in the correct state.");
			return;
		}
	}

	/**
	 *
	 * 	Processes an incoming transport ack packet.
	 *
	 * @param
	 *           packet The arrived packet
	 */
	void process_transport_ack( DatagramBuffer dgb ) throws IOException{
		long currTime;
		DatagramBuffer pkg;

		// Ignore the ack if we are not in a sending state

		switch( state ) {
		case CONNECTING:
		case IDLE:
		case TERMINATING:
		case CONNECT_CMPLT_WAIT:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer(
						new StringBuilder()
						.append("Discarding received transport ack packet - wrong state ").append(state).append(": ")
						.append(" ack_sq=").append(TransportAck.ack_seq(dgb)).append(" ")
						.append("data_sq=").append( TransportAck.cpkt_sequence(dgb)).append(" ")
						.append("rtt=").append(TransportAck.round_trip_time(dgb)).toString());
			return;
		default:
			break;
		}

		if (simulateAckLoss > 0) {
			--simulateAckLoss;
			return;
		}

		++ackPktsReceived;

		int unacked = TransportAck.cpkt_sequence(dgb) - sendWindowLeftSeq;
		if (unacked < 0)
			unacked += SEQ_NUM_MAXIMUM;

		if (protocolLog.isLoggable(Level.FINEST)) {
			protocolLog.finest(
					new StringBuilder()
					.append("Received a transport ack packet: ")
					.append(" ack_sq=").append(TransportAck.ack_seq(dgb))
					.append(" data_sq=").append(TransportAck.cpkt_sequence(dgb))
					.append(" rtt=").append(TransportAck.round_trip_time(dgb))
					.append(" seqGap=").append(unacked)
					.append(" window_size=").append(TransportAck.window_size(dgb))
					.append(" bandwidth=").append(TransportAck.bandwidth(dgb)).toString());
		}

		// Now do some specific actions, depending on the state of the connection
		currTime = System.nanoTime() / 1000;

		switch( state ) {
		case ACCEPT_CMPLT_WAIT:
		{
			// Evaluate the acknowledgment and if it is the right one, then switch to the connected state
			int unackedCount;
			if ( protocolVersion <  5)
				unackedCount = TransportAck.cpkt_sequence(dgb) - ((sendCurrentSeq == 0)?SEQ_NUM_MAXIMUM - 1:sendCurrentSeq - 1);
			else
				unackedCount = TransportAck.cpkt_sequence(dgb) - sendCurrentSeq;

			if (unackedCount == 0) {
				// Compute the current roundTripTime in microseconds
				int rtt = TransportAck.round_trip_time(dgb);
				if ( rtt < MIN_RTT_PRECISION )
					rtt = MIN_RTT_PRECISION;
				baseRoundTripTime = rtt;
				averageRoundTripTime = rtt;
				cummulativeRtt = rtt;
				rttCount = 1;
				shortRoundTripTimeAccumulator = rtt;
				shortRoundTripTimeCounter = 1;
				longRoundTripTimeAccumulator = rtt;
				longRoundTripTimeCounter = 1;

				udpNegotiatedFlowWindowSize = TransportAck.window_size(dgb);
				setSendWindowSize(udpNegotiatedFlowWindowSize);
				setRecvWindowSize(udpNegotiatedFlowWindowSize);

				recvStalled = true;
				ackInterval = IDLE_ACK_TIMER;
				nextAckTime = currTime + ackInterval;
				recvRateBaseTime = 0;
				lastCpktRecvTime = 0;
				recvRateBaseCpktCount = 0;
				recvRate = 0;

				setState(State.CONNECTED);
				send_transport_ack2(TransportAck.ack_seq(dgb));
				lastAckRecvdSeq = TransportAck.cpkt_sequence(dgb);
				event.signalAll();
				enable_udp_send();
			}
			break;
		}
		case CONNECTED:
		case CLOSE_PENDING:
		case CLOSING:
		{
			int cidx = TransportAck.ack_seq(dgb) - last_ack_seq;
			if (cidx < 0) {
				cidx += ACK_SEQ_NUM_MAX;
			}
			if (cidx < 1 || cidx > ACK_SEQ_NUM_THRESHOLD) { // We have already done this one
				return;
			}

			int ackedPacketCount = 0;
			if (lastAckRecvdSeq == TransportAck.cpkt_sequence(dgb))
				++lastAckRecvdSeqCount;
			else {
				lastAckRecvdSeq = TransportAck.cpkt_sequence(dgb);
				lastAckRecvdSeqCount = 1;
			}

			cidx = find_appropriate_sri_block(TransportAck.cpkt_sequence(dgb));
			if (cidx >= 0) {
				send_rate_info sri = sri_array[cidx];
				ackedPacketCount = TransportAck.cpkt_sequence(dgb) - lastAckRecvdSeq;
				if (ackedPacketCount < 0)
					ackedPacketCount += SEQ_NUM_MAXIMUM;

				sri.sri_recv_bandwidth_accumulator += TransportAck.bandwidth(dgb);
				++sri.sri_recv_bandwidth_counter;
				sri.sri_recv_acked_pkt_accumulater += ackedPacketCount;

				if (cidx != sri_last_acked_idx) {

					// We are going to apply this ack to all of the blocks up to the one specified

					int idx = sri_last_acked_idx;
					while (idx != cidx) {
						send_rate_info prev = sri_array[idx];
						prev.sri_recv_bandwidth_accumulator += TransportAck.bandwidth(dgb);
						++prev.sri_recv_bandwidth_counter;
						prev.sri_recv_acked_pkt_accumulater += ackedPacketCount;
						check_send_rate(idx);
						if ((++idx) == sri_array_size)
							idx = 0;
					}
					sri_last_acked_idx = cidx;
				} else if (TransportAck.cpkt_sequence(dgb) == sri.sri_last_sequence) {
					check_send_rate(sri_last_acked_idx);
					if ((++sri_last_acked_idx) == sri_array_size)
						sri_last_acked_idx = 0;
				}
			}

			boolean windowOpened = false;
			// If the receiver flow window size has changed, then adjust what we have

			if (sendWindowSize != TransportAck.window_size(dgb)) {
				if (TransportAck.window_size(dgb) > sendWindowSize)
					windowOpened = true;
				setSendWindowSize(TransportAck.window_size(dgb));
			}

			// Provide feedback to the remote agent to compute the actual roundTripTime

			send_transport_ack2(TransportAck.ack_seq(dgb));

			receiverRoundTripTime = TransportAck.round_trip_time(dgb);

			// Remove all packets from the window up to the one that was just acknowledged

			cidx = 0;
			ackedPacketCount = 0;
			if (unacked < sendWindowArraySize) {
				while (cidx <= unacked) {
					pkg = sendWindow[sendWindowLeftIndex];
					if (pkg != null) {
						sendWindow[sendWindowLeftIndex] = null;

						if ( pkg.isAcked() ) {
							cpktsAckedStats++;
							cpktBytesAckedStats += pkg.length();
						}
						// Account for all the cpkts that we received

						++cpktsAcked;
						cpktBytesAcked += pkg.length();

						buffers.putback(pkg); // Return it to the datagram buffer pool
					}
					++ackedPacketCount;
					sendWindowLeftSeq = (sendWindowLeftSeq + 1) % SEQ_NUM_MAXIMUM;
					++cidx;
					sendWindowLeftIndex = (sendWindowLeftIndex + 1) % sendWindowArraySize;
				}
				unackedPktCount -= ackedPacketCount;
			}

			if (protocolLog.isLoggable(Level.FINEST))
				protocolLog.finest(
						new StringBuilder()
						.append("Additional ack packet info: ")
						.append(" win_size=").append(TransportAck.window_size(dgb)).append(" ")
						.append("bandwidth=").append(TransportAck.bandwidth(dgb)).append(" ")
						.append("removed=").append(ackedPacketCount).append(" ")
						.append("unacked_count=").append(unackedPktCount).toString());

			// If we were stalled we can continue now

			long expTimeDelta = receiverRoundTripTime + MIN_ROUND_TRIP_TIME;  // wait for roundtrip + RTT precision before expiration
			if (sendInterval > expTimeDelta)
				expTimeDelta = sendInterval;

			long currentTime = System.nanoTime() / 1000;
			nextAckExpTime = currentTime + expTimeDelta;

			if ( sendStalled && (ackedPacketCount > 0 || windowOpened) ) {
				sendStalled = false;

				sendWindowStalledTime += currentTime - sendStalledStartTime;

				enable_udp_send();
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Send flow window space available: rate=" + ((1000000 / sendInterval) * payloadSize)
					                   + ", winsize=" + sendWindowSize + " unacked=" + unackedPktCount);
				nextSendTime = currentTime;
			}

			// Reset the timer for printing the stats if necessary

			if ( currentTime > nextReportTime ) {
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer(
							"Send stats report: rate=" + ((1000000 / sendInterval) * payloadSize)
							+ ", winsize=" + sendWindowSize + " unacked=" + unackedPktCount +
							" stalled time=" + sendWindowStalledTime + " filled count=" + sendWindowFilledCount);
				nextReportTime += reportInterval;
			}
			break;
		}
		default:
			if (protocolLog.isLoggable(Level.FINEST))
				protocolLog.finest(
						new StringBuilder()
						.append("Additional ack packet info: ")
						.append(" win_size=").append(TransportAck.window_size(dgb)).append(" ")
						.append("bandwidth=").append(TransportAck.bandwidth(dgb)).append(" ")
						.append("unacked_count=").append(unackedPktCount).toString());
			// Note that we can still send the ACK2

			send_transport_ack2(TransportAck.ack_seq(dgb));
			break;
		}
	}

	/**
	 * Processes an incoming transport ack2 packet.
	 */
	void process_transport_ack2( DatagramBuffer dgb ) throws IOException{
		rtt_info rttp;

		// Ignore the ack2 if we are not in active send mode

		switch( state ) {
		case IDLE:
		case TERMINATING:
		case ACCEPTING:
		case CLOSE_WAIT:
		case CONNECTING:
		case ACCEPT_CMPLT_WAIT:
		case CLOSING:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Discarding received transport ack2 packet:  The session is not in the correct state");
			return;
		default:
			++ack2PktsReceived;
			break;
		}

		int rtt = -1;
		switch (state) {
		case CONNECT_CMPLT_WAIT:
		case CONNECTED:
		case CLOSE_PENDING:
			if ( TransportAck2.next_cnct_seq(dgb) == nextSenderSeq && recvWindowLeftSeq != nextSenderSeq )
				send_transport_nak();
			nextSenderSeq = TransportAck2.next_cnct_seq(dgb);

			rttp = rtt_info_array[(TransportAck2.ack_seq(dgb) & 0x7fffffff) % rtt_info_array_size];
			if ( rttp.entry_valid  ) {
				rtt = (int)((dgb.getReadAtTime()) - rttp.send_time);

				compute_moving_averages( rtt);

				// Now indicate that the entry has been used

				rttp.entry_valid = false;
				lastAckAcknowlegedSeq = rttp.sequence;
			}

			if (protocolLog.isLoggable(Level.FINEST))
				protocolLog.finest(
						"Received a transport ack2 packet: ack_sq=" + TransportAck2.ack_seq(dgb)
						+ " next_data_sq=" + TransportAck2.next_cnct_seq(dgb)
						+ " rtt="+ rtt);

			// Check to see whether we have not moved to the connected state yet and set the appropriate state and signal the awaiting thread
			if ( state == State.CONNECT_CMPLT_WAIT ) {
				setState(State.CONNECTED);
				event.signalAll();
				enable_udp_send();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Processes an incoming transport nack packet.
	 *
	 */
	void process_transport_nak( DatagramBuffer dgb ) {

		int delta_idx;
		int last_seq = 0;
		int n, first_seq, last_elem_idx;

		int entry_count;
		int nack_bytes, lost_count = 0;
		boolean append = false;
		boolean inRange = false;

		// Check the size of the packet to determine whether it is correct
		nack_bytes = TransportNak.entry_count(dgb) * 4;
		if ( dgb.length() < 8 || nack_bytes > payloadSize || (nack_bytes + TransportType.NAK.minimumSize() != dgb.length()) ) {
			if ( protocolLog.isLoggable(Level.WARNING) ) {
				protocolLog.warning("Discarding received transport nak packet: Invalid payload.");
			}

			return;
		}

		// Ignore nack if we are not in a sending state
		switch( state ) {
		case IDLE:
		case TERMINATING:
		case ACCEPTING:
		case CLOSE_WAIT:
		case CONNECTING:
		case ACCEPT_CMPLT_WAIT:
		case CONNECT_CMPLT_WAIT:
		case CLOSE_PENDING:
		case CLOSING:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Discarding received transport nak packet:  The session is not in the correct state");
			return;
		default:
			break;
		}

		++nakPktsReceived;

		entry_count = TransportNak.entry_count(dgb);

		loss_report report;
		if ( (report = freeLossReports) == null )
			report = new loss_report();
		else
			freeLossReports = report.lrpt_next;

		// A sequence with the sign bit set starts a range that ends with the next entry
		int[] sequences = TransportNak.sequences(dgb);
		for ( n = 0; n < entry_count; ++n) {
			report.lrpt_entries[n] = sequences[n];

			if (inRange) {
				if ((report.lrpt_entries[n] & 0x80000000) != 0) {
					report.lrpt_entries[n-1] &= 0x7fffffff;
					last_seq = report.lrpt_entries[n] & 0x7fffffff;
					++lost_count;
				} else {
					delta_idx = report.lrpt_entries[n] - last_seq;
					if (delta_idx < 0)
						delta_idx = delta_idx + SEQ_NUM_MAXIMUM + 1;
					else
						++delta_idx;

					inRange = false;
					lost_count += delta_idx;
				}
			} else if ((report.lrpt_entries[n] & 0x80000000) != 0) {
				last_seq = report.lrpt_entries[n] & 0x7fffffff;
				inRange = true;
			} else
				++lost_count;
		}

		report.lrpt_count = entry_count;
		report.lrpt_idx = 0;
		report.lrpt_offset = 0;

		first_seq = report.lrpt_entries[0] & 0x7fffffff;
		last_elem_idx = report.lrpt_count - 1;
		last_seq = report.lrpt_entries[last_elem_idx];

		if ( protocolLog.isLoggable(Level.FINER) )
			protocolLog.finer("Received a transport nak packet: " + " lost_count= " + lost_count + ", first_lost_sq=" + first_seq + ", last_lost_sq=" + last_seq);

		// If an existing report overlaps the new one, the new report replaces the whole list
		loss_report r;
		r = lossReportList;

		while (r != null){
			delta_idx = r.lrpt_entries[r.lrpt_count - 1] - first_seq;
			if (delta_idx < 0)
				delta_idx += SEQ_NUM_MAXIMUM;
			if (delta_idx < SEQ_NUM_MAXIMUM / 2) {
				append = true;
				break;
			}
			r = r.lrpt_next;
		}

		if (append) {
			while ((r = lossReportList) != null ) {
				lossReportList = r.lrpt_next;
				if (lossReportList == null) {
					lossReportListEnd = null;
				}

				r.lrpt_next = freeLossReports;
				freeLossReports = r;
			}
		}

		report.lrpt_next = null;
		if (lossReportListEnd == null) {
			lossReportList = report;
		} else {
			lossReportListEnd.lrpt_next = report;
		}
		lossReportListEnd = report;

		// If the next send is far off, move it up, otherwise just wake the sender
		long currTime = System.nanoTime() / 1000;

		if ((nextSendTime - currTime) > burstQuantum) {
			enable_udp_send();
		} else
			enable_udp_send_without_send_time_change();
	}

	/**
	 * Processes an incoming keepalive packet.
	 *
	 */
	void process_transport_keepalive( DatagramBuffer dgb ) throws IOException {

		protocolLog.finer("Received transport keep alive packet.");
		++kpalvPktsReceived;
		send_transport_keepalive();
	}

	/**
	 * Processes an incoming shutdown packet.
	 *
	 */
	void process_transport_shutdown( DatagramBuffer dgb ) throws IOException {

		if (dgb.length() != 1) {
			protocolLog.warning("Discarding received shutdown packet: packet length not 1.");
			return;
		}

		protocolLog.fine("Received shutdown packet.");

		++shtdnPktsReceived;

		// Handle this packet based upon the state of the session
		switch( state ) {
		case CONNECTING:
			lastError = new ConnectionRefusedException();
			setState(State.TERMINATING);
			event.signalAll();
			break;
		case ACCEPT_CMPLT_WAIT:
		case CONNECT_CMPLT_WAIT:
			lastError = new ConnectionResetException();
			setState(State.TERMINATING);
			event.signalAll();
			break;
		case CONNECTED:
			lastError = new ConnectionResetException();
			setState(State.CLOSE_WAIT);
			send_transport_shutdown();
			break;
		case CLOSE_PENDING:
			setState(State.TERMINATING);
			send_transport_shutdown();
			break;
		case CLOSING:
			setState(State.TERMINATING);
			event.signalAll();
			break;
		default:
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Discarding received transport shutdown packet:  Invalid state.");
			break;
		}
	}

	/**
	 * Processes an incoming transport rejection
	 *
	 */
	void process_transport_reset( DatagramBuffer dgb )  {

		protocolLog.fine("Received a transport reset packet.");

		++rstPktsReceived;

		// Handle this packet based upon the state of the session
		switch( state ) {
		case CONNECTING:
			lastError = new ConnectionResetException();
			setState(State.TERMINATING);
			event.signalAll();
			break;
		case ACCEPT_CMPLT_WAIT:
		case CONNECT_CMPLT_WAIT:
			lastError = new ConnectionResetException();
			setState(State.TERMINATING);
			event.signalAll();
			break;
		case CONNECTED:
			lastError = new ConnectionResetException();
			setState(State.CLOSE_WAIT);
			break;
		case CLOSE_PENDING:
			setState(State.TERMINATING);
			break;
		case CLOSING:
			setState(State.TERMINATING);
			event.signalAll();
			break;
		default:
			break;
		}

		if (state == State.CONNECTING)
			 abort(new ConnectionRefusedException());
		else
			 abort(new ConnectionResetException());
	}

	boolean demux_received_connection_packet(DatagramBuffer dgb) {
		UdpConnection conn;

		dgb.owner = "demux_received_connection_packet";

		if (connectionTable[ConnectionPacket.tgt_id(dgb)] != null
				&& (conn = connectionTable[ConnectionPacket.tgt_id(dgb)]).isActive()) {
			if ( protocolLog.isLoggable(Level.FINEST) )
				protocolLog.finest(
						new StringBuilder()
						.append("Demuxed a ").append(dgb.packetType()).append(" packet ").append(conn.lclCid).append("<-").append(ConnectionPacket.src_id(dgb)).append(":  ")
						.append("sq=").append(ConnectionPacket.sequence(dgb)).toString());

			// The packet goes to the input connection
			switch (dgb.packetType()) {

			case CONNECT:
				return conn.process_cpkt_connect(dgb);
			case DATA:
				return conn.process_cpkt_data(dgb);
			case SHUTDOWN:
				return conn.process_cpkt_shutdown(dgb);
			case RESET:
				return conn.process_cpkt_reset(dgb);

			default:
				break;
			}
		}

		if ( protocolLog.isLoggable(Level.FINER) )
			protocolLog.finer(
					new StringBuilder()
					.append("Discarding received connection packet ").append(ConnectionPacket.tgt_id(dgb)).append("<-").append(ConnectionPacket.src_id(dgb)).append(": ")
					.append(" seq=").append(ConnectionPacket.sequence(dgb)).append(",")
					.append(" win_left=").append( recvWindowLeftSeq).append(",")
					.append(" The connection is not in the correct state").toString());

		// Give the packet back to the datagram buffer cache
		buffers.putback(dgb);

		return true;
	}

	private DatagramBuffer get_next_lost_packet() {

		DatagramBuffer pkt;
		int idx;

		// Always send the blocked resend packet here
		if ( (pkt = blockedResendPacket) != null ) {
			blockedResendPacket = null;
			return pkt;
		}

		// Get the first loss report
		loss_report report = lossReportList;
		if (report == null)
			return null;

		// Find the next packet on the loss list that is still in the window
		while (report.lrpt_idx < report.lrpt_count) {
			// lrpt_offset is the position within the range that starts at lrpt_idx

			idx = report.lrpt_entries[report.lrpt_idx];
			if (idx < 0) {
				idx &= 0x7fffffff; // Get the actual sequence number
				int next_idx = report.lrpt_entries[report.lrpt_idx + 1];
				idx = (idx + report.lrpt_offset) % SEQ_NUM_MAXIMUM;

				// We are in a range - do this one and update the counters

				if ((idx + 1) % SEQ_NUM_MAXIMUM == next_idx) {
					report.lrpt_offset = 0;
					report.lrpt_idx += 1;
				} else
					++report.lrpt_offset;
			} else {
				report.lrpt_offset = 0;
				report.lrpt_idx += 1;
			}

			// If this was the last one, then put the report on the free list
			if (report.lrpt_idx == report.lrpt_count) {
				lossReportList = report.lrpt_next;
				if (lossReportList == null) {
					lossReportListEnd = null;
				}
				report.lrpt_next = freeLossReports;
				freeLossReports = report;
			}

			// Resend the packet if it is still within the window
			idx -= sendWindowLeftSeq;
			if ( idx < 0 )
				idx += SEQ_NUM_MAXIMUM;
			if ( idx < SEQ_NUM_THRESHOLD ) {
				idx = (sendWindowLeftIndex + idx) % sendWindowArraySize;
				pkt = sendWindow[idx];

				return pkt;
			}
		}
		return null;
	}

	/**
	 * Locks the lock
	 */
	void lock() {
		if (sessionLog.isLoggable(Level.FINEST))
			sessionLog.finest("Waiting for the session lock: " + Thread.currentThread().getStackTrace()[2]);

		try {
			lock.lockInterruptibly();
		} catch(IllegalMonitorStateException e) {
			e.printStackTrace();
			throw e;
		} catch(InterruptedException e) {
			sessionLog.fine("The wait for the session lock was interrupted.");
			return;
		}

		if ( sessionLog.isLoggable(Level.FINEST) )
			sessionLog.finest("Obtained the session lock: " + Thread.currentThread().getStackTrace()[2]);
	}

	/**
	 * Unlocks the lock
	 */
	void unlock() {
		if (sessionLog.isLoggable(Level.FINEST))
			sessionLog.finest("Released the session lock: " + Thread.currentThread().getStackTrace()[2]);

		try {
			lock.unlock();
		} catch(IllegalMonitorStateException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Enables an out of bounds send
	 *
	 */
	void enable_udp_send() {

		nextSendTime = System.nanoTime() / 1000;

		enable_udp_send_without_send_time_change();
	}

	/**
	 * Enables an out of bounds send
	 *
	 */
	void enable_udp_send_without_send_time_change() {

		if ( udpThread != null && udpThread.isAlive())
			udpThread.wakeup();
	}

	/**
	 * Aborts the session with the given error and wakes up any waiting threads.
	 */
	void abort( IOException lastError ) {
		try {
			lock();

			State oldState = state;
			this.lastError = lastError;
			udpTerminating = true;

			setState(State.TERMINATING);

			// Now wakeup the user's thread if it is waiting for us
			event.signal();

			// Wakeup any UDP waiting threads if they are waiting for us
			synchronized( udpSelectWaitList ) {
				for ( select_wait_blk p : udpSelectWaitList ) {
					p.posted = true;
					p.event.signal();
				}
				udpSelectWaitList.clear();
			}

			// If we have started closing, then do not report the error
			if (oldState == State.CLOSE_PENDING
					|| oldState == State.CLOSE_WAIT
					|| oldState == State.CLOSING
					|| oldState == State.TERMINATING)
				return;

			if (lastError != null && engine != null) {
				engine.addError(lastError);
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Set the protocol version to use in this outgoing connection we decide the min protocol version between the other side and this side (us)
	 */
	boolean  set_negotiated_parameters(int protVersion, int payloadSize, int udpFlowWinSize, int initSeqNo) {

		// If the remote side does not support a version that we do, then reject it

		if (protVersion < MIN_PRTCL_VERSION) {
			lastError = new ProtocolException("Protocol version too low: " + protVersion);
			return (false);
		}

		switch(state) {
		case CONNECTING:
			if ( protVersion > MAX_PRTCL_VERSION || payloadSize > MAX_PAYLOAD ) {
				lastError = new ProtocolException("Protocol version too high: " + protVersion);
				return false;
			}
			break;
		case ACCEPT_CMPLT_WAIT:
			if ( protVersion > MAX_PRTCL_VERSION )
				protVersion = MAX_PRTCL_VERSION;
			if ( payloadSize > MAX_PAYLOAD )
				payloadSize = MAX_PAYLOAD;
			break;
		default:
			break;
		}

		if ( state == State.CONNECT_CMPLT_WAIT )
			protVersion = MAX_PRTCL_VERSION;

		// Save the negotiated parameters

		this.protocolVersion = protVersion;
		this.payloadSize = payloadSize;

		// Recompute min/max send intervals based upon the new payload size

		recompute_send_interval_limits();

		sendInterval = INITIAL_SEND_INTERVAL;
		if (sendInterval < minSendInterval)
			sendInterval = minSendInterval;
		if (sendInterval > maxSendInterval)
			sendInterval = maxSendInterval;

		if (buffers.expandFreeList(getMaxRecvQueue() + getMaxSendQueue()) != getMaxRecvQueue() + getMaxSendQueue()) {
			abort(new IOException("Out of memory"));
			return false;
		}

		setRecvWindowSize(udpFlowWinSize);
		setSendWindowSize(udpFlowWinSize);
		udpNegotiatedFlowWindowSize = udpFlowWinSize;

		if ( sessionLog.isLoggable(Level.FINER) )
			sessionLog.finer("Negotiated receive window size of " + recvWindowSize
					+ ", send window size of " + sendWindowSize);

		// Initialize the receive sequences from the initial sequence of the other side

		recvInitialSeq = initSeqNo;
		recvCurrentSeq = initSeqNo - 1;
		if (recvCurrentSeq < 0) {
			recvCurrentSeq += SEQ_NUM_MAXIMUM;
		}
		lastAckRecvSeq = recvCurrentSeq;
		lastAckAcknowlegedSeq = recvCurrentSeq;
		recvWindowLeftSeq = recvInitialSeq;
		lastAckSentSeq = recvCurrentSeq;

		nextSenderSeq = initSeqNo;

		bestSustainedInterval = MAX_SEND_INTERVAL;
		minProbedInterval = MAX_SEND_INTERVAL;


		// Fill in the intial send rate information stuff

		sri_array_idx = 0;
		sri_last_acked_idx = 0;

		send_rate_info sndRate = sri_array[sri_array_idx];
		sndRate.sri_first_sequence = sendCurrentSeq;
		sndRate.sri_start_time = System.nanoTime() / 1000;
		sndRate.sri_send_interval = sendInterval;
		sndRate.sri_flags = SRI_ENTRY_VALID | SRI_INITIAL_ENTRY;

		sndRate.sri_pkts_send_count = quickstartBurstSize;
		sndRate.sri_pkts_remaining = sndRate.sri_pkts_send_count;
		sendRateCaptureInterval = FAILED_QUCIKSTART_INTERVAL;

		if ( sessionLog.isLoggable(Level.FINER) )
			sessionLog.finer("The send interval is set to " + sendInterval
					+ " microseconds, initial negotiated rate");

		return true;
	}

	/**
	 * Returns a set of packet sequences that have been lost or are missing given the idle time interval
	 * @param maxCount
	 *
	 * @param lostCount
	 *            its first element receives the total number of lost packets
	 * @return an array of up to maxCount lost sequence numbers, a sequence with the sign bit set starts a range
	 */
	int[] get_lost_packet_sequences(int maxCount, int[] lostCount) {

		int[] lost = new int[maxCount];
		int totalLost = 0;
		int count = 0;

		// Start out at the expected start of the recieve window
		int cseq = recvWindowLeftSeq;

		// See if we need to backoff the lost packet detection because a NACK has been sent recently
		long currTime = System.nanoTime() / 1000;
		int rtt = 0;

		if ( shortRoundTripTimeCounter == 0 )
			rtt = MIN_RTT_PRECISION;
		else
			rtt = shortRoundTripTimeAccumulator / shortRoundTripTimeCounter;

		// Prune the nak descriptors that are already left of the receive window

		nak_descriptor descriptor;
		while ((descriptor = nakDescriptorList) != null) {
			cseq = descriptor.nakd_lastSequence;
			int dist = cseq - recvWindowLeftSeq;
			if ( dist < 0 )
				dist += SEQ_NUM_MAXIMUM;
			if ( dist > SEQ_NUM_THRESHOLD ) {   // Then nakDescriptor is expired
				nakDescriptorList = descriptor.nakd_next;
				if ( nakDescriptorList == null ) {
					nakDescriptorListEnd = null;
					cseq = recvWindowLeftSeq;
				}

				descriptor.nakd_next = freeNakDescriptors;
				freeNakDescriptors = descriptor;
			} else {
				if ( currTime - descriptor.nakd_sendTime > rtt + MIN_RTT_PRECISION ) {
					// The last nak is old enough to be repeated, so drop all descriptors

					while ((descriptor = nakDescriptorList) != null) {
						nakDescriptorList = descriptor.nakd_next;

						descriptor.nakd_next = freeNakDescriptors;
						freeNakDescriptors = descriptor;
					}

					nakDescriptorListEnd = null;
					cseq = recvWindowLeftSeq;
				} else {
					// Push cseq over the nak range so that we do not emit unnecessary entries
					cseq = (nakDescriptorListEnd.nakd_lastSequence + 1) % SEQ_NUM_MAXIMUM;
				}
				break;
			}
		}

		// last_seq is the highest valid receiver sequence number

		int last_seq = recvCurrentSeq - (int) Math.floor( (double) pktsInLastAckInterval * nakDelay / 10000.0 );
		if ( last_seq < 0 )
			last_seq += SEQ_NUM_MAXIMUM;
		int t = last_seq + 1 - cseq; // Number of packets from this position to the end of the range
		if ( t < 0 )
			t += SEQ_NUM_MAXIMUM;

		if ( t > 0 && t < SEQ_NUM_THRESHOLD ) {
			// Get the start of the range we are interested in
			int idx = cseq;

			int widx = cseq - recvWindowLeftSeq;
			if (widx < 0)
				widx += SEQ_NUM_MAXIMUM;

			widx = (recvWindowLeftIndex + widx) % recvWindowArraySize;

			// Examine each packet in turn to see whether it is present or not
			int lastRangeStart = -1;
			for (int i = 0; i < t && count < maxCount; ++i) {
				if (recvWindow[widx] == null) {
					if (lastRangeStart == -1) {
						// The first hole of a possible range
						lost[count] = idx;
						lastRangeStart = count;
						count++;
						totalLost++;
					} else {
						// Mark the range start with the sign bit and keep the latest hole as the range end
						lost[lastRangeStart] |= 0x80000000;
						lost[count] = idx;
						totalLost++;
					}
				} else if (lastRangeStart != -1) {
					// We found a packet after the hole, terminate this range
					if ((lost[lastRangeStart] & 0x80000000)!=0) {
						count++;
					}
					lastRangeStart = -1;
				}
				idx = (idx + 1) % SEQ_NUM_MAXIMUM;
				widx = (widx + 1) % recvWindowArraySize;
			}
			if (lastRangeStart != -1 && (lost[lastRangeStart] & 0x80000000)!=0) {
				count++;
			}
		}

		lostCount[0] = totalLost;

		// Remember the range that we are about to nak
		if ( count > 0 ) {
			nak_descriptor freeNakDesc;
			if ( (freeNakDesc = freeNakDescriptors) != null ) {
				freeNakDescriptors = freeNakDesc.nakd_next;
			} else {
				freeNakDesc = new nak_descriptor();
			}
			freeNakDesc.nakd_firstSequence = lost[0] & 0x7fffffff;
			freeNakDesc.nakd_lastSequence = lost[count - 1];
			freeNakDesc.nakd_sendTime = currTime;
			freeNakDesc.nakd_next = null;

			if (nakDescriptorListEnd == null) {
				nakDescriptorList = freeNakDesc;
			} else {
				nakDescriptorListEnd.nakd_next = freeNakDesc;
			}
			nakDescriptorListEnd = freeNakDesc;
		}

		return Arrays.copyOf(lost, count);
	}

	/**
	 * Used to calculate the current amount of receive traffic being processed.
	 *
	 * @param flags - the flags in the packet
	 * @param currTime - the time of the current packet for statistics
	 * @param windowIdx - the index of the packet in the receive window
	 *
	 * @throws IOException 
	 */
	void check_recv_rate(int flags, long currTime, int windowIdx) throws IOException{
		long packetCount, messageDuration;
		boolean startLogging;

		++cpktsReceived;

		// If this is a quickstart packet, we will reset our timers, as the ones we have are no good.

		if (recvRateBaseTime == 0 || (flags & CPKT_INITIAL_MEASURMENT_START) != 0) {
			recvRateBaseTime = currTime;
			recvRateBaseCpktCount = cpktsReceived;
			if ((flags & CPKT_INITIAL_MEASURMENT_START) != 0 && !quickstartRecvRateMeasurement) {
				quickstartRecvRateMeasurement = true;

				// Prepare to find the sequence at the end of the quick start burst
				quickstartEndWindowIdx = -1;

				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_INITIAL_START);

				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Quickstart receive rate measurement begins");
			}
		}

		// Packets might be lost, so each time we check whether the receive window is filled up to the quick start burst end packet

		if ((flags & CPKT_INITIAL_MEASURMENT_STOP) != 0 || (quickstartRecvRateMeasurement && quickstartEndWindowIdx != -1 ) ) {

			if ( (flags & CPKT_INITIAL_MEASURMENT_STOP) != 0)
				quickstartEndWindowIdx = windowIdx;

			// See if we have the full burst on hand

			windowIdx = recvWindowLeftIndex;
			while ( windowIdx != quickstartEndWindowIdx ) {
				if ( recvWindow[windowIdx] != null ) {
					windowIdx = (windowIdx + 1) % recvWindowArraySize;
					continue;
				}

				if ( !quickstartRecvRateMeasurement ) {
					quickstartRecvRateMeasurement = true;
				}

				// Found a hole in the quickstart range
				break;
			}

			packetCount = cpktsReceived - recvRateBaseCpktCount;
			messageDuration = currTime - recvRateBaseTime;
			if (windowIdx == quickstartEndWindowIdx) {    // There were no missing packets
				if ( messageDuration == 0 ) {
					recvRate = 10;
				} else {
					recvRate = (int) ((packetCount * 1000000) / messageDuration);
				}
				quickstartRecvRateMeasurement = false;
				quickstartEndWindowIdx = -1;

				recvRateAccumulator = recvRate;
				recvRateAccumCount = 1;
				recvRateBaseTime = 0;
				recvRateBaseCpktCount = 0;

				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Quickstart receive rate measurement completes with a receive rate of "
								+ recvRate + " packets/sec (" + recvRate * payloadSize
								+ " bytes/sec),  measurement time " + messageDuration
								+ " us, packet count " + packetCount);

				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_INITIAL_END);

				quickstartRecvRateMeasurement = false;

				// Force an ACK so that the other side can get a window update, and proceed
				send_transport_ack();
				return;
			}

			// Packets of the quickstart burst are missing, report them

			int pktRate = 0;

			if (messageDuration > 0) {
				pktRate = (int) ((packetCount * 1000000) / messageDuration);
			}

			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer("Quickstart receive rate measurement broken at a receive rate of "
								+ pktRate + " packets/sec (" + pktRate * payloadSize
								+ " bytes/sec),  measurement time " + messageDuration
								+ " us, packet count " + packetCount);

			send_transport_nak();
			return;
		}

		if (quickstartRecvRateMeasurement) {

			messageDuration = currTime - recvRateBaseTime;
			packetCount = cpktsReceived - recvRateBaseCpktCount; 

			startLogging = (messageDuration > MIN_RTT_PRECISION && packetCount >= 4) || messageDuration > MAX_SR_CAPTURE_INTERVAL;


			if (startLogging) {
				int pktRate = 0;
				if (packetCount > 0)
					pktRate = (int) ((packetCount * 1000000) / messageDuration);

				recvRateAccumulator += pktRate;
				++recvRateAccumCount;
				recvRate = (int) (recvRateAccumulator / recvRateAccumCount);

				// Restart the average so that old spikes do not dominate it
				if ( recvRateAccumCount == 10) {
					recvRateAccumulator = recvRate;
					recvRateAccumCount = 1;
				}

				recvRateBaseTime = currTime;
				recvRateBaseCpktCount = cpktsReceived;
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Normal receive rate interval completes with receive rate of "
									+ pktRate + " packets/sec (" + (pktRate * payloadSize)
									+ " bytes/sec),  measurement time " + messageDuration
									+ " us, packet count " + packetCount);

				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("Running average receive rate is "
									+ recvRate + " packets/sec (" + (recvRate * payloadSize)
									+ " bytes/sec)");
				compute_new_recv_window_size(RECV_WIN_CALC_TYPE.RWC_NORMAL);
			}
		}
	}

	/**
	 * This routine is called anytime a we get a new round trip time available to compute a moving average
	 *
	 */
	void compute_moving_averages(int roundTripValue) {
		if (roundTripValue < MIN_RTT_PRECISION) {
			roundTripValue = MIN_RTT_PRECISION;
		}

		// We keep track of the best measured round trip
		if (roundTripValue < baseRoundTripTime)
			baseRoundTripTime = roundTripValue;

		// Update the average round trip time values and accumulate data for the various moving average time

		++rttCount;
		cummulativeRtt += roundTripValue;

		shortRoundTripTimeAccumulator += roundTripValue;
		shortRoundTripTimeCounter += 1;
		int shortRttAverageByCount = shortRoundTripTimeAccumulator / shortRoundTripTimeCounter;

		// If it is time to do a moving average computation, then do it

		if (shortRoundTripTimeCounter >= (ACK_SEQ_NUM_MAX >> 11)) {
			longRoundTripTimeAccumulator += shortRttAverageByCount;
			++longRoundTripTimeCounter;
			averageRoundTripTime = longRoundTripTimeAccumulator / longRoundTripTimeCounter;
			shortRoundTripTimeAccumulator = shortRttAverageByCount;
			shortRoundTripTimeCounter = 1;
			if (longRoundTripTimeCounter >= 8) {
				longRoundTripTimeAccumulator = averageRoundTripTime;
				longRoundTripTimeCounter = 1;
			}
		}
	}

	/**
	 * This routine is called when the current receive rate has been updated.
	 * This routine adjust the flow receive window size appropriately.
	 * The window holds the packets that arrive in one round trip time plus the nak delay,
	 * at the current receive rate.
	 */
	void compute_new_recv_window_size(RECV_WIN_CALC_TYPE type) {

		int newSize;

		newSize = recvWindowSize;

		long realRttUsec = baseRoundTripTime;
		if (realRttUsec < MIN_ROUND_TRIP_TIME) {
			realRttUsec = MIN_ROUND_TRIP_TIME;
		}

		int recvRate = this.recvRate;
		if(recvRate == 0) {
			recvRate = 1000000 / INITIAL_SEND_INTERVAL;
		}
		int minRecvRate = 1000000 / (int) maxSendInterval;
		if(recvRate < minRecvRate) {
			recvRate = minRecvRate;
		}

		// TODO These are probably wrong
		long recvRateFactor = 3, newFlowWindowSize;
		newFlowWindowSize = (int) Math.ceil(((double) realRttUsec
				+ nakDelay + MIN_RTT_PRECISION) * recvRate * recvRateFactor / 1000000);
		if ( newFlowWindowSize == 0 )
			newFlowWindowSize = 1;

		switch ( type ) {

		case RWC_CONNECT:
			newSize = INITIAL_RECV_WIN_SIZE;
			break;

		case RWC_INITIAL_START:
		case RWC_INITIAL_INTERMEDIATE:
			newSize = udpNegotiatedFlowWindowSize;
			break;

		case RWC_INITIAL_END:
			if ( newFlowWindowSize >= MAX_FLOW_WIN_SIZE )
				newFlowWindowSize = MAX_FLOW_WIN_SIZE - 1;
			newSize = (int)newFlowWindowSize;
			if (newSize < 4)
				newSize = 4;

			break;

		case RWC_NORMAL:
			if ( newFlowWindowSize >= recvWindowSize ) {
				if ( newFlowWindowSize >= MAX_FLOW_WIN_SIZE )
					newFlowWindowSize = MAX_FLOW_WIN_SIZE - 1;
				newSize = (int)newFlowWindowSize;
			} else {
				int n = (int) Math.ceil(recvWindowSize * .1); // 10% decrement
				if ( recvWindowSize - newFlowWindowSize > n )
					newSize = recvWindowSize - n;

				if (newSize < 4)
					newSize = 4;
			}
			break;

		case RWC_IDLE:
			int n = (int) Math.floor(recvWindowSize * .1); // 10% decrement
			if ( recvWindowSize - (int)newFlowWindowSize > n )
				newSize -= n;
			else
				newSize = (int)newFlowWindowSize;

			if (newSize < INITIAL_RECV_WIN_SIZE)
				newSize = INITIAL_RECV_WIN_SIZE;
			break;
		}

		if ( protocolLog.isLoggable(Level.FINEST) ) {
			protocolLog.finest(
					new StringBuilder()
					.append("New window size:  ").append(newSize).append(", ")
					.append("ack to ack2 rtt=").append(realRttUsec).append(", ")
					.append("current recv rate=").append(recvRate).append("%").toString());
		}

		setRecvWindowSize(newSize);
	}

	/**
	 * Re-compute the send bandwidth limits when the payload size has changed.
	 *
	 */
	void recompute_send_interval_limits() {
		long originalMinSendInterval, originalMaxSendInterval;

		// Recompute the session's minimum send interval based upon the maximum bandwidth
		// Keep in mind that if the ceiling has been set to zero, we use the minimum value.

		originalMinSendInterval = minSendInterval;

		if ( udpMaxBandwidth == 0 ) {
			minSendInterval = MIN_SEND_INTERVAL;
		} else {
			minSendInterval =  (long) Math.ceil(1000000.0 / ((double)udpMaxBandwidth / (double)payloadSize));
		}

		if (minSendInterval != originalMinSendInterval && protocolLog.isLoggable(Level.FINER))
			protocolLog.finer("The transport rate ceiling has been set to " + udpMaxBandwidth +" bytes/sec"
					+ " (minimum send interval will be " + minSendInterval
					+ " which is approx " + 1000000 / minSendInterval * payloadSize
					+ " bytes/sec for a payload size of " + payloadSize);

		// Recompute the session's maximum send interval based upon the minimum bandwidth
		// Keep in mind that if the floor has been set to zero, we use the maximum value.

		originalMaxSendInterval = maxSendInterval;

		if ( udpMinBandwidth == 0 ) {
			maxSendInterval = MAX_SEND_INTERVAL;
		} else {
			maxSendInterval =  (long) Math.ceil(1000000.0/ ((double)udpMinBandwidth / (double)payloadSize) );
		}

		if (maxSendInterval != originalMaxSendInterval && protocolLog.isLoggable(Level.FINER))
			protocolLog.finer("The transport rate floor has been set to " + udpMinBandwidth
					+ " bytes/sec (minimum send interval will be " + maxSendInterval
					+ " which is approx " + 1000000L / maxSendInterval * payloadSize
					+ " bytes/sec for a payload size of " + payloadSize);

		// Clip the session's send interval to the new limits

		if ( sendInterval < minSendInterval )
			sendInterval = minSendInterval;
		else if ( sendInterval > maxSendInterval )
			sendInterval = maxSendInterval;
	}

	/**
	 * Computes the number of packets in the capture interval for the given send rate block,
	 * adjusting the capture interval by factors of 2 if appropriate.
	 *
	 */
	void set_send_rate_packet_counts(send_rate_info sndRate) {

		sndRate.sri_pkts_send_count = (int) (sendRateCaptureInterval/ sndRate.sri_send_interval);
		if (sndRate.sri_pkts_send_count < MIN_PKTS_PER_SR_CAPTURE ) {
			do {
				sendRateCaptureInterval *= 2;
				sndRate.sri_pkts_send_count = (int) (sendRateCaptureInterval/ sndRate.sri_send_interval);
			} while (sndRate.sri_pkts_send_count < MIN_PKTS_PER_SR_CAPTURE);
		} else if (sndRate.sri_pkts_send_count >= MIN_PKTS_PER_SR_CAPTURE * 2) {
			while (sendRateCaptureInterval > MIN_SR_CAPTURE_INTERVAL) {
				sndRate.sri_pkts_send_count = (int) (sendRateCaptureInterval/ sndRate.sri_send_interval);
				if (sndRate.sri_pkts_send_count < MIN_PKTS_PER_SR_CAPTURE * 2)
					break;
				sendRateCaptureInterval /= 2;
			}
		}

		sndRate.sri_pkts_remaining = sndRate.sri_pkts_send_count;
		sndRate.sri_pkts_resent_count = 0;
		sndRate.sri_pkts_lost_count = 0;
		sndRate.sri_stalled_count = 0;
	}

	/**
	 * Records a send event in the current send rate block, moving on to the next block
	 * when all of the packets of the current one have been sent.
	 *
	 */
	send_rate_info capture_send_rate_info(SEND_RATE_INFO_TYPES type, int sri_first_sequence) {

		boolean countedMatch = false;		// Set to TRUE if the number of packets remaining becomes 0

		send_rate_info sndRate = sri_array[sri_array_idx];
		switch (type) {
		case PACKET_SENT:
		{
			long currTime = System.nanoTime() / 1000;
			// If this is the initial send capture, then we need to start it
			if ((sndRate.sri_flags & SRI_INITIAL_ENTRY) != 0 && sndRate.sri_pkts_remaining == sndRate.sri_pkts_send_count) {
				sndRate.sri_start_time = currTime;
				sndRate.sri_recv_bandwidth_accumulator = 0;
				sndRate.sri_recv_bandwidth_counter = 0;
				sndRate.sri_stalled_count = 0;
				sndRate.sri_pkts_lost_count = 0;
				sndRate.sri_pkts_resent_count = 0;
				sndRate.sri_first_sequence = sri_first_sequence;
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("SR capture: Starting initial rate capture interval "
							+ sri_array_idx + " at seq " + sri_first_sequence
							+ ", packet send count is " + sndRate.sri_pkts_send_count
							+ ", interval length is " + sendRateCaptureInterval + " ms");

				sendWindowSize = udpNegotiatedFlowWindowSize;
				if (protocolLog.isLoggable(Level.FINEST))
					protocolLog.finest("Quickstart send window size is " + sendWindowSize);
			}

			// Determine if all of the packets of this block have been sent
			if (--sndRate.sri_pkts_remaining <= 0) {
				countedMatch = true;
			}

			if (!countedMatch)
				return sndRate;

			sndRate.sri_last_sequence = sri_first_sequence;
			sndRate.sri_capture_time = currTime;
			sndRate.sri_flags |= SRI_SENDS_COMPLETE;

			if ((sndRate.sri_flags & SRI_INITIAL_ENTRY) != 0) {

				// Pause the sends until the results of the quickstart burst are in
				sendsPaused = true;

				if (protocolLog.isLoggable(Level.FINER))
					protocolLog.finer("SR capture: Sending complete for initial rate capture interval " + sri_array_idx
							+ ", ending seq is " + sndRate.sri_last_sequence + ", packet sent count is "
							+ sndRate.sri_pkts_send_count);
			} else {
				if (protocolLog.isLoggable(Level.FINER))
					protocolLog.finer("SR capture: Sending complete for "
							+ ((sri_array_idx % PROBE_INTERVAL == 0) ? "probe" : "regular") + " rate capture interval "
							+ sri_array_idx + ", ending seq is " + sndRate.sri_last_sequence
							+ ", packet sent count is " + sndRate.sri_pkts_send_count);
			}
			if ((sndRate.sri_flags & SRI_RATE_PROBE) != 0) {
				if (protocolLog.isLoggable(Level.FINER))
					protocolLog.finer("SR capture: Rate probe over, reverting to "
							+ ((1000000 / sendInterval) * payloadSize) + " bytes/second");
			}

			// Move on to the next block
			if (++sri_array_idx == sri_array_size) // Wrap around now
				sri_array_idx = 0;

			// Every PROBE_INTERVAL'th block is a rate probe

			boolean configureRateProbe = (sri_array_idx % PROBE_INTERVAL == 0);

			send_rate_info nextSndRateInfo = sri_array[sri_array_idx];
			nextSndRateInfo.reset();      // Put in a good known baseline
			nextSndRateInfo.sri_flags = SRI_ENTRY_VALID;
			nextSndRateInfo.sri_first_sequence = sendCurrentSeq;
			nextSndRateInfo.sri_start_time = currTime;
			nextSndRateInfo.sri_send_interval = sendInterval;

			if ( configureRateProbe ) {
				if ( (--probeSupressCount) >= 0 ) {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Rate probe suppressed " + (probeSupressCount + 1)
								+ " probe intervals left for settling");
				}
				else if ( sendsPaused ) {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Rate probe suppressed, sending is paused");
				}
				else if ( probesPaused ) {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer(
								"SR capture: Rate probe suppressed, no results from the last probe yet");
				} else {
					// Here we compute the probe rate
					long newSendInterval = (long) Math.floor(sendInterval / rateIncrementFactor[udpAggressiveness]);
					if ( newSendInterval < minSendInterval )
						newSendInterval = minSendInterval;

					if ( newSendInterval < sendInterval) {
						nextSndRateInfo.sri_send_interval = newSendInterval;
						nextSndRateInfo.sri_flags |= SRI_RATE_PROBE;
						if ( newSendInterval < minProbedInterval )
							minProbedInterval = newSendInterval;

						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("SR capture: Rate increase test from "
													+ ((1000000 / sendInterval) * payloadSize) + " bytes/second to "
													+ ((1000000 / newSendInterval) * payloadSize) + " bytes/second");
						probesPaused = true;
					}
					else {
						if (protocolLog.isLoggable(Level.FINER))
							protocolLog.finer("SR capture: Rate probe skipped - the proposed rate of "
									+ ((1000000 / newSendInterval) * payloadSize) + " bytes/second"
									+ " is not greater than the current rate of "
									+ ((1000000 / sendInterval) * payloadSize) + " bytes/second");
					}
				}
			}
			// Move the packets per capture down if appropriate
			set_send_rate_packet_counts( nextSndRateInfo);

			if ( sendsPaused ) {
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("SR capture: Delaying start of rate capture interval "
						+ sri_array_idx + " - awaiting results from the quickstart burst");

			} else {
				if ( protocolLog.isLoggable(Level.FINER) ) {
					protocolLog.finer("SR capture: Starting "
						+ (((sri_array_idx % PROBE_INTERVAL) == 0) ? "probe" : "regular") + " rate capture interval "
						+ sri_array_idx + " at seq " + nextSndRateInfo.sri_first_sequence
						+ ", packet send count is " + nextSndRateInfo.sri_pkts_send_count
						+ ", interval length is " + sendRateCaptureInterval + "ms");

					protocolLog.finer("SR capture: For this send rate interval the send interval will be "
						+ nextSndRateInfo.sri_send_interval + " which is approximately "
						+ ((1000000 / nextSndRateInfo.sri_send_interval) * payloadSize) + " bytes/second");
				}
			}
			return nextSndRateInfo;
		}

		case PACKET_RESENT:
			++sndRate.sri_pkts_resent_count;
			break;

		case SENDS_STALLED:
			++sndRate.sri_stalled_count;
			break;
		}

		return sndRate;
	}


	/**
	 * This routine is called when we match all of the acknowledgement packets that we expect to receive during a rate block.
	 */
	void check_send_rate(int block_idx) {

		double deltaTimeUs, pktsSent, nominalRate, estimatedRate;
		double packetLoss;

		long newSendInterval = 0;

		int scanIdx = block_idx % PROBE_INTERVAL;
		send_rate_info sndRate = sri_array[block_idx];

		if ( (sndRate.sri_flags & SRI_ENTRY_VALID) == 0 )
			return;

		double packetLossTol = (pktLossTolerance == 0)?
				packetLossTolerence[udpAggressiveness]:
				pktLossTolerance/100.0;
		deltaTimeUs = (sndRate.sri_capture_time - sndRate.sri_start_time);

		// The actual send rate of this block, in packets per second

		pktsSent = (sndRate.sri_pkts_send_count + sndRate.sri_pkts_resent_count)*1000000.0 / deltaTimeUs;
		nominalRate =1000000.0 / sndRate.sri_send_interval;

		// Estimate the receive rate from the bandwidth reported in the acks when available

		if (protocolVersion >= 5 && sndRate.sri_recv_bandwidth_accumulator != 0) {
			estimatedRate = (double)sndRate.sri_recv_bandwidth_accumulator / sndRate.sri_recv_bandwidth_counter;
		} else {
			long threshhold = sendRateCaptureInterval / 10000L;
			if ( threshhold > sndRate.sri_pkts_send_count )
				estimatedRate = nominalRate;
			else
				estimatedRate = (double) threshhold / sndRate.sri_recv_bandwidth_counter * nominalRate;
		}

		double recvRateTol = 0.0, newReceiveRateTolerance = newReceiveRateDegradationTolerance[udpAggressiveness],  oldReceiveRateTolerance = oldReceiveRateDegradationTolerance[udpAggressiveness];
		if ( protocolVersion >= 5 && sndRate.sri_pkts_send_count >= 10 ) {
			recvRateTol = newReceiveRateTolerance;
		} else {
			recvRateTol = oldReceiveRateTolerance;
		}

		// Compute percentage packet loss

		packetLoss = (double)sndRate.sri_pkts_lost_count / ((double)sndRate.sri_pkts_send_count + (double)sndRate.sri_pkts_lost_count);

		if ( (sndRate.sri_flags & SRI_INITIAL_ENTRY) != 0 ) {
			if ( protocolLog.isLoggable(Level.FINER) )
				protocolLog.finer(
						"SR capture: Information complete for rate capture interval ending seq "
							+ sndRate.sri_last_sequence
							+ ", recv/send=" + (int)Math.ceil(estimatedRate * 100.0 / nominalRate) + "%, "
							+ "packet_loss " + (int)Math.ceil(packetLoss * 100.0) + "%"
							+ ", scan index is " + block_idx);

			send_rate_info nextSndRateInfo = sri_array[sri_array_idx];	// The block that we are going to engage now
			nextSndRateInfo.sri_start_time = System.nanoTime();

			// Check to see if we need to repeat the capture because of packet loss
			if ( sndRate.sri_pkts_lost_count > 0 ) {
				// Halve the quick start burst and fall back to a slow send rate when it gets too small

				if ( (quickstartBurstSize = (quickstartBurstSize >> 1)) < MIN_QUICKSTART_BURST ) {
					quickstartBurstSize = QUICKSTART_BURST;
					sendInterval = FAILED_QUCIKSTART_INTERVAL;
					if (sendInterval > maxSendInterval)
						sendInterval = maxSendInterval;
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Decreasing the initial send rate to "
								+ ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
								+ "(packet loss " + Math.ceil(packetLoss * 100.0) + "%)");

					nextSndRateInfo.sri_send_interval = sendInterval;
					set_send_rate_packet_counts( nextSndRateInfo);

					if ( protocolLog.isLoggable(Level.FINER) ) {
						protocolLog.finer("SR capture: Starting regular rate capture interval "
								+ (sri_array_idx) + " at seq " + nextSndRateInfo.sri_first_sequence
								+ ", packet send count is " + nextSndRateInfo.sri_pkts_send_count
								+ ", interval length is " + sendRateCaptureInterval + " ms");
						protocolLog.finer("SR capture: The send rate for this interval "
								+ "will be " + ((1000000 / nextSndRateInfo.sri_send_interval) * payloadSize) + " bytes/second");
					}
					probeSupressCount = 1;

				} else {
					// Retry the initial capture with the smaller burst

					nextSndRateInfo.sri_pkts_remaining = nextSndRateInfo.sri_pkts_send_count = quickstartBurstSize;
					nextSndRateInfo.sri_send_interval = sendInterval;
					nextSndRateInfo.sri_flags |= SRI_INITIAL_ENTRY;

					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Will restart initial rate capture interval with a "
								+ "smaller quick start burst because of packet loss");
				}
			} else if ( sndRate.sri_stalled_count > 0 ) {
				// Retry the initial capture because sending stalled

				nextSndRateInfo.sri_pkts_remaining = nextSndRateInfo.sri_pkts_send_count = quickstartBurstSize;
				nextSndRateInfo.sri_send_interval = sendInterval;
				nextSndRateInfo.sri_flags |= SRI_INITIAL_ENTRY;

				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("SR capture: Will restart initial rate capture interval "
							+ "because sending stalled on the previous attempt");
			} else {
				if ( estimatedRate / nominalRate < 0.75 ) {
					sendInterval = (long) Math.ceil(sndRate.sri_send_interval / (estimatedRate/nominalRate));
					if ( sendInterval > maxSendInterval )
						sendInterval = maxSendInterval;
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Decreasing the initial send rate to "
							+ ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
							+ "(low bandwidth " + (int)Math.ceil(estimatedRate * 100.0 / nominalRate) + "%)");
				} else if ( estimatedRate / nominalRate > 1.25 ) {
					sendInterval = (long) Math.floor(sndRate.sri_send_interval / (estimatedRate / nominalRate));
					if ( sendInterval < minSendInterval )
						sendInterval = minSendInterval;
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Determined "
									 + "that the initial send rate was too low, "
									 + "increasing to " + ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
									 + "recv/send=" + Math.ceil(estimatedRate * 100.0 / nominalRate) + "%, "
									 + "packet_loss=" + Math.ceil(packetLoss * 100.0) + "%");

					if ( PROBE_INTERVAL - scanIdx < 2 )
						probeSupressCount = 1;
				} else {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: The send rate will remain at "
								+ ((1000000 / sendInterval) * payloadSize) + " bytes/second (interval rate was "
								+ ((1000000 / sndRate.sri_send_interval) * payloadSize) + " bytes/second) - "
								+ "the initial rate was acceptable");
					if ( PROBE_INTERVAL - scanIdx < 2 )
						probeSupressCount = 1;
				}

				// Fix up the next send rate entry; the array index has already been advanced

				nextSndRateInfo.sri_send_interval = sendInterval;
				set_send_rate_packet_counts( nextSndRateInfo);
				if ( protocolLog.isLoggable(Level.FINER) )
					protocolLog.finer("SR capture: Starting regular rate capture interval "
							+ sri_array_idx + " at seq " + nextSndRateInfo.sri_first_sequence
							+ ", packet send count is " + nextSndRateInfo.sri_pkts_send_count
							+ ", interval length is " + sendRateCaptureInterval
							+ " ms");
			}

			sendsPaused = false;
			enable_udp_send();
		} else {
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("SR capture: Information complete for "
						+ (((scanIdx) == 0) ? "probe" : "regular") + " rate capture " + block_idx
						+ " interval ending seq " + sndRate.sri_last_sequence
						+ ", recv/send=" + Math.ceil(estimatedRate * 100.0 / nominalRate) + "%, "
						+ "packet_loss " + Math.ceil(packetLoss * 100.0) + "%");

			if ( (sndRate.sri_flags & SRI_RATE_PROBE) != 0 ) {

				if ( sndRate.sri_stalled_count > 0 && estimatedRate / nominalRate < recvRateTol ) {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: The send rate will remain at "
								   + ((1000000 / sendInterval) * payloadSize) + " bytes/second "
								   + "(interval rate was " + ((1000000/sndRate.sri_send_interval)*payloadSize)
								   + " bytes/second) - sending stalled during the interval");
				} else if ( estimatedRate / nominalRate < recvRateTol ) {   // Bandwidth was too low
						// The performance was insufficient to warrant the probe, so suppress the next probes
						probeSupressCount = probeDelay[udpAggressiveness]/(sendRateCaptureInterval/MIN_SR_CAPTURE_INTERVAL);
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("SR capture: Rate probe of "
								+ ((1000000 / sndRate.sri_send_interval) * payloadSize) + " bytes/seconds "
								+ "was unsuccessful (" + "low bandwidth "
								+ Math.ceil(estimatedRate * 100.0 / nominalRate) + "%) "
								+ "- the next " + (probeSupressCount)
								+ " probe attempts will be supressed."
								+ "  Nominal=" + nominalRate + " actual=" + pktsSent);
				} else if ( packetLoss > packetLossTol) {
					// The performance was insufficient to warrant the probe, so suppress the next probes
					probeSupressCount = probeDelay[udpAggressiveness]/(sendRateCaptureInterval/MIN_SR_CAPTURE_INTERVAL);
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Rate probe of "
							+ ((1000000 / sndRate.sri_send_interval) * payloadSize) + " bytes/seconds "
							+ "was unsuccessful " + "(excessive packet loss "
							+ Math.ceil(packetLoss * 100.0) + "%) "
							+ "- the next " + (probeSupressCount) + " probe attempts will be supressed");
				} else if ( probeSupressCount > 0 ) {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: The send rate will remain at "
								+ ((1000000 / sendInterval) * payloadSize) + " bytes/second "
								+ "(interval rate was " + ((1000000 / sndRate.sri_send_interval) * payloadSize)
								+ " bytes/second) - "
								+ "the rate was decreased before the probe results were available");
				} else {
					sendInterval = sndRate.sri_send_interval;
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: Confirmed rate probe, "
									 + "increasing send rate to " + ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
									 + "recv/send=" + Math.ceil(estimatedRate * 100.0 / nominalRate) + "%, "
									 + "packet_loss=" + Math.ceil(packetLoss * 100.0) + "%");
				}
				probesPaused = false;
			} else {
				// See if we demand a rate change
				if ( estimatedRate / nominalRate < recvRateTol )    {  // Receive bandwidth decrease, always cut the rate a bit
					newSendInterval = (long) Math.ceil((double)sndRate.sri_send_interval / rateDecrementFactor[udpAggressiveness]);
					if ( newSendInterval > maxSendInterval )
						newSendInterval = maxSendInterval;
					if ( newSendInterval > sendInterval ) {
						if ( probeSupressCount <= 0 )
							probeSupressCount = probeDelay[udpAggressiveness]/(sendRateCaptureInterval/MIN_SR_CAPTURE_INTERVAL);

						sendInterval = newSendInterval;
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("SR capture: Decreasing the "
										 + "send rate to " + ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
										 + "(low bandwidth " + Math.ceil(estimatedRate * 100.0 / nominalRate) + "%)");
					} else {
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("SR capture: The send rate will remain at "
									 + ((1000000 / sendInterval) * payloadSize) + " bytes/second "
									 + "(interval rate was " + ((1000000/sndRate.sri_send_interval)*payloadSize)
									 + " bytes/second) - "
									 + "the rate has already been reduced below the interval send rate");
					}
				} else if ( packetLoss > packetLossTol ) {
					if (sndRate.sri_pkts_send_count < 100) {
						newSendInterval = sendInterval; // Small blocks only reduce the rate if more than 2 packets were lost
						if (sndRate.sri_pkts_send_count<50) {
							if (sndRate.sri_pkts_lost_count > 2)
								newSendInterval = (long) Math.ceil(sndRate.sri_send_interval / rateDecrementFactor[udpAggressiveness]);
						} else if (sndRate.sri_pkts_lost_count > 2)
							newSendInterval = (long) Math.ceil(sndRate.sri_send_interval / rateDecrementFactor[udpAggressiveness]);
					} else {
						newSendInterval = (long) Math.ceil(sndRate.sri_send_interval / rateDecrementFactor[udpAggressiveness]);
					}
					if ( newSendInterval > maxSendInterval )
						newSendInterval = maxSendInterval;
					if ( newSendInterval > sendInterval ) {
						if (probeSupressCount <= 0)
							probeSupressCount = probeDelay[udpAggressiveness] / (sendRateCaptureInterval / MIN_SR_CAPTURE_INTERVAL);
						sendInterval  = newSendInterval;
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer("SR capture: Decreasing the "
									 + "send rate to " + ((1000000 / sendInterval) * payloadSize) + " bytes/second, "
									 + "(packet loss " + Math.ceil(packetLoss * 100.0) + "%)");
					} else {
						if ( protocolLog.isLoggable(Level.FINER) )
							protocolLog.finer(
									"");
					}
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: The send rate will remain at "
									   + ((1000000 / sendInterval) * payloadSize) + " bytes/second "
									   + "(interval rate was " + ((1000000/sndRate.sri_send_interval)*payloadSize)
									   + " bytes/second) - "
									   + "the rate has already been reduced below the interval send rate");
				} else {
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer(""
						);
					if ( protocolLog.isLoggable(Level.FINER) )
						protocolLog.finer("SR capture: The send rate will remain at "
									 + ((1000000 / sendInterval) * payloadSize) + " bytes/second "
									 + "(interval rate was " + ((1000000/sndRate.sri_send_interval)*payloadSize) + " bytes/second) - "
									 + "the interval performance was acceptable");
					if ( sndRate.sri_send_interval < bestSustainedInterval )
						bestSustainedInterval = sndRate.sri_send_interval;
				}
			}
		}

		// Invalidate the block that has been checked

		sndRate.sri_flags &= ~SRI_ENTRY_VALID;
	}

	/**
	 * When we get an ack, we want to find the appropriate send rate block to apply this to
	 * We search the list until we find a block that satisfies this search
	 *
	 */
	int find_appropriate_sri_block(int data_seq) {

		int block_idx = sri_last_acked_idx;
		int distance = 0;

		send_rate_info sri = sri_array[block_idx];

		// Packets left of the initial range do not belong to any block

		if ( (sri.sri_flags & SRI_INITIAL_ENTRY) != 0 ) {
			distance = data_seq - sri.sri_first_sequence;
			if ( distance < 0 )
				distance += SEQ_NUM_MAXIMUM;
			if ( distance > SEQ_NUM_THRESHOLD )
				return -1;
		}

		while ( block_idx != sri_array_idx && (sri.sri_flags & SRI_SENDS_COMPLETE) != 0 ) {

			// Stop at the first block whose last sequence is not left of data_seq

			distance = sri.sri_last_sequence - data_seq;

			if ( distance < 0 )
				distance += SEQ_NUM_MAXIMUM;

			if ( distance < SEQ_NUM_THRESHOLD ) {
				break;
			}

			// We need to grab the next block in the queue, wrapping as necessary
			if (++block_idx == sri_array_size)
				block_idx = 0;

			sri = sri_array[block_idx];
		}

		return block_idx;
	}

	/**
	 * Counts a lost packet in the send rate block that it belongs to.
	 *
	 */
	void update_send_rate_loss_info(int data_seq) {
		int block_idx;

		if ( (block_idx = find_appropriate_sri_block(data_seq)) < 0 )
			return;

		send_rate_info sri = sri_array[block_idx];
		++sri.sri_pkts_lost_count;
	}

	/**
	 * Disconnects the session.
	 *
	 */
	public void shutdown() throws IOException {

		switch(state) {
		case CONNECTING:
			send_transport_rejection();
			relayedConnection = false;

		case ACCEPTING:
			reset();
			break;

		case CLOSE_WAIT:
			setState(State.TERMINATING);
			break;

		case ACCEPT_CMPLT_WAIT:
		case CONNECT_CMPLT_WAIT:
		case CONNECTED:
			setState(State.CLOSE_PENDING);
			enable_udp_send();
			break;
		}
	}

	/**
	 * Takes the session lock again after reset(), which gives it up while it joins the UDP thread.
	 */
	private void relock() {
		if (!((ReentrantLock) lock).isHeldByCurrentThread())
			lock();
	}

	/**
	 * Stops the UDP thread and returns the session to the idle state.
	 */
	void reset() throws IOException {

		udpTerminating = true;

		// Force the UDP thread to terminate
		if (udpThread != null && udpThread.isAlive() && !(Thread.currentThread() == udpThread)) {
			enable_udp_send();

			sessionLog.finer("Joining the UDP thread.");
			// Unlock so that the UDP thread can get the session lock and finish while we join it
			unlock();
			udpThread.terminate();
			try { udpThread.join(); } catch( InterruptedException e ) {};
		}
		sessionLog.finer("The UDP thread has joined the main thread.");
		lock();
		udpThread = null;
		udpTerminating = false;

		// Force reset the session main global data block

		sendCurrentSeq = 0;
		sendWindowLeftSeq = 0;
		recvCurrentSeq = 0;
		nextSenderSeq = 0;
		lastAckAcknowlegedSeq = 0;

		curr_ack_seq = 0;
		last_ack_seq = 0;
		protocolVersion = PRF_PRTCL_VERSION;
		payloadSize = INITIAL_PAYLOAD;
		setRecvWindowSize(INITIAL_RECV_WIN_SIZE);
		ackInterval = BASIC_INTERVAL;
		curr_cnct_seq = 0;
		lastError = null;
		send_transport_rejection();

		this.remoteAddress = null;
		relayAddress = null;
		relayedConnection = false;
		setState(State.IDLE);
		terminate_connections();
		buffers.drain();
		// Refill the drained pool up to the receive window, as a new session starts, so that connect can run again
		buffers.expandFreeList(recvWindowSize);
		unlock();
	}

	/**
	 * When a session is being forcibly terminated, we scan the subconnection table
	 * and release the resources of each connection
	 *
	 */
	void terminate_connections() {
		UdpConnection conn;

		if ( connectionTable == null )
			return;
		for (int i = 0; i < connectionTable.length; i++) {
			conn = connectionTable[i];
			if ( conn == null )
				continue;
			switch (conn.state) {
			case IDLE:
				break;

			case CLOSED:
			case LISTENING:
				conn.release_resources();
				break;

			default:
				// We just rudely clean up the connection and tell the other side
				conn.release_resources();

				try {
					conn.send_rejection();
				} catch (TransferException e) {}

				break;
			}
		}
	}

	/**
	 * Initializes the connection engine, allocates memory and sets the port variable.
	 *
	 *                the maximum number of connections accepted
	 */
	public static UdpSession initialize( int maxConnections, String subLoggerName, TransferEngine engine) throws TransferException {

		if (maxConnections < 1 || maxConnections > MAX_UDP_CONNECTIONS)
			return null;

		return new UdpSession(maxConnections, subLoggerName, engine);
	}

	/**
	 * Initializes a session with no engine, as the ddsclient library makes it: the loggers are
	 * named after rootLoggerName.subLoggerName. The session sends from any free UDP port
	 * (localPort: its only caller passes 0).
	 */
	public static UdpSession initialize( int maxConnections, String rootLoggerName, String subLoggerName, int localPort) throws IOException {
		try {
			return initialize(maxConnections, "." + rootLoggerName + "." + subLoggerName, null);
		} catch (TransferException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Connects a UDP logical connection to a remote UDP logical connection identified by the address and port.
	 *
	 *                the address of the server endpoint that is answering this connection.
	 *
	 */
	public void connect(InetSocketAddress remoteAddress, int timeout) throws IOException {

		try {
			lock();
			if (state != State.IDLE)
				throw new IOException("Session has already been connected.");
			this.remoteAddress = remoteAddress;

			// If the engine has been assigned to a relay, then direct all traffic to that entity

			if ( relayAddress != null ) {
				remoteAddress = relayAddress;
			}

			// Open a  channel for the socket that we want to connect to the remote agent

			try {
				channel = DatagramChannel.open();
				channel.connect(remoteAddress);
				channel.configureBlocking(false);
				socket = channel.socket();

			} catch( IOException e ) {
				sessionLog.severe("Unable to initialize datagram socket:  "+e.getMessage());
				throw e;
			}

			// Start the UDP thread that is going to listen to the socket

			udpThread = new UdpThread();
			udpThread.start();

			// Generate a non-zero initial sequence number from the clock
			while (sendInitialSeq == 0)
				sendInitialSeq = (int)((((System.nanoTime()/1000) & 255) * SEQ_NUM_MAXIMUM) >> 8);

			sendCurrentSeq = sendInitialSeq;
			sendWindowLeftSeq = sendInitialSeq;
			recvCurrentSeq = -1;
			nextSenderSeq = -1;
			lastAckAcknowlegedSeq = -1;

			curr_ack_seq = 0;
			last_ack_seq = -1;
			protocolVersion = PRF_PRTCL_VERSION;
			payloadSize = INITIAL_PAYLOAD;
			setRecvWindowSize(INITIAL_RECV_WIN_SIZE);

			nextSendTime = (System.nanoTime() / 1000);
			curr_cnct_seq = 0;
			lastError = null;
			setState(State.CONNECTING);

			enable_udp_send();

			if ( timeout != 0 ) {

				try {
					if ( timeout < 0 )
						event.await();
					else {
						if ( !event.await(timeout, TimeUnit.MICROSECONDS) )
							throw new TimedOutException();
					}
				} catch (InterruptedException e) {}

				if ( state != State.CONNECTED && lastError != null ) {
					IOException lastErr = lastError;
					reset();
					relock();

					throw lastErr;
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Waits for the connect to be completed
	 *
	 */
	public void finishConnect(int timeout) throws IOException {
		try {
			lock();

			if (state == State.IDLE)
				throw new IOException("The session is not in the correct state.");

			switch (state) {
			case CONNECTING:
			case CONNECT_CMPLT_WAIT:
				try {
					if ( timeout < 0 )
						event.await();
					else {
						if ( !event.await(timeout, TimeUnit.MICROSECONDS) )
							throw new TimedOutException();
					}
				} catch (InterruptedException e) {}
				break;

			case CONNECTED:
				lastError = null;
				break;

			default:
				throw new ConnectionAbortedException();
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Returns the local address of the session's socket, null before connect
	 */
	public InetAddress getLocalAddress() {
		DatagramSocket s = socket;
		return s != null ? s.getLocalAddress() : null;
	}

	/**
	 * Returns the address of the Duplex Agent to which this engine is connected
	 *
	 */
	public InetSocketAddress getAgentAddress() {
		lock();
		InetSocketAddress ret = remoteAddress;
		unlock();
		return ret;
	}

	/**
	 * Returns the bandwidth ceiling in bytes per second
	 *
	 */
	public int getMaximumBandwidth() {
		lock();
		int mbw = 0;
		if (udpMaxBandwidth != 0)
			mbw = (int) udpMaxBandwidth;
		else
			mbw = (int) Math.ceil(1000000.0 * payloadSize / MIN_SEND_INTERVAL);
		unlock();
		return mbw;
	}

	/**
	 * Sets the maximum send rate in bytes per second
	 *
	 *                new maximum in bytes per second
	 */
	public void setMaximumBandwidth( long bandwidth ) {
		lock();
		if ( bandwidth <= 0 ) {
			udpMaxBandwidth = 0;
			unlock();
			return;
		}

		// The bandwidth is expressed in bytes/second:  convert it to packets/second

		udpMaxBandwidth = bandwidth / payloadSize;

		// Now clip the bandwidth to the boundary values

		if ( udpMaxBandwidth < 1)
			udpMaxBandwidth = 1;
		if ( udpMaxBandwidth > MAX_BANDWIDTH)
			udpMaxBandwidth = MAX_BANDWIDTH;
		if ( udpMaxBandwidth < udpMinBandwidth )
			udpMinBandwidth = udpMaxBandwidth;

		int  UDP_LM_MAX_BANDWIDTH = (int) Math.ceil(MAX_PAYLOAD * 1000000.0 / MIN_SEND_INTERVAL);

		// Set the maximum and minimum transfer rate to ones that are safe
		int UDP_LM_MIN_BANDWIDTH = (int) Math.ceil(MAX_PAYLOAD * 1000000.0 / MAX_SEND_INTERVAL);
		if ( bandwidth < 0 ) {
			bandwidth = 0;
		} else {
			if ( bandwidth > UDP_LM_MAX_BANDWIDTH ) {
				bandwidth = UDP_LM_MAX_BANDWIDTH;
			} else {
				if ( bandwidth < UDP_LM_MIN_BANDWIDTH ) {
					bandwidth = UDP_LM_MIN_BANDWIDTH;
				}
			}
		}
		udpMaxBandwidth = bandwidth;
		if ( (udpMaxBandwidth != 0) && (udpMinBandwidth != 0) && udpMaxBandwidth < udpMinBandwidth ) {
			udpMinBandwidth = udpMaxBandwidth;
		}

		minSendInterval = 0;
		recompute_send_interval_limits();
		unlock();
	}

	/**
	 * Gets the minimum send rate in bytes per second
	 *
	 */
	public long getMinimumBandwidth() {
		int mbw = 0;
		lock();
		if (udpMinBandwidth != 0) {
			mbw = (int) udpMinBandwidth;
		} else {
			mbw = (int) Math.ceil(1000000L * payloadSize / (double)MAX_SEND_INTERVAL);
		}
		unlock();
		return mbw;
	}

	/**
	* Sets the minimum send rate in bytes per second
	*
	*                the new minimum in bytes per second
	*/
	public void setMinimumBandwidth( long bandwidth ) {
		int UDP_LM_MAX_BANDWIDTH = (int) Math.ceil(MAX_PAYLOAD * 1000000.0 / MIN_SEND_INTERVAL);
		int UDP_LM_MIN_BANDWIDTH = (int) Math.ceil(MAX_PAYLOAD * 1000000.0 / MAX_SEND_INTERVAL);

		lock();
		if ( bandwidth < 0 )  {
			bandwidth = 0;
		} else {
			if ( bandwidth < UDP_LM_MIN_BANDWIDTH ) {
				bandwidth = UDP_LM_MIN_BANDWIDTH;
			} else {
				if ( bandwidth > UDP_LM_MAX_BANDWIDTH ) {
					bandwidth = UDP_LM_MAX_BANDWIDTH;
				}
			}
		}
		udpMinBandwidth = bandwidth;

		if ( (udpMinBandwidth !=0) && (udpMaxBandwidth != 0) && ( udpMinBandwidth > udpMaxBandwidth ) ) {
			udpMaxBandwidth = udpMinBandwidth;
		}

		maxSendInterval = 0;

		recompute_send_interval_limits();
		unlock();
	}

	/**
	 * Reports the engines congestion control aggressiveness
	 *
	 */
	public int getAggressiveness() {
		lock();
		int agress = udpAggressiveness;
		unlock();
		return agress;
	}

	/**
	 * Sets the engines congestion control aggressiveness
	 *
	 *                
	 */
	public void setAggressiveness( int agressiveness ) {
		lock();
		udpAggressiveness = agressiveness;
		if ( udpAggressiveness < 0 ) {
			udpAggressiveness = 0;
		} else {
			if ( udpAggressiveness > MAX_AGGRESSIVENESS ) {
				udpAggressiveness = MAX_AGGRESSIVENESS;
			}
		}
		unlock();
	}

	/**
	 * Returns the relay address of this engine
	 *
	 */
	public InetSocketAddress getRelay() {
		lock();
		InetSocketAddress ret = relayAddress;
		unlock();
		return ret;
	}

	/**
	 * Sets the relay address for the engine
	 *
	 *                
	 */
	public void setRelay(InetSocketAddress relayAddress) {
		lock();
		this.relayAddress = relayAddress;
		unlock();
	}

	/**
	 * Returns whether the session is running in debug mode
	 *
	 */
	public boolean getDebug() {
		lock();
		boolean ret = debugMode;
		unlock();
		return ret;
	}

	/**
	 * Sets whether the session is running in debug mode
	 *
	 *                
	 */
	public void setDebug(boolean value) {
		lock();
		debugMode = value;
		unlock();
	}

	/**
	 * Instructs the session to simulate a packet loss
	 *
	 *                
	 */
	public void simulatePacketLoss(int value) {
		lock();
		simulatePktLoss = value;
		if ( simulatePktLoss < 0 ) {
			simulatePktLoss = 0 ;
		}
		unlock();
	}

	/**
	 * Instructs the session to simulate an ack loss
	 *
	 *                
	 */
	public void simulateAckLoss(int value) {
		lock();
		simulateAckLoss = value ;
		if ( simulateAckLoss < 0 ) {
			simulateAckLoss = 0 ;
		}
		unlock();
	}

	/**
	 * Creates a connection on this session with the given connection id.
	 * @throws IOException
	 *
	 *                the caller supplied connection id
	 *
	 * @return
	 *                The new connection
	 */
	public UdpConnection create( byte lclcid ) throws IOException {

		UdpConnection conn = null;
		try {
			lock.lock();
			if ( state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal() ) {
				throw new IOException("Session has not been established yet.");
			}

			conn = find_free_connection(lclcid);
			conn.setState(UdpConnection.State.INITIALIZING);
		} finally {
			lock.unlock();
		}

		return conn;
	}

	/**
	 * Gets the statistics of the transfer for the session
	 *
	 */
	public SessionStatistics getStatistics() {
		lock();
		SessionStatistics stats = new SessionStatistics();
		stats.pkts_received = cpktsReceived;
		stats.pkts_rejected_dup = cpktsRejectedDuplicate;
		stats.pkts_rejected_left = cpktsRejectedLeft;
		stats.pkts_rejected_right = cpktsRejectedRight;
		stats.pkts_resent = cpktsResent;
		stats.pkts_sent = cpktsSent;
		stats.recv_window_hwm = recvWindowHighWaterMark;
		stats.send_window_filled_count = sendWindowFilledCount;
		unlock();
		return stats;
	}

	/**
	 * Disconnects the session.
	 *
	 */
	public void disconnect(int timeout) throws IOException {
		try {
			lock();
			// Set the shutdown attempt count according to the caller supplied timeout

			if ( timeout < 0 )
				shutdownAttemptCount = 10;
			else {
				shutdownAttemptCount = (int)((timeout * 1000L) / (averageRoundTripTime + MIN_ROUND_TRIP_TIME));
				if ( shutdownAttemptCount < 1 )
					shutdownAttemptCount = 2;
				else if ( shutdownAttemptCount > 10 )
					shutdownAttemptCount = 10;
			}

			switch(state) {
			case IDLE:
				throw new IOException("Session not connected.");

			case CONNECTING:
			case CONNECT_CMPLT_WAIT:
			case CONNECTED:
			case CLOSE_WAIT:
				// Start the shutdown and wait for it to complete

				lastError = null;
				shutdown();
				try {
					// Wait up to the caller's timeout (a minute when it is negative)
					long deadline = System.nanoTime() / 1000 + (timeout < 0 ? 60000000L : timeout * 1000L);
					while ( state == State.CLOSE_PENDING || state == State.CLOSING )
						if ( !event.await(BASIC_INTERVAL, TimeUnit.MICROSECONDS) && System.nanoTime() / 1000 >= deadline ) {
							lastError = new TimedOutException();
							throw lastError;
						}

				} catch ( InterruptedException e ) {}

				// shutdown() has already reset a session that was still connecting
				if ( state != State.IDLE )
					reset();
				relock();
				break;

			default:
				break;
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Terminates the connections, and releases the buffers of the session.
	 * @throws IOException
	 *
	 */
	public void terminate() throws IOException {

		try {
			lock();
			udpTerminating = true;
			if (udpThread!=null && udpThread.isAlive()) {
				reset();
				lock();
			}

			enable_udp_send();

		} finally {
			unlock();
		}

		abort(null);

		// Deallocate all of the connections that are in the session table
		if (connectionTable != null)
			for (int idx = 0; idx < connectionTable.length; ++idx) {
				UdpConnection conn = connectionTable[idx];
				if (conn != null && conn.state != UdpConnection.State.IDLE) {
					conn.destroy();
				}
			}
		if (buffers != null) {
			buffers.drain();
			buffers = null;
		}
		rtt_info_array = null;

		connectionTable = null;

		for (int i = 0; i < sendWindow.length; ++i) {
			if (sendWindow[i] != null) {
				sendWindow[i].release();
				sendWindow[i] = null;
			}
		}
		for (int i = 0; i < recvWindow.length; ++i) {
			if (recvWindow[i] != null) {
				recvWindow[i].release();
				recvWindow[i] = null;
			}
		}
		try {
			channel.disconnect();
		} catch(Exception e) {}

		// FIXME Should close the channel here
		System.gc();
	}
}
