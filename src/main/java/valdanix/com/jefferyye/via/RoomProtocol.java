package valdanix.com.jefferyye.via;

/*
 * A simple protocol to be used between clients and server
 * The protocol has the following commands
 * 
 *      1. Server notify all clients that a new user has joined the chatting room
 *	    Server            Clients
 *    --------> "new:;:user-name" ----------->
 *    2. Server notifies other service-related information to clients
 *	    Server            Clients
 *    --------> "noti:;:notification-messages" ----------->
 *
 *    3. Clients send request to authenticate itself
 *	    Clients            Server
 *    --------> "id:;:user-name" ----------->
 *    
 *    
 *    4. Clients send a chatting message 
 *	    Clients            Server
 *    --------> "msg:;:message-body" ----------->
 */
public class RoomProtocol {
	/**
	 * Each command is one line of prefix plus payload, read with readLine, so the payload cannot
	 * contain a line break.
	 */
	public static final String SERVER_NEW_USER =		"new:;:";
	public static final String SERVER_NOTIFICATION =	"noti:;:";
	public static final String CLIENT_LOGIN =		"id:;:";
	public static final String CLIENT_MESSAGE =	"msg:;:";
	
	/**
	 * TCP port shared by the chat server and its clients.
	 */
	public static final int PORT = 9999;
}
