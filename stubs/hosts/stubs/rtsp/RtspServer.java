/*
 * Test stand-in for the RTSP server of a camera or door station (RFC 2326), used by the
 * RtspClient test and the door station stand-in: serves one stream's SDP on DESCRIBE, opens a
 * session on SETUP of one of its tracks (keeping each track's client RTP port), and checks that
 * session on PLAY and TEARDOWN; play and teardown are where a subclass sends and stops the media.
 * Built on netty 3's RTSP codec; listens on 127.0.0.1 only and records every request it gets.
 */
package stubs.rtsp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspRequestDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseEncoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;

public class RtspServer {
    private final String path;
    private final String sdp;
    private final ServerBootstrap bootstrap;
    private final Channel channel;
    private volatile String session;
    /** The session's client RTP ports, by the track's control. */
    private final Map<String, Integer> clientPorts = new ConcurrentHashMap<String, Integer>();
    /** Every request received, in order. */
    public final List<HttpRequest> requests = new CopyOnWriteArrayList<HttpRequest>();

    /**
     * Starts serving the stream on a free port of 127.0.0.1.
     *
     * @param path the stream's path, e.g. "/live"; its tracks are path + "/" + a control
     * @param sdp  the stream's description
     */
    public RtspServer(String path, String sdp) throws Exception {
        this(0, path, sdp);
    }

    /** Starts serving the stream on that port of 127.0.0.1. */
    public RtspServer(int port, String path, String sdp) throws Exception {
        this.path = path;
        this.sdp = sdp;
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.getPipeline().addLast("decoder", new RtspRequestDecoder());
        bootstrap.getPipeline().addLast("encoder", new RtspResponseEncoder());
        bootstrap.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                HttpRequest request = (HttpRequest) e.getMessage();
                requests.add(request);
                HttpResponse response = answer(request);
                e.getChannel().write(response);
                if (response.getStatus().equals(HttpResponseStatus.OK) && request.getMethod().getName().equals("PLAY")) {
                    play(((InetSocketAddress) e.getChannel().getRemoteAddress()).getAddress().getHostAddress(), clientPorts);
                }
            }

            @Override
            public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
                if (session != null) end();
            }
        });
        channel = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** A session plays: its tracks' client RTP ports, by control, at the client's address. */
    protected void play(String host, Map<String, Integer> ports) {
    }

    /** The session ends, by TEARDOWN or with its connection. */
    protected void teardown() {
    }

    private void end() {
        session = null;
        clientPorts.clear();
        teardown();
    }

    public int getPort() {
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    private HttpResponse answer(HttpRequest request) {
        String method = request.getMethod().getName();
        String uriPath = request.getUri().replaceFirst("^rtsp://[^/]*", "");
        String requestSession = request.headers().get("Session");
        HttpResponse response = new DefaultHttpResponse(RtspVersions.RTSP_1_0, HttpResponseStatus.OK);
        if (method.equals("OPTIONS")) {
            response.headers().set("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN");
        } else if (method.equals("DESCRIBE") && uriPath.equals(path)) {
            byte[] body = sdp.getBytes(StandardCharsets.UTF_8);
            response.headers().set("Content-Type", "application/sdp");
            response.headers().set("Content-Length", body.length);
            response.setContent(ChannelBuffers.wrappedBuffer(body));
        } else if (method.equals("SETUP") && uriPath.startsWith(path + "/")) {
            if (session == null) session = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            String transport = request.headers().get("Transport");
            Matcher client = Pattern.compile("client_port=(\\d+)").matcher(transport == null ? "" : transport);
            if (client.find()) clientPorts.put(uriPath.substring(path.length() + 1), Integer.parseInt(client.group(1)));
            response.headers().set("Transport", transport);
            response.headers().set("Session", session + ";timeout=60");
        } else if (method.equals("PLAY") || method.equals("TEARDOWN")) {
            if (session == null || !session.equals(requestSession)) {
                response.setStatus(RtspResponseStatuses.SESSION_NOT_FOUND);
            } else {
                response.headers().set("Session", session);
                if (method.equals("TEARDOWN")) end();
            }
        } else {
            response.setStatus(method.equals("DESCRIBE") || method.equals("SETUP")
                    ? RtspResponseStatuses.NOT_FOUND : RtspResponseStatuses.METHOD_NOT_ALLOWED);
        }
        response.headers().set("CSeq", request.headers().get("CSeq"));
        return response;
    }

    public void stop() {
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }
}
