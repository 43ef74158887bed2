/*
 * Opens a server socket on a free port when constructed, and for each incoming socket or each
 * connect call builds a ChatClient. That client's sender thread does all socket writes, and its
 * reader thread feeds every received line into handleMessage. Messages are text lines in the
 * ChatPacket format. handleMessage drops packets that came from the same role, runs the start,
 * accept, decline and end handshake that sets remoteId, and forwards other bodies to the Handler.
 * Results reach the Handler only as Message bundles with the keys msgstatus, status, msg and
 * toast, and the socket field shared by all threads changes only through setSocket.
 */
package com.belvotro.optochartsplus.help;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Exchanges remote commands with a peer over sockets and relays received commands,
 * status updates and toast texts to the given {@link Handler}.
 */
public class ChatConnection {
    //Hosting the ServerSocket
    private ChatServer serverThread;
    //Room for remote info
    private ChatClient chatClient;
    /**
     * Receives every status, msg and toast bundle; it is called from the server, sender and reader
     * threads, not only from the thread that built this object.
     */
    private Handler handler;
    /**
     * Role of this end; it decides which handshake branches run in handleMessage and whether
     * connect drops the current socket, and it stays true for the one-argument constructor.
     */
    boolean isServer = true;
    /**
     * The single live connection used by the accept loop, the sender and the reader, so a new
     * accept or a client reconnect closes the connection the others were using.
     */
    private Socket socket;
    /**
     * Written as the sender field of every outgoing packet and used to reject incoming packets
     * whose recipient is a different id.
     */
    private String localId = "";
    /**
     * Empty while unpaired; set by the handshake in handleMessage and cleared when the paired peer
     * ends the connection.
     */
    private String remoteId = "";


    /**
     * Stays -1 until ChatServer binds its socket, then holds the local listening port, not the
     * peer's.
     */
    private int port = -1;

    public ChatConnection(Handler handler) {
        this.handler = handler;
        serverThread = new ChatServer(handler);
    }

    public ChatConnection(String localId, Handler handler, boolean isServer)
    {
        this.localId = localId;
        this.isServer = isServer;
        this.handler = handler;
        serverThread = new ChatServer(handler);
    }


