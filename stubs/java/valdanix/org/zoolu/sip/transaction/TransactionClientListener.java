/*
 * Stand-in for the client transaction listener of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry); RegisterAgent implements it.
 */
package valdanix.org.zoolu.sip.transaction;

import valdanix.org.zoolu.sip.message.Message;

public interface TransactionClientListener {
    void onTransProvisionalResponse(TransactionClient tc, Message resp);

    void onTransSuccessResponse(TransactionClient tc, Message resp);

    void onTransFailureResponse(TransactionClient tc, Message resp);

    void onTransTimeout(TransactionClient tc);
}
