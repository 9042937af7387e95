/*
 * Stand-in for the RTSP client stack of the RTSP stack the app's maker repackaged under
 * valdanix.org.mobicents.rtsp (served by no registry): one TCP connection from the given local
 * address and port to the RTSP server that the first request's URI names, built on netty 3's own
 * RTSP encoder and decoder; each response goes to the listener.
 */
package valdanix.org.mobicents.rtsp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspRequestEncoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;

public class RtspClientStackImpl {
    private static final int DEFAULT_PORT = 554;
    private final InetSocketAddress local;
    private ClientBootstrap bootstrap;
    private Channel channel;
    private RtspListener listener;

    /**
     * @param host the client's own address, bound to
     * @param port the client's own port
     * @throws UnknownHostException when the host does not resolve
     */
    public RtspClientStackImpl(String host, int port) throws UnknownHostException {
        local = new InetSocketAddress(InetAddress.getByName(host), port);
    }

    public void setRtspListener(RtspListener listener) {
        this.listener = listener;
    }

    /** Sets the stack up; it connects with the first request. */
    public void start() {
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.getPipeline().addLast("decoder", new RtspResponseDecoder() {
            @Override
            protected HttpMessage createMessage(String[] initialLine) {
                return new RtspResponse(RtspVersions.valueOf(initialLine[0]),
                        new HttpResponseStatus(Integer.parseInt(initialLine[1]), initialLine[2]));
            }
        });
        bootstrap.getPipeline().addLast("encoder", new RtspRequestEncoder());
        bootstrap.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                if (listener != null) listener.onRtspResponse((RtspResponse) e.getMessage());
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
                Channels.close(e.getChannel());
            }
        });
    }

    /**
     * Writes the request on the connection, first connecting (and waiting for it) to the host and
     * port of the request's URI, RTSP's default port where it names none.
     */
    public synchronized void sendRquest(RtspRequest request) {
        if (channel == null) {
            URI uri = URI.create(request.getUri());
            InetSocketAddress server = new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort());
            channel = bootstrap.connect(server, local).awaitUninterruptibly().getChannel();
        }
        channel.write(request);
    }

    /** Closes the connection and ends the stack's threads. */
    public void stop() {
        if (channel != null) channel.close();
        // Not waited for here: this may run on one of the threads being ended.
        final ClientBootstrap b = bootstrap;
        if (b != null) new Thread(b::releaseExternalResources).start();
    }
}
