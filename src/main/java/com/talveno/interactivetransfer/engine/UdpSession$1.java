/*
 * Builds six static lookup tables, each indexed by the ordinal of one enum and holding a fixed
 * case number for each constant named here. The static block fills them once, when the class is
 * first initialized. Each table is sized from values().length, so it has a slot for every constant
 * of its enum, and constants not listed keep the default 0. Each assignment is wrapped so that a
 * NoSuchFieldError, raised when a named constant is absent from the enum, leaves that slot at 0
 * instead of failing class initialization.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.packets.PacketType;
import com.talveno.interactivetransfer.engine.udp.packets.TransportType;

/**
 * Holds only static state and has no methods; a reader looks up a value as
 * table[constant.ordinal()] and gets its case number, or 0 for an unmapped constant.
 */
class UdpSession$1 {
    /**
     * The five fields without an initializer are final, so the static block assigns each of them
     * exactly once before any reader can see it.
     */
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State;
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State;
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType;
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType;
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE;
    /**
     * Field initializers and static blocks run in textual order, so this table already exists when
     * the first assignment below writes into it.
     */
    static final int[] $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$SEND_RATE_INFO_TYPES = new int[UdpSession.SEND_RATE_INFO_TYPES.values().length];

    static {
        // Case numbers run from 1 in the order listed, which keeps 0 free to mean no mapping; for
        // example, if PACKET_RESENT has ordinal 1, slot 1 becomes 2.
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$SEND_RATE_INFO_TYPES[UdpSession.SEND_RATE_INFO_TYPES.PACKET_SENT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$SEND_RATE_INFO_TYPES[UdpSession.SEND_RATE_INFO_TYPES.PACKET_RESENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$SEND_RATE_INFO_TYPES[UdpSession.SEND_RATE_INFO_TYPES.SENDS_STALLED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The receive-window table is created just before its six constants are numbered 1 to 6.
        $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE = new int[UdpSession.RECV_WIN_CALC_TYPE.values().length];
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_INITIAL_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_INITIAL_INTERMEDIATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_INITIAL_END.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_NORMAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$RECV_WIN_CALC_TYPE[UdpSession.RECV_WIN_CALC_TYPE.RWC_IDLE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Only four PacketType constants are mapped, to 1 to 4, so any other PacketType constant
        // reads 0 from this table.
        $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType = new int[PacketType.values().length];
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType[PacketType.CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType[PacketType.DATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType[PacketType.SHUTDOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$PacketType[PacketType.RESET.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // TransportType shares the names CONNECT, SHUTDOWN and RESET with PacketType, but each
        // enum has its own table, so TransportType.SHUTDOWN maps to 6 while PacketType.SHUTDOWN
        // maps to 3.
        $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType = new int[TransportType.values().length];
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.ACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.ACK2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.NAK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.KEEPALIVE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.SHUTDOWN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$udp$packets$TransportType[TransportType.RESET.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // The numbers follow the order listed here, not the enum's declaration order, so a case
        // number need not equal ordinal plus one; IDLE gets 1 whatever its ordinal is.
        $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State = new int[UdpSession.State.values().length];
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.TERMINATING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.ACCEPTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CLOSE_WAIT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CONNECTING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.ACCEPT_CMPLT_WAIT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CONNECT_CMPLT_WAIT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CONNECTED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CLOSE_PENDING.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpSession$State[UdpSession.State.CLOSING.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        // The tables are independent, so UdpConnection.State.CONNECTED maps to 1 while
        // UdpSession.State.CONNECTED maps to 8.
        $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State = new int[UdpConnection.State.values().length];
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.CLOSE_WAIT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.CLOSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.CLOSING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.IDLE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // LISTENING is the last constant assigned in the whole block, so once initialization ends
        // every listed slot holds its final value.
        try {
            $SwitchMap$com$talveno$interactivetransfer$engine$UdpConnection$State[UdpConnection.State.LISTENING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
