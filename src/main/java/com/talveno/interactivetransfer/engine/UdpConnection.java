/*
 * Runs one logical stream over a shared UDP session. It drives a state machine, turns inbound
 * CONNECT, DATA, SHUTDOWN and RESET packets into state changes and queued receive buffers, and
 * places outbound packets on a per-connection send queue before calling the session's
 * enable_udp_send. Blocking callers register select-wait blocks in the session's wait list, and
 * the packet handlers wake them through the post methods; if no waiter is present, a posted flag
 * is left for the next wait to consume instead. Public methods hold the session lock around state
 * reads and changes, and every datagram buffer is borrowed from and returned to the session's
 * pool.
 */
package com.talveno.interactivetransfer.engine;

import static com.talveno.interactivetransfer.engine.udp.packets.ConnectionPacket.*;

import com.talveno.interactivetransfer.engine.UdpSession.select_wait_blk;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.interactivetransfer.engine.udp.ConnectionStatistics;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionRefusedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InProgressException;
import com.talveno.interactivetransfer.engine.udp.packets.DatagramBuffer;
import com.talveno.interactivetransfer.engine.udp.packets.PacketType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpConnection {

	/**
	 * Owning session, which supplies the lock, the buffer pool, the wait list and the queue limits
	 * shared by all its connections.
	 */
	UdpSession	   session;
	/**
	 * Local id, used as the bit in wait masks and as src_id in outgoing headers; -1 until
	 * assigned, and connect rejects values outside the connection table.
	 */
	int			   lclCid;
	/**
	 * Peer id, taken from the CONNECT packet's src_id or from connect's argument; it is cast to
	 * byte when written into headers.
	 */
	int			   rmtCid;
	State		   state;
	/**
	 * The three posted flags record a wakeup that found no waiting block, so the next wait returns
	 * at once and clears the flag instead of blocking.
	 */
	boolean		   send_event_posted;
	boolean		   recv_event_posted;
	boolean		   shut_event_posted;
	/**
	 * Set by shutdown(true) in CLOSE_WAIT so receive returns 0 once the connection is CLOSING or
	 * CLOSED.
	 */
	boolean		   destroy_when_send_empty;
	long		   timeout;
	long		   data_pkts_received;
	long		   data_pkts_sent;
	long		   bytes_received;
	long		   bytes_sent;
	/**
	 * Bytes queued for the reader but not yet copied out; partial copies subtract only what they
	 * took.
	 */
	int			   bytesPending;

	ByteBuffer		   overlap;
	
	Queue<DatagramBuffer>	   recv_queue;
	/**
	 * Kept beside the queue and compared against this connection's share of the session's maximum
	 * receive queue.
	 */
	int			   recv_queue_len;
	
	Queue<DatagramBuffer>	   send_queue;
	int			   send_queue_len;
	
	/**
	 * Set by wakeup and checked on each pass of the send and receive loops, which reset it when
	 * they start.
	 */
	boolean		   interrupted;
	/**
	 * Holds InProgressException while connect is pending, or a refusal or reset recorded from the
	 * peer.
	 */
	IOException		   last_error;
	
	Logger		   sessionLog;
	Logger		   protocolLog;
	Logger		   connectionLog;
	


	/**
	 * Constant order matters, because isActive, isInternalConnected and the public methods compare
	 * ordinals, so reordering changes which states pass.
	 */
	enum State
	{
		IDLE,
		INITIALIZING,
		LISTENING,
		CONNECTING,
		CONNECTED,
		CLOSING,
		CLOSE_WAIT,
		CLOSED
	};

	UdpConnection(UdpSession s)
	{
		session = s;
		sessionLog = s.sessionLog;
		protocolLog = s.protocolLog;
		connectionLog = s.connectionLog;

		lclCid = -1;
		rmtCid = -1;
		last_error = null;
		recv_queue = new LinkedList<DatagramBuffer>();
		send_queue = new LinkedList<DatagramBuffer>();
		interrupted = false;
	}

	void setState(State newState)
	{
		if (state != newState) {
			if (connectionLog.isLoggable(Level.FINER))
				connectionLog.finer("The cid "+lclCid+" state is changing from "+state+" to "+newState);
			state = newState;
		}
	}

	boolean isActive()
	{
		// True for LISTENING, CONNECTING, CONNECTED, CLOSING and CLOSE_WAIT.
		return (state.ordinal() > State.INITIALIZING.ordinal() && state.ordinal() < State.CLOSED.ordinal());
	}

	boolean isInternalConnected()
	{
		// True for CONNECTED, CLOSING, CLOSE_WAIT and CLOSED.
		return (state.ordinal() >= State.CONNECTED.ordinal() && state.ordinal() <= State.CLOSED.ordinal());
	}

	/**
	 * Only a connection in CONNECTING accepts the peer's CONNECT; it records the peer id and posts
	 * a send event, which wakes connect's wait loop so it sees CONNECTED. The buffer goes back to
	 * the pool in every case.
	 */
	boolean process_cpkt_connect(DatagramBuffer buf)
	{
		switch (state) {
		case CONNECTING:
			rmtCid = src_id(buf);
			last_error = null;
			setState(State.CONNECTED);
			post_send_event();
			break;
		default:
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("Discarding received connection packet "+tgt_id(buf)+"<-"+src_id(buf)+":  " +
					 			  "seq="+sequence(buf)+", " +
					 			  "The connection is not in the correct state");
			break;
		}
		session.buffers.putback(buf);
		return true;
	}

	boolean process_cpkt_data(DatagramBuffer buf)
	{
		int		 len = payloadLength(buf);
		boolean   status;

		switch (state) {
		case CONNECTED:
		case CLOSING:
			// Example: a maximum receive queue of 64 over 4 streams gives 16 buffers per
			// connection, so the 17th unread packet is refused with false and is neither queued
			// nor returned to the pool here.
			if (recv_queue_len >= (session.getMaxRecvQueue() / session.streamCount())) {
				if (protocolLog.isLoggable(Level.FINER))
					protocolLog.finer("The "+lclCid+"<-"+src_id(buf)+" receive queue is full.");
				status = false;
				buf.owner = "recvWindow";
			} else {
				data_pkts_received++;
				bytes_received += len;
				buf.owner = "recv_queue";
				recv_queue.offer(buf);
				recv_queue_len++;
				bytesPending += len;
				status = true;
				post_recv_event();
			}
			break;
		// Data arriving in any other state is dropped, but true is still returned because the
		// buffer was consumed.
		default:
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("Discarding received connection packet "+tgt_id(buf)+"<-"+src_id(buf)+":  " +
					 			  "seq="+sequence(buf)+", " +
					                          "The connection is not in the correct state");
			session.buffers.putback(buf);
			status = true;
			break;
		}
		return status;
	}

	/**
	 * In CONNECTING a SHUTDOWN is a refusal and wakes connect. In CONNECTED it means the peer
	 * stopped sending, so the reader is woken to see end of stream. In CLOSING both sides have now
	 * shut down.
	 */
	boolean process_cpkt_shutdown(DatagramBuffer buf)
	{
		switch (state) {
		case CONNECTING:
			last_error = new ConnectionRefusedException();
			setState(State.CLOSE_WAIT);
			post_send_event();
			break;
		case CONNECTED:
			setState(State.CLOSE_WAIT);
			post_recv_event();
			break;
		case CLOSING:
			setState(State.CLOSED);
			post_recv_event();
			break;
		default:
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("Discarding received connection packet "+tgt_id(buf)+"<-"+src_id(buf)+":  " +
					 			  "The connection is not in the correct state");
			break;
		}
		session.buffers.putback(buf);
		return true;
	}

	/**
	 * A reset in CONNECTED keeps the state and only records the error for the reader; in CLOSING
	 * it frees both queues and returns the connection to IDLE.
	 */
	boolean process_cpkt_reset(DatagramBuffer buf)
	{
		switch (state) {
		case CONNECTING:
			last_error = new ConnectionRefusedException();
			setState(State.CLOSE_WAIT);
			post_send_event();
			break;
		case CONNECTED:
			last_error = new ConnectionResetException();
			post_recv_event();
			break;
		case CLOSING:
			release_resources();
			break;
		default:
			if (protocolLog.isLoggable(Level.FINER))
				protocolLog.finer("Discarding received connection packet "+tgt_id(buf)+"<-"+src_id(buf)+":  " +
					 			  "The connection is not in the correct state");
			break;
		}
		session.buffers.putback(buf);
		return true;
	}

	/**
	 * Builds a header-only CONNECT packet. The ids are narrowed to byte, so only their low 8 bits
	 * reach the wire.
	 */
	void send_connect() throws TransferException
	{
		DatagramBuffer buf = session.buffers.take();
		type(buf, PacketType.CONNECT.code());
		flags(buf, (byte)0);
		src_id(buf, (byte)lclCid);
		tgt_id(buf, (byte)rmtCid);
		setPayload(buf);
		dgb_enqueue(buf);
		session.enable_udp_send();
	}

	void send_shutdown() throws TransferException
	{
		DatagramBuffer buf = session.buffers.take();
		type(buf, PacketType.SHUTDOWN.code());
		flags(buf, (byte)0);
		src_id(buf, (byte)lclCid);
		tgt_id(buf, (byte)rmtCid);
		setPayload(buf);
		dgb_enqueue(buf);
		session.enable_udp_send();
	}

	/**
	 * Refusal uses the RESET packet type.
	 */
	void send_rejection() throws TransferException
	{
		DatagramBuffer buf = session.buffers.take();
		type(buf, PacketType.RESET.code());
		flags(buf, (byte)0);
		src_id(buf, (byte)lclCid);
		tgt_id(buf, (byte)rmtCid);
		setPayload(buf);
		dgb_enqueue(buf);
		session.enable_udp_send();
	}

	/**
	 * The queue and both length counters change under the session's monitor, which every
	 * connection shares with the session-wide count, so the counters track the number of queued
	 * buffers.
	 */
	void dgb_enqueue(DatagramBuffer dgb)
	{
		if (connectionLog.isLoggable(Level.FINEST))
			connectionLog.finest("Enqueuing dgb:  "+src_id(dgb)+"->"+tgt_id(dgb));
		synchronized (session) {
			send_queue_len++;
			session.udpSendQueueLen++;
			dgb.owner = "UdpConnection.send_queue";
			send_queue.offer(dgb);
		}
	}
	/**
	 * Returns null on an empty queue without touching the counters; the session-wide count falls
	 * together with this connection's count.
	 */
	DatagramBuffer dgb_dequeue()
	{
		DatagramBuffer		 buf = null;
		synchronized (session) {
			buf = send_queue.poll();
			if (buf != null) {
				if (connectionLog.isLoggable(Level.FINEST))
					connectionLog.finest("Dequeuing dgb:  "+src_id(buf)+"->"+tgt_id(buf));
				send_queue_len--;
				session.udpSendQueueLen--;
				buf.owner = "UdpConnection.dequeue";
			}
		}
		return buf;
	}

	boolean wait_for_recv_event() throws IOException
	{
		return wait_for_recv_event(-1);
	}

	/**
	 * A non-positive timeout waits with no limit. A timed wait returns false on timeout, and an
	 * interrupted wait also returns false. The block is removed from the wait list either way, and
	 * a session-wide error is thrown even when the event was posted.
	 */
	boolean wait_for_recv_event(int microSeconds) throws IOException
	{
		boolean   status = true;
		if (connectionLog.isLoggable(Level.FINEST)) {
			if (microSeconds <= 0)
				connectionLog.finest("Waiting for the posting of the cid "+lclCid+" receive event.");
			else
				connectionLog.finest("Waiting up to "+microSeconds+" microseconds for the posting of the cid "+lclCid+" receive event.");
		}
		if (!recv_event_posted) {
			select_wait_blk		 blk = session.new select_wait_blk();
			// Only this connection's read bit is set, so only post_recv_event for this cid wakes
			// the block.
			blk.rdMask.SET(lclCid);
			session.udpSelectWaitList.offer(blk);
			try {
				if (microSeconds <= 0)
					blk.event.await();
				else
					status = blk.event.await(microSeconds, TimeUnit.MICROSECONDS);
			} catch (InterruptedException ex) {
				status = false;
				connectionLog.warning("The cid "+lclCid+" receive event wait was aborted.");
			}
			session.udpSelectWaitList.remove(blk);
		} else
			recv_event_posted = false;
		if (connectionLog.isLoggable(Level.FINEST)) {
			if (status)
				connectionLog.finest("The cid "+lclCid+" receive event has been posted.");
			else
				connectionLog.finest("The cid "+lclCid+" receive event has not been posted.");
		}
		if (session.lastError != null) throw session.lastError;
		return status;
	}

	boolean wait_for_send_event() throws IOException
	{
		return wait_for_send_event(-1);
	}

	boolean wait_for_send_event(int microSeconds) throws IOException
	{
		boolean   status = true;
		if (connectionLog.isLoggable(Level.FINEST)) {
			if (microSeconds <= 0)
				connectionLog.finest("Waiting for the posting of the cid "+lclCid+" send event.");
			else
				connectionLog.finest("Waiting up to "+microSeconds+" microseconds for the posting of the cid "+lclCid+" send event.");
		}
		if (!send_event_posted) {
			select_wait_blk		 blk = session.new select_wait_blk();
			blk.wrMask.SET(lclCid);
			// Registration happens under the wait-list monitor, so no new waiter is added once the
			// session is TERMINATING; false is returned instead.
			synchronized (session.udpSelectWaitList) {
				if (session.state == UdpSession.State.TERMINATING)
					return false;
				session.udpSelectWaitList.offer(blk);
			}
			try {
				if (microSeconds <= 0)
					blk.event.await();
				else
					status = blk.event.await(microSeconds, TimeUnit.MICROSECONDS);
			} catch (InterruptedException ex) {
				status = false;
				connectionLog.warning("The cid "+lclCid+" send event wait was aborted.");
			}
			session.udpSelectWaitList.remove(blk);
		} else
			send_event_posted = false;
		if (connectionLog.isLoggable(Level.FINEST)) {
			if (status)
				connectionLog.finest("The cid "+lclCid+" send event has been posted.");
			else
				connectionLog.finest("The cid "+lclCid+" send event has not been posted.");
		}
		if (session.lastError != null) throw session.lastError;
		return status;
	}

	boolean wait_for_shutdown_event() 
	{
		return wait_for_shutdown_event(-1);
	}

	boolean wait_for_shutdown_event(int microSeconds) 
	{
		boolean   status = true;

		if (connectionLog.isLoggable(Level.FINER)) {
			if (microSeconds <= 0)
				connectionLog.finer("Waiting for the posting of the cid "+lclCid+" shutdown event.");
			else
				connectionLog.finer("Waiting up to "+microSeconds+" microseconds for the posting of the cid "+lclCid+" shutdown event.");
		}
		if (!shut_event_posted) {
			select_wait_blk		 blk = session.new select_wait_blk();
			blk.shMask.SET(lclCid);
			session.udpSelectWaitList.offer(blk);
			try {
				if (microSeconds <= 0)
					blk.event.await();
				else
					status = blk.event.await(microSeconds, TimeUnit.MICROSECONDS);
			} catch (InterruptedException ex) {
				status = false;
				connectionLog.warning("The cid "+lclCid+" shutdown event wait was aborted.");
			}
			session.udpSelectWaitList.remove(blk);
		} else
			shut_event_posted = false;
		if (connectionLog.isLoggable(Level.FINER)) {
			if (status)
				connectionLog.finer("The cid "+lclCid+" shutdown event has been posted.");
			else
				connectionLog.finer("The cid "+lclCid+" shutdown event has not been posted.");
		}
		return status;
	}

	/**
	 * The flag is set first and cleared whenever a waiting block is found, so a wakeup is either
	 * delivered or remembered, never both. Every unposted block with this cid's read bit is
	 * signalled, and marking it posted keeps later posts from signalling it again.
	 */
	void post_recv_event()
	{
		recv_event_posted = true;
		for (select_wait_blk blk : session.udpSelectWaitList) {
			if (!blk.posted && blk.rdMask.ISSET(lclCid)) {
				if (connectionLog.isLoggable(Level.FINEST))
					connectionLog.finest("Posting the cid "+lclCid+" receive event.");
				blk.posted = true;
				recv_event_posted = false;
				blk.event.signal();
			}
		}
	}

	void post_send_event()
	{
		send_event_posted = true;
		for (select_wait_blk blk : session.udpSelectWaitList) {
			if (!blk.posted && blk.wrMask.ISSET(lclCid)) {
				if (connectionLog.isLoggable(Level.FINEST))
					connectionLog.finest("Posting the cid "+lclCid+" send event.");
				blk.posted = true;
				send_event_posted = false;
				blk.event.signal();
			}
		}
	}

	void post_shutdown_event()
	{
		shut_event_posted = false;
		for (select_wait_blk blk : session.udpSelectWaitList) {
			if (!blk.posted && blk.shMask.ISSET(lclCid)) {
				if (connectionLog.isLoggable(Level.FINER))
					connectionLog.finer("Posting the cid "+lclCid+" shutdown event.");
				blk.posted = true;
				shut_event_posted = false;
				blk.event.signal();
			}
		}
	}

	/**
	 * Before any exchange (INITIALIZING or LISTENING) nothing is sent. From CONNECTING or
	 * CONNECTED a SHUTDOWN goes out and CLOSING waits for the peer's SHUTDOWN to reach CLOSED. In
	 * CLOSE_WAIT the peer has already shut down, so replying closes at once, and destruction is
	 * deferred through destroy_when_send_empty. IDLE and CLOSING do nothing.
	 */
	void shutdown(boolean destroy) throws TransferException
	{
		switch (state) {
		case INITIALIZING:
		case LISTENING:
			if (destroy)
				release_resources();
			else
				setState(State.CLOSED);
			break;
		case CONNECTING:
		case CONNECTED:
			send_shutdown();
			setState(State.CLOSING);
			break;
		case CLOSE_WAIT:
			send_shutdown();
			if (destroy)
				destroy_when_send_empty = true;
			setState(State.CLOSED);
			break;
		case CLOSED:
			if (destroy)
				release_resources();
			break;
		}
	}

	void release_resources()
	{
		DatagramBuffer 		buf;
		while ((buf = recv_queue.poll()) != null)
			session.buffers.putback(buf);
		// The send queue is drained through dgb_dequeue so the session-wide send count drops as
		// well.
		while ((buf = dgb_dequeue()) != null)
			session.buffers.putback(buf);
		recv_queue_len = 0;
		send_queue_len = 0;
		setState(State.IDLE);
	}

	/**
	 * Only a connection in INITIALIZING starts a handshake; other states return silently. The
	 * session must be past IDLE and not beyond CONNECTED. Each wait lasts up to 35 seconds
	 * (35,000,000 µs). A timeout moves the connection to CLOSING and returns without an exception.
	 * A refusal moves it to CLOSE_WAIT, whose ordinal is past CONNECTED, so the loop throws
	 * ConnectionAbortedException.
	 */
	public void connect(byte cid) throws IOException, TransferException
	{
		if (lclCid < 0 || lclCid >= session.connectionTable.length)
			throw new IOException("Invalid connection parameters.");
		try {
			session.lock();
			if (session.state == UdpSession.State.IDLE || 
					session.state.ordinal() > UdpSession.State.CONNECTED.ordinal())
				throw new IOException("Session has not been established yet.");
			if (state != State.INITIALIZING)
				return;
			rmtCid = cid;
			setState(State.CONNECTING);
			send_connect();
			// The loop treats any other value as a failure, so this marker must be set before the
			// first wait.
			last_error = new InProgressException();
			while (true) {
				if (!wait_for_send_event(35000000)) {
					setState(State.CLOSING);
					break;
				}
				if (state == State.CONNECTED)
					break;
				if (state.ordinal() > State.CONNECTED.ordinal())
					throw new ConnectionAbortedException();
				if (!(last_error instanceof InProgressException)) {
					setState(State.CLOSING);
					break;
				}
			}
		} finally {
			session.unlock();
		}
	}

	public boolean isConnected()
	{
		try {
			session.lock();
			return (state.ordinal() >= State.CONNECTED.ordinal() && state.ordinal() <= State.CLOSED.ordinal());
		} finally {
			session.unlock();
		}
	}
	
	public int receive(ByteBuffer buf, int len) throws InterruptedException, IOException
	{
		DatagramBuffer 		dgb;
		int				 res = 0;
		try {
			session.lock();
			// Because && binds tighter than ||, this throws for IDLE and for every state past
			// CONNECTED except CLOSE_WAIT.
			if (state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal() && state != State.CLOSE_WAIT)
				throw new ConnectionAbortedException();
			switch (state) {
			case CONNECTED:
			case CLOSE_WAIT:
				break;
			case CLOSING:
			case CLOSED:
				if (destroy_when_send_empty)
					return 0;
				break;
			default:
				return 0;
			}
			interrupted = false;
			res = len;
			// Example: with len 1000 and queued payloads of 600 and 700 bytes, the first is copied
			// whole and freed, leaving 400. The second gives 400 bytes and stays at the head of
			// the queue. bytesPending drops by 1000, and 1000 is returned.
			while (res > 0) {
				if (interrupted)
					throw new InterruptedException();
				dgb = recv_queue.peek();
				if (dgb == null) {
					// Once any bytes have been copied, they are returned rather than waited on.
					// With nothing copied, CLOSE_WAIT returns 0 as end of stream, and other states
					// poll every 1000 µs so the interrupted flag is rechecked.
					if (res != len || state.ordinal() > State.CLOSE_WAIT.ordinal())
						break;
					if (state == State.CLOSE_WAIT)
						return 0;
					wait_for_recv_event(1000);
					continue;
				}
				boolean fld = true;
				int	    dpl = payloadLength(dgb);
				int 	plen;
				if (res < dpl) {
					plen = res;
					fld = false;
				} else
					plen = dpl;
				dgb.owner = "receive";
				getPayload(dgb, buf, plen);
				bytesPending -= plen;
				if (fld) {
					recv_queue.remove();
					recv_queue_len--;
					session.buffers.putback(dgb);
				}
				res -= plen;
			}
		} finally {
			session.unlock();
		}
		return len - res;
	}

	public int send(ByteBuffer buf) throws IOException, InterruptedException, TransferException
	{
		return send(buf, null);
	}
						
	/**
	 * Splits the buffer into DATA packets. Example: if payloadSize minus HEADER_LEN is 1000, 2500
	 * bytes become packets of 1000, 1000 and 500. Any feedback is attached to the last packet with
	 * the total length. Packets are enqueued in batches of 256, and enable_udp_send is called
	 * after each batch.
	 */
	public int send(ByteBuffer buf, AcknowledgeFeedback feedback)
		throws IOException, InterruptedException, TransferException
	{
		DatagramBuffer		dgb = null;
		Queue<DatagramBuffer>	 q;
		int 				 plq;
		int					 res;

		interrupted = false;
		int	max_dpl = session.payloadSize;
		// These state checks run without the session lock; CLOSE_WAIT is reported as a reset
		// because the peer has stopped.
		if (state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal())
			throw new ConnectionAbortedException();
		switch (state) {
		case CONNECTED:
			break;
		case CLOSE_WAIT:
			throw new ConnectionResetException();
		default:
			return 0;
		}
		q = new LinkedList<DatagramBuffer>();
		try {
			res = plq =	buf.remaining();
			while (res > 0) {
				if (interrupted)
					throw new InterruptedException();
				if (state != State.CONNECTED) {
					throw new ConnectionAbortedException();
				}
				dgb = session.buffers.take();
				dgb.owner = "UdpConnection.blocks";
				if (dgb == null)
					throw new TransferException("Not enough free memory to continue");
				int len = Math.min(res, max_dpl - HEADER_LEN);
				setPayload(dgb, buf, len);
				res -= len;
				type(dgb, PacketType.DATA.code());
				flags(dgb, (byte)0);
				src_id(dgb, (byte)lclCid);
				tgt_id(dgb, (byte)rmtCid);
				q.offer(dgb);
			}
			if (feedback != null && dgb != null && !interrupted)
				dgb.setAcknowledgement(feedback.getSendNumber(), plq, feedback);
			while (q.size() > 0) {
				int cnt = 256;
				while (q.size() > 0 && cnt-- > 0) {
					if (interrupted)
						throw new InterruptedException();
					session.lock();
					try {
						// Flow control: when this connection holds its share of the session's send
						// queue, the loop waits for a send event, and a failed or interrupted wait
						// aborts the send.
						if (send_queue_len >= session.getMaxSendQueue() / session.streamCount() && 
								!wait_for_send_event()) {
							throw new ConnectionAbortedException();
						}
					} finally {
						session.unlock();
					}
					dgb = q.remove();
					dgb_enqueue(dgb);
				}
				session.enable_udp_send();
			}
			// The loop ends only when res is 0, so a normal return is the full remaining length
			// taken from the buffer.
			return plq - res;
		} finally {
			// Packets not yet queued when a wakeup or an abort ends the send go back to the pool.
			while ((dgb = q.poll()) != null)
				session.buffers.putback(dgb);
		}
	}

	/**
	 * Posting both events wakes a blocked send or receive, which then sees interrupted and throws
	 * InterruptedException.
	 */
	public void wakeup()
	{
		try {
			session.lock();
			interrupted = true;
			post_recv_event();
			post_send_event();
		} finally {
			session.unlock();
		}
	}

	public Exception get_error_status()
	{
		Exception   l;
		session.lock();
		l = last_error;
		session.unlock();
		return l;
	}

	/**
	 * Returns 0 before the connection is established or once it is back to IDLE.
	 */
	public int getPending()
	{
		int r = 0;
		session.lock();
		switch (state) {
		case CONNECTED:
		case CLOSING:
		case CLOSE_WAIT:
		case CLOSED:
			r = bytesPending;
			break;
		}
		session.unlock();
		return r;
	}

	/**
	 * Returns null outside the connected states; only the packet counts are reported.
	 */
	public ConnectionStatistics getStatistics()
	{
		ConnectionStatistics r = null;
		session.lock();
		switch (state) {
		case CONNECTED:
		case CLOSING:
		case CLOSE_WAIT:
		case CLOSED:
			r = new ConnectionStatistics(data_pkts_received, data_pkts_sent);
			break;
		}
		session.unlock();
		return r;
	}

	/**
	 * For IDLE or any state past CONNECTED, the ConnectionAbortedException is thrown from the
	 * finally block after the lock is released. From CONNECTED it sends SHUTDOWN and then waits
	 * with no time limit for the shutdown event.
	 */
	public void shutdown() throws IOException, TransferException
	{
		IOException err = null;
		try {
			session.lock();
			if (state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal()) {
				err = new ConnectionAbortedException();
				return;
			}
			switch (state) {
			case CONNECTED:
				shutdown(false);
				wait_for_shutdown_event();
				break;
			case CLOSE_WAIT:
				if (last_error != null)
					err = last_error;
				else {
					shutdown(false);
					wait_for_shutdown_event();
				}
				break;
			}
		} finally {
			session.unlock();
			if (err != null) throw err;
		}
	}

	/**
	 * States past CONNECTED free their queues at once; earlier states go through shutdown(true). A
	 * TransferException from sending the SHUTDOWN is swallowed, so destroy never throws.
	 */
	public void destroy()
	{
		try {
			session.lock();
			if (state == State.IDLE)
				return;
			if (state.ordinal() > State.CONNECTED.ordinal())
				release_resources();
			else {
				try {
					shutdown(true);
				} catch (TransferException ex) {
				}
			}
		} finally {
			session.unlock();
		}
	}
}
