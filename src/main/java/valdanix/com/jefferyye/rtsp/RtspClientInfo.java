/*
 * Turns one RTSP request and its Netty channel into plain fields: method name, URI, remote IP,
 * CSeq, client RTP and RTCP ports from the Transport header, and session id and timeout from the
 * Session header. All parsing happens in the constructor, and the getters only return what it
 * stored.
 */
package valdanix.com.jefferyye.rtsp;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;

import valdanix.org.mobicents.rtsp.RtspMethod;
import valdanix.org.mobicents.rtsp.RtspRequest;

public class RtspClientInfo
{
    /**
     * Method names as stored in mMethod, matched against the request's RtspMethod.
     */
    public class  Method
    {
        public static final String OPTIONS = "OPTIONS";
        public static final String DESCRIBE = "DESCRIBE";
        public static final String SETUP = "SETUP";
        public static final String PLAY = "PLAY";
        public static final String TEARDOWN = "TEARDOWN";

    }
    /**
     * Kept when the Session header has no ";timeout=" part.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    private String mMethod = "";
    private String mRequestUri = "";
    private String mIP = "";
    private String mSession = "";
    private int mTimeout = DEFAULT_TIMEOUT;
    private String mTransport = "";
    /**
     * These stay -1 unless Transport carries a client_port range.
     */
    private int mRtpPort = -1;
    private int mRtcpPort = -1;
    private int mCSeq = -1;

    public RtspClientInfo(RtspRequest request, Channel channel)
    {
        RtspMethod rtspMethod = (RtspMethod) request.getMethod();
        // A method other than these five leaves mMethod as the empty string.
        if (rtspMethod.equals(RtspMethod.OPTIONS))
        {
            mMethod = Method.OPTIONS;
        }else if(rtspMethod.equals(RtspMethod.DESCRIBE))
        {
            mMethod = Method.DESCRIBE;
        }else if (rtspMethod.equals(RtspMethod.SETUP))
        {
            mMethod = Method.SETUP;
        }else if (rtspMethod.equals(RtspMethod.PLAY))
        {
            mMethod = Method.PLAY;
        }else if (rtspMethod.equals(RtspMethod.TEARDOWN))
        {
            mMethod = Method.TEARDOWN;
        }
        mRequestUri = request.getUri();
        // The cast assumes the channel's remote address is an InetSocketAddress.
        InetSocketAddress remoteAddress = (InetSocketAddress) channel.getRemoteAddress();
        mIP = remoteAddress.getAddress().getHostAddress();
        String strCSeq = request.getHeader("CSeq");
        // A missing or non-numeric CSeq header makes parseInt throw NumberFormatException, so
        // construction fails.
        mCSeq = Integer.parseInt(strCSeq);

        mTransport = request.getHeader("Transport");
        if (mTransport != null && mTransport.length() > 0)
        {
            if(mTransport.indexOf("client_port=")>0)
            {
                // Everything after client_port= up to the next ';' or the end is taken. For
                // example, "RTP/AVP;unicast;client_port=5000-5001" gives RTP
                // 5000 and RTCP 5001.
                String clientPorts = mTransport.substring(mTransport.indexOf("client_port=") + ("client_port=").length(), mTransport.length());
                if (clientPorts.indexOf(";") >= 0)
                {
                    clientPorts = clientPorts.substring(0, clientPorts.indexOf(";"));
                }
                // Only a range of the form "a-b" sets the ports; a single "client_port=5000"
                // leaves both at -1.
                if (clientPorts.indexOf("-") > 0)
                {
                    String[] ports = clientPorts.split("-");
                    mRtpPort = Integer.parseInt(ports[0]);
                    mRtcpPort = Integer.parseInt(ports[1]);
                }
            }
        }
        mSession = request.getHeader("Session");

        if (mSession != null && mSession.length() > 0)
        {
            String strTimeout = ";timeout=";
            int posTimeout = mSession.indexOf(strTimeout);
            // For "A1B2;timeout=30" the timeout becomes 30 and the session becomes "A1B2".
            // Everything after "=" is parsed as the number, so any further text would make
            // parseInt throw.
            if (posTimeout > 0)
            {
                mTimeout =  Integer.parseInt(mSession.substring(posTimeout + strTimeout.length(), mSession.length()));
                mSession = mSession.substring(0, posTimeout);
            }
        }
    }
    public String getMethod()
    {
        return mMethod;
    }
    public String getRequestUri()
    {
        return mRequestUri;
    }
    public String getIP()
    {
        return mIP;
    }
    public String getSession()
    {
        return mSession;
    }
    public int getTimeout()
    {
        return mTimeout;
    }
    public String getTransport()
    {
        return mTransport;
    }
    public int getRtpPort()
    {
        return mRtpPort;
    }
    public int getRtcpPort()
    {
        return mRtcpPort;
    }
    public int getCSeq()
    {
        return mCSeq;
    }
}
