/*
 * Frames and parses tunnel packets on byte streams. Each packet is a type byte, a four-byte
 * big-endian sequence number and a three-byte big-endian payload length, followed by the payload.
 * Sending draws a sequence number from the caller's generator, writes the header and the payload,
 * and adds to the upload counter. Each read overload consumes the type byte and checks it against
 * the expected type; on a mismatch it publishes UnexpectedPacketTypeReceived and returns null.
 * Otherwise it decodes the header with getValue and reads the payload into a caller buffer, a
 * fresh array or a slice. Every transfer updates this instance's running counters and publishes a
 * DataTransmission event with prettyPrint text.
 */
package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.UnexpectedPacketTypeReceived;
import com.talveno.jsf.services.protocoltunnel.handlers.TunnelInputStream;
import com.talveno.jsf.services.protocoltunnel.handlers.TunnelOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Tunnel_V2
{
	/**
	 * These running totals last for the life of the instance. Uploads grow by header plus payload
	 * for each emitted packet. Downloads grow by 8 header bytes plus the payload bytes actually
	 * read.
	 */
	private int bytesUploaded;
  private int bytesDownloaded;
  private String peerHost;
  private int peerPort;
  
  public Tunnel_V2(String peerHost, int peerPort)
  {
  	this.peerHost = peerHost;
  	this.peerPort = peerPort;
  }
  
  public void emitBurstPacket(TunnelOutputStream output, int burstSize, TunnelPacketSequenceGenerator sequenceGenerator) throws IOException
  {
  	// packet type 4 is a burst packet
  	emitTunnelPacket(output, ProtocolConnection_V2.BURST, makeTwoByteArray(burstSize), 2, sequenceGenerator);
  }

  /**
   * A 5-byte payload sends 5 + 8 = 13 bytes and adds 13 to bytesUploaded. Each call consumes one
   * sequence number from the generator, so packets go out numbered in the order of the calls.
   */
  public void emitTunnelPacket(TunnelOutputStream output, int packetType, byte[] payload, int size, TunnelPacketSequenceGenerator sequenceGenerator) throws IOException
  {
    output.write(packetType);
    int transmitPacketSequenceNumber = sequenceGenerator.getNextSequenceNumber();
    byte[] sequence = makeQuadByteArray(transmitPacketSequenceNumber);
    // Only the low 24 bits of size are sent, so a payload must stay below 16,777,216 bytes for the
    // size field to describe it.
    byte[] sizeinfo = makeThreeByteArray(size);
    output.write(sequence);
    output.write(sizeinfo);
    if (size > 0)
      output.write(payload, 0, size);
    
    // The 8 is the header: one type byte, four sequence bytes and three size bytes.
    bytesUploaded = bytesUploaded + 8 + size;
    EventService.publishEvent(DataTransmission.class, output, "TRANSMIT", Integer.valueOf(size+8), Integer.valueOf(bytesUploaded), prettyPrint(packetType, payload, size));
  }
  
  /**
   * If buffer is null, only the header is consumed and the payload bytes stay on the stream for
   * the caller to read, using the size stored in the packet. A payload longer than buffer makes
   * _readBuffer throw an IOException.
   */
  public TunnelPacket readTunnelPacket(InputStream input, int expectedPacketType, byte[] buffer) throws IOException
  {
    // The type byte is consumed even on a mismatch. At end of stream read() returns -1, which is
    // reported as a mismatch unless -1 was the expected type.
    int packetType = input.read();
    if (expectedPacketType != packetType)
    {
    	EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, Integer.valueOf(peerPort), Integer.valueOf(expectedPacketType), Integer.valueOf(packetType));
    	return null;
    }
    
    byte sequence[] = new byte[4];
    byte sizeinfo[] = new byte[3];
    _readBuffer(input, sequence, sequence.length);
    _readBuffer(input, sizeinfo, sizeinfo.length);

    // The header is counted before the null-buffer return, so a header-only read still adds its 8
    // bytes.
    bytesDownloaded += 8;
    
    TunnelPacket packet = new TunnelPacket();
    packet.setSequence(Tunnel_V2.getValue(sequence));
    
    int length = Tunnel_V2.getValue(sizeinfo);
    packet.setSize(length);
    
    packet.setBuffer(buffer);
    packet.setType((byte)packetType);
    
    if (buffer == null)
    	return packet;
    
    // If the stream ends early, bytesRead can fall short of length. The counter and the event both
    // use the actual count.
    int bytesRead = _readBuffer(input, buffer, length);
    bytesDownloaded = bytesDownloaded + bytesRead;
    EventService.publishEvent(DataTransmission.class, input, "RECEIVE", Integer.valueOf(bytesRead), Integer.valueOf(bytesDownloaded), prettyPrint(packetType, buffer, bytesRead));
    
  	return packet;
  }
  
  /**
   * Does the same as the InputStream overload, but over a TunnelInputStream through the matching
   * _readBuffer.
   */
  public TunnelPacket readTunnelPacket(TunnelInputStream input, int expectedPacketType, byte[] buffer) throws IOException
  {
    int packetType = input.read();
    if (expectedPacketType != packetType)
    {
    	EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, Integer.valueOf(peerPort), Integer.valueOf(expectedPacketType), Integer.valueOf(packetType));
    	return null;
    }
    
    byte sequence[] = new byte[4];
    byte sizeinfo[] = new byte[3];
    _readBuffer(input, sequence, sequence.length);
    _readBuffer(input, sizeinfo, sizeinfo.length);

    bytesDownloaded += 8;
    
    TunnelPacket packet = new TunnelPacket();
    packet.setSequence(Tunnel_V2.getValue(sequence));
    
    int length = Tunnel_V2.getValue(sizeinfo);
    packet.setSize(length);
    
    packet.setBuffer(buffer);
    packet.setType((byte)packetType);
    
    if (buffer == null)
    	return packet;
    
    int bytesRead = _readBuffer(input, buffer, length);
    bytesDownloaded = bytesDownloaded + bytesRead;
    EventService.publishEvent(DataTransmission.class, input, "RECEIVE", Integer.valueOf(bytesRead), Integer.valueOf(bytesDownloaded), prettyPrint(packetType, buffer, bytesRead));
    
  	return packet;
  }
  
  public TunnelPacket readTunnelPacket(InputStream input, int expectedPacketType) throws IOException
  {
    int packetType = input.read();
    if (expectedPacketType != packetType)
    {
    	EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, Integer.valueOf(peerPort), Integer.valueOf(expectedPacketType), Integer.valueOf(packetType));
    	return null;
    }
    
    byte sequence[] = new byte[4];
    byte sizeinfo[] = new byte[3];
    _readBuffer(input, sequence, sequence.length);
    _readBuffer(input, sizeinfo, sizeinfo.length);

    TunnelPacket packet = new TunnelPacket();
    packet.setSequence(Tunnel_V2.getValue(sequence));
    
    int length = Tunnel_V2.getValue(sizeinfo);
    packet.setSize(length);
    
    bytesDownloaded += 8;
    
    // The array is sized to exactly the announced length, so the size check in _readBuffer cannot
    // throw here. For example, size bytes 00 01 00 give a 256-byte array.
    byte[] buffer = new byte[length];
    packet.setBuffer(buffer);
    packet.setType((byte)packetType);
    
    int bytesRead = _readBuffer(input, buffer, length);
    bytesDownloaded = bytesDownloaded + bytesRead;
    EventService.publishEvent(DataTransmission.class, input, "RECEIVE", Integer.valueOf(bytesRead), Integer.valueOf(bytesDownloaded), prettyPrint(packetType, buffer, bytesRead));
    
  	return packet;
  }
  
  /**
   * A single read may return fewer bytes than asked, so this loops until length bytes fill buffer
   * from index 0. It returns fewer than length if the stream ends first, and 0 when length is 0 or
   * the first read hits end of stream. It throws before reading anything if length exceeds the
   * buffer.
   */
  private int _readBuffer(InputStream input, byte[] buffer, int length) throws IOException
  {
  	int bytesRead = 0;
  	
  	if (length > buffer.length)
  		throw new IOException("Packet size " + length + " exceeds buffer size " + buffer.length);
  	
  	if (length > 0)
    	bytesRead = input.read(buffer, 0, length);
  	if (bytesRead == -1)
  		return 0;
  	
  	while (length <= buffer.length && bytesRead < length)
    {
    	int newRead = input.read(buffer, bytesRead, (length - bytesRead));
    	if (newRead == -1)
    		return bytesRead;
      bytesRead += newRead;
    }
  	
  	return bytesRead;
  }
  
  /**
   * Instead of copying the payload into an array, this takes it as a ByteBuffer from readSlice,
   * sized by the header length.
   */
  public TunnelPacket readTunnelPacketSlice(TunnelInputStream input, int expectedPacketType) throws IOException
  {
    int packetType = input.read();
    if (expectedPacketType != packetType)
    {
    	EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, Integer.valueOf(peerPort), Integer.valueOf(expectedPacketType), Integer.valueOf(packetType));
    	return null;
    }
    
    byte sequence[] = new byte[4];
    byte sizeinfo[] = new byte[3];
    int seqRead = _readBuffer(input, sequence, sequence.length);
    int sizeRead = _readBuffer(input, sizeinfo, sizeinfo.length);
    
    if (seqRead < sequence.length || sizeRead < sizeinfo.length)
    {
    }

    TunnelPacket packet = new TunnelPacket();
    packet.setSequence(Tunnel_V2.getValue(sequence));
    
    int length = Tunnel_V2.getValue(sizeinfo);
    packet.setSize(length);
    
    bytesDownloaded += 8;
    
    ByteBuffer slice = input.readSlice(length);
    packet.setByteBuffer(slice);
    
    // This is counted before get(), because get() advances the position and would leave
    // remaining() at zero.
    bytesDownloaded = bytesDownloaded + slice.remaining();
    // copy the slice content for the event, then restore its position
    byte buf[] = new byte[slice.remaining()];
    slice.mark();
    slice.get(buf);
    slice.rewind();
    
    // remaining() is read after the rewind, so it reports the payload length again.
    EventService.publishEvent(DataTransmission.class, input, "RECEIVE", Integer.valueOf(slice.remaining()), Integer.valueOf(bytesDownloaded), prettyPrint(packetType, buf, buf.length));
    
    return packet;
  }
  
  /**
   * Does the same as the InputStream fresh-array overload, reading through TunnelInputStream.
   */
  public TunnelPacket readTunnelPacket(TunnelInputStream input, int expectedPacketType) throws IOException
  {
    int packetType = input.read();
    if (expectedPacketType != packetType)
    {
    	EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, Integer.valueOf(peerPort), Integer.valueOf(expectedPacketType), Integer.valueOf(packetType));
    	return null;
    }
    
    byte sequence[] = new byte[4];
    byte sizeinfo[] = new byte[3];
    _readBuffer(input, sequence, sequence.length);
    _readBuffer(input, sizeinfo, sizeinfo.length);

    TunnelPacket packet = new TunnelPacket();
    packet.setSequence(Tunnel_V2.getValue(sequence));
    
    int length = Tunnel_V2.getValue(sizeinfo);
    packet.setSize(length);
    
    bytesDownloaded += 8;
    
    byte[] buffer = new byte[length];
    packet.setBuffer(buffer);
    packet.setType((byte)packetType);
    
    int bytesRead = _readBuffer(input, buffer, length);
    bytesDownloaded = bytesDownloaded + bytesRead;
    EventService.publishEvent(DataTransmission.class, input, "RECEIVE", Integer.valueOf(bytesRead), Integer.valueOf(bytesDownloaded), prettyPrint(packetType, buffer, bytesRead));
    
  	return packet;
  }
  
  /**
   * Uses the same fill loop as the InputStream overload, with TunnelInputStream's read.
   */
  private int _readBuffer(TunnelInputStream input, byte[] buffer, int length) throws IOException
  {
  	int bytesRead = 0;
  	
  	if (length > buffer.length)
  		throw new IOException("Packet size " + length + " exceeds buffer size " + buffer.length);
  	
  	if (length > 0)
    	bytesRead = input.read(buffer, 0, length);
  	if (bytesRead == -1)
  		return 0;
  	
  	while (length <= buffer.length && bytesRead < length)
    {
    	int newRead = input.read(buffer, bytesRead, (length - bytesRead));
    	if (newRead == -1)
    		return bytesRead;
      bytesRead += newRead;
    }
  	
  	return bytesRead;
  }
  
  public int getBytesUploaded()
  {
  	return bytesUploaded;
  }
  
  public int getBytesDownloaded()
  {
  	return bytesDownloaded;
  }
  
  /**
   * Produces a big-endian encoding of the low 16 bits. For example, 300 becomes {1, 44}.
   */
  public static byte[] makeTwoByteArray(int value)
  {
    byte[] buffer = new byte[2];
    buffer[0] = (byte) ((value >> 8) % 256); 
    buffer[1] = (byte) (value % 256); 
  	return buffer;
  }

  /**
   * For example, 1000 becomes {0, 3, 0xE8}. The byte cast keeps the low 8 bits even when % gives a
   * negative remainder for a negative input.
   */
  public static byte[] makeThreeByteArray(int value)
  {
    byte[] buffer = new byte[3];
    buffer[0] = (byte) ((value >> 16) % 256); 
    buffer[1] = (byte) ((value >> 8) % 256); 
    buffer[2] = (byte) (value % 256); 
  	return buffer;
  }
  
  /**
   * The result round-trips through getValue because its int arithmetic wraps. For example, -1
   * becomes FF FF FF FF and decodes back to -1.
   */
  public static byte[] makeQuadByteArray(int value)
  {
    byte[] buffer = new byte[4];
    buffer[0] = (byte) (value >> 24);
    buffer[1] = (byte) ((value >> 16) % 256); 
    buffer[2] = (byte) ((value >> 8) % 256); 
    buffer[3] = (byte) (value % 256); 
  	return buffer;
  }
  
	// Takes a sequence of bytes (big-endian) - assumed to be unsigned - and converts them
	// to an integer value. This only works for sequences of four bytes or less!
	public static int getValue(byte[] buffer)
	{
		// The -1 is returned unchanged for an empty array or one longer than four bytes.
		int value = -1;
		
		switch (buffer.length)
		{
			case 1:
				value = ((buffer[0] & 0xFF));
				break;
			case 2:
				value = (((buffer[0] & 0xFF) * 256) + (buffer[1] & 0xFF));
				break;
			case 3:
				value = (((buffer[0] & 0xFF) * 256 * 256) + 
												((buffer[1] & 0xFF) * 256) + 
												(buffer[2] & 0xFF));
				break;
			case 4:
				value = (((buffer[0] & 0xFF) * 256 * 256 * 256) +
												((buffer[1] & 0xFF) * 256 * 256) + 
												((buffer[2] & 0xFF) * 256) + 
												(buffer[3] & 0xFF));
				break;
		}
		
		return value;
	}
	
	/**
	 * Builds the text for DataTransmission events. A type not listed yields an empty string.
	 */
	public static String prettyPrint(int packetType, byte[] buffer, int size)
	{
		StringBuilder b = new StringBuilder();
		switch (packetType)
		{
		case ProtocolConnection_V2.OPEN:
			b.append("Tunnel Open: ");
			// This decodes the whole buffer with the platform default charset, not just the first
			// size bytes.
			b.append(new String(buffer));
			break;
		case ProtocolConnection_V2.CLOSE:
			b.append("Tunnel Close: ");
			b.append(new String(buffer));
			break;
		case ProtocolConnection_V2.DATA:
			b.append("Tunnel Data: ");
				
			int i = 0;
			// DATA text shows at most the first 64 of the size bytes.
			int length = size;
			if (length > 64)
				length = 64;
			
			for (i=0; i<length; i++)
			{
				// Bytes are sign-extended. Values 32 to 126 print as characters, and others print
				// as <n> with the signed value, so 0x0A shows <10> and 0xFF shows <-1>.
				int c = buffer[i];
				if (c > 31 && c < 127)
					b.append((char)c);
				else
				{
					b.append("<");
					b.append(c);
					b.append(">");
				}
			}
			break;
		case ProtocolConnection_V2.BURST:
			b.append("Tunnel Burst: ");
			// This decodes the whole buffer as one number. For example, the burst payload {1, 44}
			// prints "Tunnel Burst: 300".
			b.append(getValue(buffer));
			break;
		case ProtocolConnection_V2.REQUEST_VERSION:
			b.append("Tunnel Request Version: ");
			// Only the first byte is printed, as a number.
			b.append(buffer[0]);
			break;
		case 6:
			b.append("Tunnel Stats Duration: ");
			b.append(getValue(buffer));
			break;
		}
		return b.toString();
	}

}