    /**
     * Synchronized so the accept loop and the sender thread cannot swap sockets at the same time.
     * A previous socket is closed only if it had connected, and passing null just drops the
     * current connection so the next sender opens its own.
     */
    private synchronized void setSocket(Socket socket) {
        Log.d("OptoRemote_MsgConn", "setSocket being called.");
        if (socket == null) {
            Log.d("OptoRemote_MsgConn", "Setting a null socket.");
        }
        if (this.socket != null) {
            if (this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.socket = socket;
    }

    private Socket getSocket() {
        return socket;
    }

    public void disconnect() {
        // The end packet is queued before closeSocket interrupts the sender, so the sender's drain
        // still writes it before closing; stopping the server in between also ends the accept
        // loop.
        if (chatClient != null)
            sendPacket(new ChatPacket(isServer, true, localId, remoteId, "end_connection"));
        serverThread.stop();
        if (chatClient != null)
            chatClient.closeSocket();
    }

    public void sendStatus(int status) {
        Bundle messageBundle = new Bundle();

        // Every bundle carries all four keys so the receiver can read any of them; msgstatus 100
        // marks a line that was just written.
        messageBundle.putInt("msgstatus", status);
        messageBundle.putString("status", "");
        messageBundle.putString("msg", "");
        messageBundle.putString("toast", "");
        Message message = new Message();
        message.setData(messageBundle);
        handler.sendMessage(message);
        return;

    }

    public void sendPacket(ChatPacket p) {

        // Does nothing until connect has created a client; otherwise the text is queued or written
        // depending on the calling thread.
        if (chatClient != null)
            chatClient.sendMessage(p.toString());
    }

    public void sendChatMessage(String s) {

        if (chatClient != null)
            chatClient.sendMessage(new ChatPacket(isServer, localId, remoteId, s).toString());
    }

    /**
     * With statusOnly set, only the status 100 is sent to the handler.
     * Otherwise the message is parsed as a packet, connection commands are handled here
     * and any other command is passed on to the handler.
     */
    public synchronized void handleMessage(String message, boolean statusOnly) {
        // The sender thread calls this with statusOnly after each successful write, so status 100
        // acts as a sent acknowledgement and the written text is not parsed as if received.
        if (statusOnly) {
            sendStatus(100);
            return;
        }

        Log.d("OptoRemote_MsgConn", "Received message: " + message);

        // Parsing with localId rejects packets whose non-empty recipient is another id; such
        // packets and malformed ones return silently.
        ChatPacket p = new ChatPacket(localId, message);

        if (!p.isValid()) {
            return;
        }

        String text = p.getBody();


        Log.e("OptoRemote_MsgConn", "Updating message: " + text);





        // A packet whose origin flag matches this end's role is ignored, so only packets from the
        // opposite role are processed below.
        if (isServer && p.isFromServer()) {
            //Host initiated command. We don't care.
            return;
        } else if (!isServer && (!p.isFromServer())) {
            //Non-host initiated command. We don't care.
            return;
        }


        // Example: a server with empty remoteId gets "0#0#1#B##start_connection#END"; remoteId
        // becomes B and accept_request goes to B. A later request from C while paired with B gets
        // decline_request addressed to C, and remoteId stays B.
        if (isServer && text.equals("start_connection")) {
            //Someone is trying to connect to the server.
            if (remoteId == null || remoteId.isEmpty() || remoteId.equals(p.getSenderId())) {
                //All good? Connection has potential.
                remoteId = p.getSenderId();
                sendPacket(new ChatPacket(isServer, true, localId, remoteId, "accept_request"));
                sendStatusUpdate("connectedclient");
                return;
            } else {
                //All bad? We already found our match.
                sendPacket(new ChatPacket(isServer, true, localId, p.getSenderId(), "decline_request"));
                return;
            }
        } else if (text.equals("end_connection")) {
            //The peer is disconnecting. Clean up connection. Listen for new
            //requests again from any source.
            if (remoteId != null && remoteId.equals(p.getSenderId())) {
                // Only the paired peer can end the pairing; clearing remoteId lets a server accept
                // a start_connection from any sender again and lets a client take the next
                // accept_request.
                remoteId = "";
                sendStatusUpdate(isServer ? "disconnectedclient" : "disconnectedfromserver");
            }
        } else if (!isServer && text.equals("accept_request")) {
            //Server said they accepted a request.
            if (remoteId != null && !remoteId.isEmpty()) {
                // A client keeps the first server that accepted it; later accepts are ignored
                // while remoteId is set.
                return;
            }
            remoteId = p.getSenderId();
            sendStatusUpdate("connectedtoserver");
            return;
        } else if (!isServer && text.equals("start_connection")) {
            //We are trying to connect, and we received an initial request.

            return;
        } else if (p.isEndCommand()) {
            //Other end commands are not passed on to the handler.

            return;
        }

        // The end_connection branch does not return, so its text also arrives here; every other
        // valid body from the opposite role that is not an end command is forwarded under msg.
        Bundle messageBundle = new Bundle();
        messageBundle.putString("msg", text);
        messageBundle.putString("status", "");
        Message msg = new Message();
        msg.setData(messageBundle);
        if (!statusOnly) handler.sendMessage(msg);
    }

    /**
     * Called by the accept loop with the peer's address and port, and by callers on the client
     * side; a client already built for the same address and port only resends start_connection.
     */
    public void connect(InetAddress addr, int port) {
        if (chatClient != null && chatClient.getAddress().equals(addr) && chatClient.getPort() == port && !isServer) {
            //We're already connected! Let's try again. Skip the recreation of the
            //ChatClient object.
            sendPacket(new ChatPacket(isServer, true, localId, remoteId, "start_connection"));
            return;
        }
        // On the client side the current socket is closed and dropped, so the new sender opens a
        // fresh socket to addr and port; on the server side the accepted socket is kept and the
        // sender reuses it.
        if (!isServer) setSocket(null);
        chatClient = new ChatClient(addr, port);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void sendStatusUpdate(String text) {
        Bundle messageBundle = new Bundle();

        // msgstatus 0 with empty msg and toast marks a pure connection-state change such as
        // connectedclient or disconnectedfromserver.
        messageBundle.putString("status", text);
        messageBundle.putInt("msgstatus", 0);
        messageBundle.putString("msg", "");
        messageBundle.putString("toast", "");
        Message message = new Message();
        message.setData(messageBundle);
        handler.sendMessage(message);
        return;
    }

    public void sendToast(String text) {
        Bundle messageBundle = new Bundle();
        messageBundle.putInt("msgstatus", 0);
        messageBundle.putString("status", "");
        messageBundle.putString("msg", "");
        // Used for send and socket errors and for every message being written, so the handler sees
        // one toast per send.
        messageBundle.putString("toast", text);
        Message message = new Message();
        message.setData(messageBundle);
        handler.sendMessage(message);

    }

    /**
     * Owns the listening socket; both ChatConnection constructors build one, so every instance
     * listens whatever its role.
     */
    private class ChatServer
    {
        Thread listenerThread = null;
        ServerSocket serverSocket = null;

        public ChatServer(Handler handler)
        {
            try {
                // Listen on any free port.
                serverSocket = new ServerSocket(0);

                // Port 0 lets the system pick a free port, and reading it back here is how callers
                // learn it through getPort.
                setPort(serverSocket.getLocalPort());
            } catch (IOException e) {
                Log.e("OptoRemote_MsgConn", "Error creating ServerSocket: ", e);
            }
            listenerThread = new Thread(new AcceptRunnable());
            // If binding failed the thread is created but never started.
            if (serverSocket != null) listenerThread.start();
        }

        public void stop()
        {
            // A plain ServerSocket accept does not react to interrupt, so closing the server
            // socket is what makes the blocked accept throw and the loop end.
            listenerThread.interrupt();
            try {
                if (serverSocket != null)
                    serverSocket.close();

            } catch (IOException ex) {
                Log.e("OptoRemote_MsgConn", "Error when closing server socket.");
            }
        }

        class AcceptRunnable implements Runnable {

            @Override
            public void run() {

                try {
                    // On the server side each accepted socket replaces the current one through
                    // setSocket, closing any earlier connection, and then gets a fresh ChatClient
                    // through connect whose sender reuses this socket because it is already set.
                    while (!Thread.currentThread().isInterrupted()) {
                        Log.d("OptoRemote_MsgConn", "ServerSocket Created, awaiting connection");
                        setSocket(serverSocket.accept());
                        Log.d("OptoRemote_MsgConn", "Connected.");
                        int port = socket.getPort();
                        InetAddress address = socket.getInetAddress();
                        connect(address, port);
                    }

                } catch (IOException e) {
                    // Any accept failure, including the one caused by stop closing the socket,
                    // ends the loop for good.
                    Log.e("OptoRemote_MsgConn", "ServerSocket closed: ", e);
                }
            }
        }
    }

    /**
     * A command sent between the peers, written as
     * version#command#origin#sender#recipient#body#END.
     */
    private class ChatPacket {
        /**
         * Only packets whose first field equals this value are accepted.
         */
        String protocolVersion = "0";
        /**
         * "0" marks an end command and "1" a normal one, as isEndCommand reads it.
         */
        String command = "0";
        String senderId = "";
        String recipientId = "";
        String body = "";
        boolean valid = false;

        /**
         * toString writes this as the sender field; senderId is what a parsed packet reports,
         * while echoId is what an outgoing one writes.
         */
        String echoId = "";
        boolean fromServer = false;

        /**
         * To create the object when received.
         */
        public ChatPacket(String localId, String input) {
            // Example: "0#1#0#A#B#hello#END" splits into seven fields; with localId B it is valid,
            // from the server, sent by A, body hello. A body containing # changes the field count
            // and the packet is rejected.
            if (input == null || input.isEmpty()) return;
            if (!input.contains("#")) return;
            String items[] = input.split("#");
            if (!(items.length == 7)) return;
            if (!items[0].equals(protocolVersion)) return;
            // An empty recipient field means any receiver, which is how a start_connection reaches
            // a server before ids are known.
            if (!items[4].isEmpty() && !items[4].equals(localId)) return;
            fromServer = items[2].equals("0");
            this.command = items[1];
            this.senderId = items[3];
            this.body = items[5];
            valid = true;
        }

        /**
         * To initiate sending a command
         */
        public ChatPacket(boolean fromServer, String localId, String remoteId, String body) {
            this.senderId = localId;
            this.echoId = localId;
            this.recipientId = remoteId;
            this.body = body;
            this.fromServer = fromServer;
            this.command = "1";
        }

        public ChatPacket(boolean fromServer, boolean isEnd, String localId, String remoteId, String body) {
            this.senderId = localId;
            this.echoId = localId;
            this.recipientId = remoteId;
            this.body = body;
            this.fromServer = fromServer;
            if (isEnd)
                this.command = "0";
            else
                this.command = "1";
        }

        public String getBody() {

            return this.body;
        }

        public boolean isValid() {
            return valid;
        }

        public String getSenderId() {
            return senderId;
        }

        public boolean isFromServer() {
            return fromServer;
        }

        public boolean isEndCommand() {
            return command.equals("0");
        }


        @Override
        public String toString()
        {
            // Example: a server with localId A ending to an unknown peer writes
            // "0#0#0#A##end_connection#END"; the empty recipient still yields seven fields on
            // split because only trailing empty strings are dropped and END is never empty.
            return  this.protocolVersion + "#" + this.command + "#"
                    + (this.fromServer ? "0" : "1") + "#" + echoId + "#"
                    + recipientId + "#" + body + "#END";
        }
    }
    /**
     * Client side of the connection: opens the socket to the peer and starts
     * the threads that send and read messages.
     */
    private class ChatClient
    {
        private InetAddress address;
        private int port;
        private Thread senderThread;
        /**
         * Created with the client so its queue exists before the sender thread starts and can
         * already take offers from other threads.
         */
        private SenderRunnable sender = new SenderRunnable();
        private Thread readerThread;
        private final String tag = "ChatClient";
        public ChatClient(InetAddress address, int port)
        {
            Log.d(tag,"Creating chatClient");
            this.address = address;
            this.port = port;
            senderThread =  new Thread(sender);
            senderThread.start();

        }

        public InetAddress getAddress()
        {
            return this.address;
        }

        class SenderRunnable implements Runnable
        {
            private int queueCapacity = 10;

            /**
             * offer from another thread returns false and drops the text when ten messages are
             * already waiting.
             */
            BlockingQueue<String> outgoingQueue = new ArrayBlockingQueue<String>(queueCapacity);

            public SenderRunnable()
            {
            }

            @Override
            public void run() {

                // initialize the client socket
                try {

                    // On the server side the accepted socket is already set and reused; on the
                    // client side connect cleared it, so a new socket is opened to the peer.
                    if (getSocket() == null) {
                        setSocket(new Socket(address, port));
                        Log.d(tag, "Client-side socket initialized.");


                    } else {
                        Log.d(tag, "Socket already initialized. skipping!");
                    }

                    // The reader starts only after the socket exists; if opening it failed nothing
                    // reads, but the send loop below still runs and reports each failed write as a
                    // toast.
                    readerThread = new Thread(new ReaderRunnable());
                    readerThread.start();

                    if (isServer) {
                        // Nothing more to set up on the server side.
                    }



                } catch (UnknownHostException e1) {
                    Log.d(tag, "Initializing socket failed, UHE", e1);
                    sendToast("Initializing socket failed, UHE");
                } catch (IOException e1) {
                    Log.d(tag, "Initializing socket failed, IOE.", e1);

                    sendToast("Initializing socket failed, IOE.");
                }

                while (true) {
                    try {
                        // take blocks until a message is queued; on this thread sendMessage writes
                        // directly instead of queueing again.
                        String msg = outgoingQueue.take();
                        sendMessage(msg);
                    } catch (InterruptedException ie) {
                        Log.d(tag, "Message sending loop interrupted, exiting");
                        // On interrupt, which closeSocket requests, everything still queued is
                        // written before this thread closes the socket and exits.
                        for (String msg; (msg = outgoingQueue.poll()) != null; )
                            sendMessage(msg);
                        closeSocket();
                        return;
                    }
                }
            }
        }

        /**
         * Handles received messages and feeds them to the handler.
         */
        class ReaderRunnable implements Runnable
        {
            @Override
            public void run() {


                try {

                    // Reads from the shared socket field, so a later setSocket swap closes the
                    // stream under this reader and ends it with an exception or a null line.
                    BufferedReader br = new BufferedReader(new InputStreamReader((socket.getInputStream())));
                    String messageStr = null;
                    // A client announces itself as soon as it can read replies; the request goes
                    // through the queue because this is not the sender thread.
                    if (!isServer) {
                        if (chatClient != null)
                            sendPacket(new ChatPacket(isServer,true, localId,remoteId, "start_connection"));
                    }
                    while (!Thread.currentThread().isInterrupted()) {

                        // readLine strips the line break, so each line is one packet string; null
                        // means the peer closed its side.
                        messageStr = br.readLine();
                        if (messageStr != null) {
                            Log.d(tag, "Read from the stream: " + messageStr);
                            handleMessage(messageStr,false);
                        } else {
                            Log.d(tag, "The nulls! The nulls!");
                            break;
                        }
                    }
                    br.close();

                } catch (IOException e) {
                    Log.e(tag, "Server loop error: ", e);
                }
            }
        }
        public void sendMessage(final String msg) {
                // Sockets are written only by the sender thread; other threads queue.
                if (Thread.currentThread() != senderThread) {
                    // Messages queued here are written later, in order, by the sender loop.
                    sender.outgoingQueue.offer(msg);
                    return;
                }
                sendToast("Sending: " + msg);
                Log.d("OptoRemote_MsgConn", "Sending: " + msg);
                try {
                    Socket socket = getSocket();
                    if (socket == null) {
                        sendToast("Socket is null, wtf?");
                        Log.d(tag, "Socket is null, wtf?");
                    } else if (socket.getOutputStream() == null) {
                        sendToast("Socket output stream is null, wtf?");
                        Log.d(tag, "Socket output stream is null, wtf?");
                    }

                    // println with autoflush ends each packet with a line break, so the peer's
                    // readLine sees exactly one packet.
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(getSocket().getOutputStream())), true);
                    out.println(msg);
                    out.flush();
                    // Reached only after a successful write; any failure above skips it and
                    // produces only a toast.
                    handleMessage(msg, true);

                } catch (UnknownHostException e) {
                    Log.d(tag, "Unknown Host", e);
                    sendToast("Unknown Host " + e.getMessage());
                } catch (IOException e) {
                    Log.d(tag, "I/O Exception", e);
                    sendToast("I/O Exception " + e.getMessage());
                } catch (Exception e) {
                    Log.d(tag, "Error3", e);
                    sendToast("Error3 " + e.getMessage());
                }
                Log.d(tag, "Client sent message: " + msg);


        }

        public int getPort()
        {
            return this.port;
        }

        public void closeSocket() {
            // The sender thread closes the socket once it has written what is queued.
            if (Thread.currentThread() != senderThread) {
                // Interrupting the sender lets it drain its queue and then close the socket from
                // its own thread, so pending messages go out first.
                senderThread.interrupt();
                return;
            }
            try {
                if (getSocket() != null) {
                    getSocket().close();
                }
            } catch (IOException ex) {
                Log.e(tag, "Error when closing server socket.");
            }
        }


    }


}
