/*
 * A thread that connects to a chat-room server over TCP, sends a login line, then reads lines
 * until the stream ends and passes each notification or chat message to a static Handler.
 * connect() runs at the start of run() and sets both the socket and the writer. send() writes
 * through that writer, so it needs a connect that has succeeded. processCommand wraps the text of
 * each line in a Bundle under the key "message", and the Handler must be assigned before the first
 * line arrives.
 */
package valdanix.com.jefferyye.via;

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
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A chatting room client that passes received messages to the handler
 */
public class SocketClient extends Thread {

	int port;
	String ip;
	String name;
	
	private boolean DEBUG=false;
	Socket mSocket = null;
	PrintWriter out=null;
	/**
	 * Static, so every instance posts to the same Handler; processCommand uses it without a null
	 * check.
	 */
	public static  Handler handler;

	public SocketClient(String ip, int port, String myName) {
		this.ip=ip;
		this.port=port;
		name = myName;
		
	}

	public void run() {
		super.run();
		// If the Socket constructor throws, mSocket stays null and the thread ends here without
		// reading.
		this.connect();
		if (mSocket == null) {
			// connection could not be established
			return;
		}
	
		BufferedReader in=null;
		try {
			in = new BufferedReader(new InputStreamReader(
					mSocket.getInputStream()));
		} catch (IOException e) {
			if(DEBUG)Log.d("ChattingRoom:Client", e.getMessage());
		}
		while (true) {
			// isConnected stays true once a connection has been made, so the loop normally ends
			// through the null check below.
			if (mSocket.isConnected()) {
				String k=null;
				try {
					k = in.readLine();
				} catch (IOException e) {
					if(DEBUG)Log.d("ChattingRoom:Client", e.getMessage());
				}
				// readLine returns null when the server closes the stream, and k stays null when
				// the read fails: either ends the loop.
				if (k == null) {
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					break;
				}
				if(DEBUG)Log.d("ChattingRoom:Client", "Client received " + k);
				this.processCommand(k);
		} 
		else {
			if(DEBUG)Log.d("ChattingRoom:Client", "Disconnected");
			break;
		}
	}
	if(DEBUG)Log.d("ChattingRoom:Client", "Disconnected from server");
}

void connect() {
	try {

		// Blocks until the TCP connection is made or fails.
		mSocket = new Socket(ip, port);
		
		OutputStreamWriter os = new OutputStreamWriter(
				mSocket.getOutputStream());
		BufferedWriter bw = new BufferedWriter(os);
		out = new PrintWriter(bw);
		
		// Log in
		out.println(RoomProtocol.CLIENT_LOGIN + name);
		// The flush is needed because the buffered writer would otherwise hold the "id:;:" login
		// line.
		out.flush();
	} catch (UnknownHostException e) {
		if(DEBUG)Log.d("ChattingRoom:Client", e.getMessage());

	} catch (IOException e) {
		if(DEBUG)Log.d("ChattingRoom:Client", e.getMessage());

	}
	
}

/**
 * Send input string to the server
 * @param input message body
 */
	public void send(String input) {
		// Prefixes the text with "msg:;:" and flushes at once; out is null until connect has
		// succeeded.
		out.println(RoomProtocol.CLIENT_MESSAGE + input);
		out.flush();
	}
	
	public void processCommand(String cmd){
		Bundle notibundle;
		String k;
		// replace removes every copy of the prefix, not only the leading one; e.g. "noti:;:Bob
		// joined" becomes "[Bob joined]".
		if(cmd.startsWith(RoomProtocol.SERVER_NOTIFICATION)){
			k = "["+cmd.replace(RoomProtocol.SERVER_NOTIFICATION, "")+"]";
			
			Message msg = new Message();
	    	notibundle = new Bundle();
	    	notibundle.putString("message", k);
	    	msg.setData(notibundle);
	    	handler.sendMessage(msg);
		}
		else if(cmd.startsWith(RoomProtocol.CLIENT_MESSAGE)){
			// e.g. "msg:;:hi" is delivered as "hi"; lines with any other prefix, including
			// "new:;:", are ignored.
			k = cmd.replace(RoomProtocol.CLIENT_MESSAGE, "");
			
			Message msg = new Message();
	    	notibundle = new Bundle();
	    	notibundle.putString("message", k);
	    	msg.setData(notibundle);
	    	handler.sendMessage(msg);
		}
	}
}
