/*
 * Holds one client's id together with its socket and the reader and writer over that socket, so
 * code can pass them around as one object.
 */
package valdanix.com.jefferyye.via;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One client of the SocketServer chat room: its id and its connection.
 */
public class ClientData {
    private final String mId;
    private final Socket mSocket;
    private final BufferedReader mReader;
    private final PrintWriter mWriter;

    /**
     * Stores the arguments as given, with no checks; a null argument comes back as null from its
     * getter.
     */
    public ClientData(String id, Socket socket, BufferedReader reader, PrintWriter writer) {
        mId = id;
        mSocket = socket;
        mReader = reader;
        mWriter = writer;
    }

    public String getId() {
        return mId;
    }

    public Socket getSocket() {
        return mSocket;
    }

    public BufferedReader getReader() {
        return mReader;
    }

    public PrintWriter getWriter() {
        return mWriter;
    }
}
