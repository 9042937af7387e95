/*
 * A TCP chat relay that runs on its own thread and listens on port 9999. Each new connection must
 * first send a line starting with "id:;:", or it is closed. A registered client is added to the
 * shared list, announced to everyone, and given a reader thread that relays its lines through
 * broadcast. When that client disconnects, a leave notice is broadcast and the client is closed
 * and removed. The list and broadcast share one lock, the monitor of this server instance.
 */
package valdanix.com.jefferyye.via;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketServer extends Thread {

	/**
	 * Logging happens only when this is true, and nothing in this class sets it.
	 */
	private boolean DEBUG = false;
	
	/**
	 * The accept thread and every Client thread use this list, so each add, remove and iteration
	 * holds the server's monitor.
	 */
	ArrayList<ClientData> List = new ArrayList<ClientData>();

	ServerSocket mServerSocket = null;

	public void run() {
		super.run();
		//	用迴圈重複執行
		try {
			// If binding the port fails, the outer catch runs and the thread ends, because the
			// accept loop is never reached.
			mServerSocket = new ServerSocket(9999);

			if (DEBUG) {
				Log.d("ChattingRoom:RoomServer", "伺服器啟動完成.");
			}

			while (true) {

				// Blocks until a connection arrives. Each accepted socket is either handed to a
				// Client thread or closed before the next accept.
				Socket mSocket = mServerSocket.accept();
				try {

				if (DEBUG) {
					Log.d("ChattingRoom:RoomServer", "收到一個新連線.");
				}

				InputStreamReader mIsr = new InputStreamReader(
						mSocket.getInputStream());

				BufferedReader mReader = new BufferedReader(mIsr);

				PrintWriter mWriter = new PrintWriter(mSocket.getOutputStream());

				// The first line is the handshake. It is null if the peer closes before sending a
				// line.
				String clientID = mReader.readLine();

				if (clientID != null) {
					if (clientID.startsWith("id:;:")) {
						// For example, "id:;:Alice" becomes "Alice". replace strips every
						// occurrence of the marker, not only the leading one.
						clientID = clientID.replace("id:;:", "");

						ClientData mClientData = new ClientData(clientID,
								mSocket, mReader, mWriter);

						synchronized (this) {
							// The client is added before the join broadcast, so the newcomer
							// receives its own join line too.
							List.add(mClientData);
						}

						broadcast("new:;:" + clientID + " 加入聊天室",
								mClientData);

						// The welcome notice is flushed after the join broadcast, so the client
						// sees the join line first.
						PrintWriter mWriter2 = new PrintWriter(mSocket.getOutputStream());

						mWriter2.println("noti:;:你已經加入聊天室");

						mWriter2.flush();

						// Each client gets its own reading thread, and the accept loop goes
						// straight on to the next connection.
						Thread mThread = new Thread(new Client(mClientData));

						mThread.start();
						continue;
					}
				}
				// Reached on a null or wrongly prefixed handshake.
				mSocket.close();
				} catch (IOException e) {
					if (DEBUG) {
						Log.d("ChattingRoom:RoomServer", "連線錯誤: " + e.getMessage());
					}
					// Close errors are ignored so the accept loop keeps running.
					try {
						mSocket.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (IOException e) {
			if (DEBUG) {
				Log.d("ChattingRoom:RoomServer", "Server錯誤: " + e.getMessage());
			}
		}
	}

	//	廣播方法
	private synchronized void broadcast(String message, ClientData mClientData) {

		// For example, "msg:;:hi" from Alice goes out as "msg:;:Alice說：hi". Lines with any other
		// prefix are relayed unchanged.
		if (message.startsWith("msg:;:")) {
			message = message.replace("msg:;:", "");
			message = "msg:;:" + mClientData.getId() + "說：" + message;
		}

		if (DEBUG) {
			Log.d("ChattingRoom:RoomServer", "開始廣播訊息: " + message);
		}

		//	告訴所有人
		for (ClientData mItem : List) {
			if (mItem != null) {
				// The sender is not skipped, so it gets its own message back. Only clients whose
				// socket is already closed are passed over.
				if (!mItem.getSocket().isClosed()) {
					PrintWriter mWriter = mItem.getWriter();

					mWriter.println(message);

					mWriter.flush();

					if (DEBUG) {
						Log.d("ChattingRoom:RoomServer", "訊息廣播給: " + mItem.getId());
					}
				}
			}
		}

		if (DEBUG) {
			Log.d("ChattingRoom:RoomServer", "訊息廣播完成");
		}
	}

	//	這宣告一個Socket Client的Thread
	class Client implements Runnable {

		ClientData mClientData;

		public Client(ClientData mClientData) {
			this.mClientData = mClientData;
		}

		public void run() {

			if (DEBUG) {
				Log.d("ChattingRoom:RoomServer", "新的Client已經加入: " + mClientData.getId());
			}

			try {
				while (true) {
					if (mClientData.getSocket().isConnected()) {
						// Blocks until a full line arrives. A null result means the stream has
						// ended.
						String result = mClientData.getReader().readLine();

						if (result != null) {
							if (DEBUG) {
								Log.d("ChattingRoom:RoomServer",
										"Server從Client: " + mClientData.getId() + ", 收到了: " + result);
							}

							// broadcast is synchronized, so one client's line reaches every
							// recipient before another line is written.
							broadcast(result, mClientData);
						} else {
							if (DEBUG) {
								Log.d("ChattingRoom:RoomServer", "Client斷線了: " + mClientData.getId());
							}
							break;
						}
					} else {
						if (DEBUG) {
							Log.d("ChattingRoom:RoomServer", "Client斷線了: " + mClientData.getId());
						}
						break;
					}
				}
			} catch (IOException e) {
				if (DEBUG) {
					Log.d("ChattingRoom:RoomServer", "Client " + mClientData.getId() + " 錯誤: " + e.getMessage());
				}
			}

			// This notice is sent while the client is still in the list and its socket is still
			// open.
			broadcast("noti:;:" + mClientData.getId() + " 離開聊天室",
					mClientData);

			//	移除斷線的clientData

			try {
				mClientData.getSocket().close();
			} catch (IOException e) {
				if (DEBUG) {
					Log.d("ChattingRoom:RoomServer", "關閉Client錯誤: " + e.getMessage());
				}
			}

			// Locks the outer server, the same monitor that broadcast and the accept thread use.
			synchronized (SocketServer.this) {
				List.remove(mClientData);
			}

			if (DEBUG) {
				Log.d("ChattingRoom:RoomServer", "移除斷線的Client:" + mClientData.getId());
			}
		}
	}

}
