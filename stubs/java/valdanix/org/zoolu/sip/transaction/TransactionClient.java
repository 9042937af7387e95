/*
 * Stand-in for the client transaction of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry): a non-INVITE client transaction over UDP
 * (RFC 3261 section 17.1.2): sends the request, resends it on timer E, gives up on timer F and
 * reports the responses to its listener.
 */
package valdanix.org.zoolu.sip.transaction;

import java.io.IOException;
import java.util.TimerTask;

import valdanix.org.zoolu.sip.message.Message;
import valdanix.org.zoolu.sip.provider.SipProvider;

public class TransactionClient {
    /** RFC 3261 T1 and T2, and timer F = 64*T1, in milliseconds. */
    private static final long T1 = 500, T2 = 4000, TIMEOUT = 64 * T1;

    private final SipProvider provider;
    private final Message request;
    private final TransactionClientListener listener;
    private String key;
    private volatile boolean terminated;

    public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
    }

    public Message getRequestMessage() {
        return request;
    }

    public String getTransactionMethod() {
        return request.getTransactionMethod();
    }

    /** Sends the request and starts the timers. */
    public void request() {
        key = SipProvider.transactionKey(request);
        provider.addTransaction(key, this);
        provider.schedule(new TimerTask() {
            @Override
            public void run() {
                if (terminated) return;
                terminate();
                listener.onTransTimeout(TransactionClient.this);
            }
        }, TIMEOUT);
        send(T1);
    }

    /** Sends the request, and once more after the interval, doubled each time up to T2. */
    private void send(final long interval) {
        if (terminated) return;
        try {
            provider.sendMessage(request);
            provider.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(Math.min(2 * interval, T2));
                }
            }, interval);
        } catch (IOException | IllegalStateException e) {
            // the socket or the timer was closed by halt(): timer F or the caller ends it
        }
    }

    /** Called by the provider with each response to this transaction. */
    public void onReceivedResponse(Message response) {
        if (terminated) return;
        int code = response.getStatusLine().getCode();
        if (code < 200) {
            listener.onTransProvisionalResponse(this, response);
            return;
        }
        terminate();
        if (code < 300) listener.onTransSuccessResponse(this, response);
        else listener.onTransFailureResponse(this, response);
    }

    /** Stops the timers; later responses are ignored. */
    public void terminate() {
        terminated = true;
        if (key != null) provider.removeTransaction(key, this);
    }
}
