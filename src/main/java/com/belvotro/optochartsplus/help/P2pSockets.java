/*
 * Carries bytes both ways over one TCP connection between the two devices of a Wi-Fi Direct group,
 * and reports the connection's life to a Handler as messages. ServerThread blocks in accept on the
 * ServerSocket it is given, closes that listener after the first client so no further client is
 * taken, and runs a Connection on its own thread. ClientThread opens a socket to the owner's
 * address and does the same. Connection.run first posts CONNECTED with itself, so the receiver can
 * call write and close. It then posts each read as READ and, once the stream ends or fails, shuts
 * its writer and posts CLOSED.
 */
package com.belvotro.optochartsplus.help;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sockets of a Wi-Fi Direct group: the group owner listens on WifiDirectReceiver.DEFAULT_PORT,
 * the client connects to the owner's address. Each side reports to the receiver's handler:
 * CONNECTED with the connection, READ with the bytes read and their count, CLOSED at the end.
 */
public final class P2pSockets {
    /**
     * The three codes go in the what field of every message this class posts; a handler that also
     * takes other codes must keep them apart from 1025 to 1027.
     */
    public static final int READ = 1025;
    public static final int CONNECTED = 1026;
    public static final int CLOSED = 1027;

    private P2pSockets() {
    }

    /** Group owner: accepts one client. */
    public static class ServerThread extends Thread {
        private final Handler handler;
        private final ServerSocket serverSocket;

        public ServerThread(Handler handler, ServerSocket serverSocket) {
            this.handler = handler;
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            try {
                // Blocks until one client connects. Closing serverSocket from another thread ends
                // the wait with an IOException, which lands in the catch and posts CLOSED.
                Socket socket = serverSocket.accept();
                // Closing the listener right after the first accept frees the port for a later
                // bind; the accepted socket stays open.
                serverSocket.close();
                // The read loop runs on this thread, so run returns only after the connection has
                // ended.
                new Connection(socket, handler).run();
            } catch (IOException e) {
                Log.e("OptoRemote_P2p", "Server socket failed", e);
                // A failed accept posts CLOSED without any CONNECTED before it, so handlers must
                // accept a CLOSED on its own.
                handler.obtainMessage(CLOSED).sendToTarget();
            }
        }
    }

    /** Client: connects to the group owner. */
    public static class ClientThread extends Thread {
        private final Handler handler;
        private final InetAddress address;

        public ClientThread(Handler handler, InetAddress address) {
            this.handler = handler;
            this.address = address;
        }

        @Override
        public void run() {
            try {
                // The Socket constructor connects at once and blocks until the owner accepts or
                // the attempt fails; a refused or unreachable owner ends in the catch with only
                // CLOSED posted.
                new Connection(new Socket(address, WifiDirectReceiver.DEFAULT_PORT), handler).run();
            } catch (IOException e) {
                Log.e("OptoRemote_P2p", "Client socket failed", e);
                handler.obtainMessage(CLOSED).sendToTarget();
            }
        }
    }

    /** One connected socket: reads until it closes; writes on its own thread. */
    public static class Connection implements Runnable {
        private final Socket socket;
        private final Handler handler;
        /**
         * A single thread sends the arrays passed to write in call order, so the caller never
         * blocks on the socket.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor();

        Connection(Socket socket, Handler handler) {
            this.socket = socket;
            this.handler = handler;
        }

        @Override
        public void run() {
            // CONNECTED carries this Connection as obj, which is how the receiver gets the object
            // to call write and close on.
            handler.obtainMessage(CONNECTED, this).sendToTarget();
            // Each READ holds at most 1024 bytes. TCP keeps no message bounds, so a longer message
            // from the peer can come as several READs, and one READ can hold the end of one
            // message and the start of the next.
            byte[] buffer = new byte[1024];
            try (InputStream in = socket.getInputStream()) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // arg1 is the count, and obj is a copy cut to that length, because the next
                    // read overwrites buffer before the handler may have run; arg2 is unused at
                    // -1. Example: a 5-byte read posts arg1 5 with a 5-byte array.
                    handler.obtainMessage(READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                // A reset, or close() called from another thread, ends the loop here with an
                // exception rather than with -1; both paths go on to the same shutdown and CLOSED.
                Log.e("OptoRemote_P2p", "Connection lost", e);
            }
            // Leaving the try has closed the input stream, and with it the socket, so any writes
            // still queued fail and are only logged; later write calls are dropped.
            writer.shutdown();
            handler.obtainMessage(CLOSED).sendToTarget();
        }

        /**
         * Closing the socket makes the read blocked in run throw, which ends that loop and leads
         * run to post CLOSED.
         */
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("OptoRemote_P2p", "Close failed", e);
            }
        }

        public void write(final byte[] bytes) {
            // Once run has finished, calls are ignored without any message to the caller.
            if (writer.isShutdown()) {
                return;
            }
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // bytes is the caller's array, not a copy, so the caller must leave it
                        // unchanged until this task has run.
                        socket.getOutputStream().write(bytes);
                    } catch (IOException e) {
                        Log.e("OptoRemote_P2p", "Write failed", e);
                    }
                }
            });
        }
    }
}
