/*
 * Drives SIP REGISTER transactions for one registrar and contact pair taken from a user profile,
 * and tracks the state as UNDEFINED, UNREGISTERED, REGISTERING, REGISTERED or DEREGISTERING.
 * register(int) builds the request, adds a digest Authorization header when a next nonce is known,
 * and starts a TransactionClient with this agent as its listener. The transaction callbacks then
 * change the state and report to the RegisterAgentListener. A 401 or 407 failure is answered by
 * resending the previous request with digest credentials, at most MAX_ATTEMPTS times per register
 * call. The realm and qop learned from a challenge are kept in the profile and in fields and are
 * reused by later requests.
 */
package valdanix.com.jefferyye.via;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.Vector;

import valdanix.org.zoolu.sip.address.NameAddress;
import valdanix.org.zoolu.sip.authentication.DigestAuthentication;
import valdanix.org.zoolu.sip.header.AuthorizationHeader;
import valdanix.org.zoolu.sip.header.ContactHeader;
import valdanix.org.zoolu.sip.header.ExpiresHeader;
import valdanix.org.zoolu.sip.header.Header;
import valdanix.org.zoolu.sip.header.ProxyAuthenticateHeader;
import valdanix.org.zoolu.sip.header.StatusLine;
import valdanix.org.zoolu.sip.header.ViaHeader;
import valdanix.org.zoolu.sip.header.WwwAuthenticateHeader;
import valdanix.org.zoolu.sip.message.Message;
import valdanix.org.zoolu.sip.message.MessageFactory;
import valdanix.org.zoolu.sip.provider.SipProvider;
import valdanix.org.zoolu.sip.provider.SipStack;
import valdanix.org.zoolu.sip.transaction.TransactionClient;
import valdanix.org.zoolu.sip.transaction.TransactionClientListener;
import valdanix.org.zoolu.tools.Random;

/**
 * Simple SIP registration agent. It only registers one contact address per
 * time.
 */
public class RegisterAgent implements TransactionClientListener
{

    /**
     * Debug
     */
    private String TAG = "RegisterAgent";

    public int subattempts;
    /**
     * Registering state.
     */
    public static final int REGISTERING = 2;
    /**
     * Deregistering state.
     */
    public static final int DEREGISTERING = 4;
    /**
     * Registered state.
     */
    public static final int REGISTERED = 3;
    /**
     * Unregistered state.
     */
    public static final int UNREGISTERED = 1;
    /**
     * Undefined state, e.g. when the RegisterAgent has got in troubles.
     */
    public static final int UNDEFINED = 0;
    /**
     * Maximum retry attempts, in case of authentication
     */
    private static final int MAX_ATTEMPTS = 3;

    private SipProvider mSipProvider = null;

    private Context mContext = null;
    private String icsi = null;
    private UserProfile mUserProfile = null;

    private RegisterAgentListener mRegisterAgentListener = null;

    /**
     * The transaction now in flight; it is replaced on every send and retry, and it is terminated
     * by the failure and timeout callbacks.
     */
    private TransactionClient mTransactionClient = null;



    /**
     * SIP registrar
     */
    private NameAddress target;
    /**
     * Contact
     */
    private NameAddress contact;

    /**
     * Set from the nextnonce parameter of a 2xx Authentication-Info header; while it is non-null,
     * register() authenticates before any challenge.
     */
    private String next_nonce;

    /**
     * Registration state
     */
    protected int currentState;
    /**
     * Expire time
     */
    private int expire_time;
    /**
     * QOP value
     */
    private String qop;
    /**
     * Number of attempts
     */
    private int attempts;


    /**
     * Constructs a RegisterAgent for the registrar (from_url) and contact
     * (contact_url) of the given user profile.
     */
    public RegisterAgent(SipProvider sipProvider, Context context, UserProfile userProfile, String icsi,RegisterAgentListener listener)
    {

        mSipProvider = sipProvider;
        mContext = context;
        mUserProfile = userProfile;
        mRegisterAgentListener = listener;
        this.icsi = icsi;


        Log.i(TAG,"icsi = " + this.icsi);


        // The profile's from_url is the registrar address, and it is passed to the request factory
        // twice below.
        target = new NameAddress(mUserProfile.from_url);

        contact = new NameAddress(mUserProfile.contact_url);

        init();
    }

    /**
     * Sets the default expire time and clears the QOP value. This method is
     * called by the constructor.
     */
    private void init()
    {

        // Until a positive register(int) call stores its own value, register() uses the stack's
        // default expiry.
        expire_time = SipStack.default_expires;

        qop = null;



    }

    /**
     * Register.
     *
     * @return true if the REGISTER request has been sent
     */
    public boolean register()
    {

        // Reuses the expiry stored by the last positive register(int) call; deregistration never
        // changes it.
        return register(expire_time);
    }

    /**
     * Register specifying the expire_time (<i>seconds</i>); 0 deregisters.
     *
     * @param expire_time registration expire time in seconds
     * @return true if the REGISTER request has been sent
     */
    public boolean register(int expire_time)
    {
        // The retry counter restarts on every call, so each register gets its own MAX_ATTEMPTS
        // challenge retries.
        attempts=0;


        Message register_req;

        // A positive expiry registers; zero or a negative value takes the deregistration path.
        if (expire_time > 0)
        {
            // registering

            // deregistration already in progress
            if (currentState == DEREGISTERING && mTransactionClient != null)
            {
                // Aborts the pending deregistration and calls onTransTimeout directly to leave
                // DEREGISTERING; that path sets UNDEFINED or UNREGISTERED, and both pass the check
                // below.
                mTransactionClient.terminate();
                onTransTimeout(mTransactionClient);
            }

            // registering or already registered
            if (currentState != UNREGISTERED && currentState != REGISTERED && currentState != UNDEFINED)
                return false;

            // Only positive values are stored in the field, so the next register() keeps the last
            // real expiry.
            this.expire_time = expire_time;
            currentState = REGISTERING;

        }
        else
        {
            // deregistration

            // registration already in progress
            if (currentState == REGISTERING && mTransactionClient != null)
            {

                mTransactionClient.terminate();
                // Called from REGISTERING, onTransTimeout sets UNDEFINED and reports a "Timeout"
                // failure, so the check below lets the deregistration go on.
                onTransTimeout(mTransactionClient);
            }

            // deregistering or already unregistered
            if (currentState != REGISTERED && currentState != UNDEFINED)
                return false;

            currentState = DEREGISTERING;
            // This assigns the parameter, which shadows the field; a negative argument is sent as
            // 0 and the stored expiry stays as it was.
            expire_time = 0;
        }


        register_req = MessageFactory.createRegisterRequest(mSipProvider, null, target, target, contact);

        // For a deregistration the header carries 0.
        register_req.setExpiresHeader(new ExpiresHeader(String.valueOf(expire_time)));

        if (next_nonce != null)
        {


            // Pre-authentication: the header is built from the stored realm, the next nonce and
            // the request URI, with no challenge in between.
            AuthorizationHeader ah = new AuthorizationHeader("Digest");

            ah.addUsernameParam(mUserProfile.username);

            ah.addRealmParam(mUserProfile.realm);
            ah.addNonceParam(next_nonce);
            ah.addUriParam(register_req.getRequestLine().getAddress().toString());
            ah.addQopParam(qop);
            if (qop != null)
            {
                // A client nonce made from the length argument 8*2 = 16 is added only when a qop
                // was chosen, and the nonce count here is always "00000001".
                ah.addParam("cnonce", Random.nextHexString(8*2), true);
                ah.addParam("nc", "00000001", false);
            }


            // The digest response is computed from the header's parameters, so every parameter
            // must be added before getResponse is called.
            DigestAuthentication authentication = new DigestAuthentication("REGISTER", ah, null, mUserProfile.passwd);

            ah.addResponseParam(authentication.getResponse());

            register_req.setAuthorizationHeader(ah);

        }

        mTransactionClient = new TransactionClient(mSipProvider, register_req, this);
        mTransactionClient.request();
        return true;
    }

    /**
     * Resends the request of the transaction with authentication credentials.
     *
     * @param tc    transaction client holding the previous request
     * @param resp  incoming response
     * @param code  response code (UNAUTHORIZED or PROXY AUTHENTICATION)
     * @return false in case of authentication failure
     */
    private boolean processAuthenticationResponse(TransactionClient tc, Message resp, int code) {
        // After MAX_ATTEMPTS retries (3) a further challenge returns false, and the caller treats
        // the response as final.
        if (attempts < MAX_ATTEMPTS) {
            attempts++;
            // create a new request and copy challenges
            Message req = tc.getRequestMessage();
            // A new CSeq and a new Via branch make the resend a new transaction instead of a
            // retransmission; the Via header is removed and added back carrying the new branch.
            req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
            ViaHeader vh = req.getViaHeader();
            vh.setBranch(SipProvider.pickBranch());
            req.removeViaHeader();
            req.addViaHeader(vh);

            // The retry is sent only when the challenge yielded a credential header; otherwise the
            // modified request is dropped.
            if (handleAuthentication(code, resp, req)) {
                mTransactionClient = new TransactionClient(mSipProvider, req, this);
                mTransactionClient.request();
                return true;
            }
        }
        return false;
    }


    private boolean handleAuthentication(int code, Message resp, Message req) {
        // 401 is answered with an Authorization header and 407 with a Proxy-Authorization header;
        // any other failure code returns false and the failure becomes final.
        switch (code) {
            case 401: // Unauthorized
                return generateRequestWithWwwAuthorizationheader(resp, req);

            case 407: // Proxy Authentication Required
                return generateRequestWithProxyAuthorizationheader(resp, req);

            default:
                return false;
        }
    }

    private boolean generateRequestWithProxyAuthorizationheader(Message resp, Message req) {

        // A challenge with no realm, or an empty one, is rejected; an accepted realm overwrites
        // the profile's realm, which pre-authentication reuses.
        if (resp.hasProxyAuthenticateHeader() && resp.getProxyAuthenticateHeader().getRealmParam().length() > 0) {

            mUserProfile.realm = resp.getProxyAuthenticateHeader().getRealmParam();

            ProxyAuthenticateHeader proxy_auth = resp.getProxyAuthenticateHeader();

            // "auth" is chosen whenever the server offers any qop options, and the field keeps
            // that choice for pre-authentication.
            if(proxy_auth.getQopOptionsParam() == null) {
                qop=null;
            }else {
                qop="auth";
            }

            // The arguments are the method, the request URI, the challenge, qop, a new client
            // nonce, nonce count 1, null, the username and the password.
            DigestAuthentication authentication = new DigestAuthentication(req.getTransactionMethod(), req
                    .getRequestLine().getAddress().toString(), proxy_auth,

                    qop,
                    Random.nextHexString(8*2), 1, null, mUserProfile.username, mUserProfile.passwd);
            req.setProxyAuthorizationHeader(authentication.getProxyAuthorizationHeader());
            return true;
        }
        return false;
    }


    private boolean generateRequestWithWwwAuthorizationheader(Message resp, Message req) {
        // Same rules as the proxy case: a non-empty realm is required and the realm and qop are
        // saved.
        if (resp.hasWwwAuthenticateHeader() && resp.getWwwAuthenticateHeader().getRealmParam().length() > 0) {

            mUserProfile.realm = resp.getWwwAuthenticateHeader().getRealmParam();


            WwwAuthenticateHeader www_auth = resp.getWwwAuthenticateHeader();

            if(www_auth.getQopOptionsParam() == null) {
                qop=null;
            }else {
                qop="auth";
            }


            DigestAuthentication authentication = new DigestAuthentication(req.getTransactionMethod(), req
                    .getRequestLine().getAddress().toString(), www_auth ,
                    qop,
                    Random.nextHexString(8*2), 1, null, mUserProfile.username, mUserProfile.passwd);

            req.setAuthorizationHeader(authentication.getAuthorizationHeader());
            return true;
        }
        return false;
    }

    public boolean isRegistered()
    {
        // REGISTERING counts as registered too, so this is true while the first request is still
        // pending.
        return currentState == REGISTERED || currentState == REGISTERING;
    }

    public void unRegister()
    {
        // Has no return value, so a deregistration refused because the state is neither REGISTERED
        // nor UNDEFINED goes unnoticed by the caller.
        register(0);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {


        if (tc.getTransactionMethod().equals("REGISTER")) {

            // The nextnonce is saved so the next register() can pre-authenticate.
            if(resp.hasAuthenticationInfoHeader())
                next_nonce = resp.getAuthenticationInfoHeader().getNextnonceParam();
            StatusLine status = resp.getStatusLine();
            int code = status.getCode();
            String reason = status.getReason();

            // read the "expire" value
            int expires = 0;
            // The Expires header wins; without one, the smallest positive contact expiry is taken,
            // e.g. contacts 3600, 600 and 0 give 600.
            if (resp.hasExpiresHeader())
                expires = resp.getExpiresHeader().getDeltaSeconds();
            else if (resp.hasContactHeader()) {
                Vector<Header> v = resp.getContacts().getHeaders();
                for (int i = 0; i < v.size(); i++) {
                    ContactHeader ch = new ContactHeader(v.elementAt(i));
                    int e = ch.getExpires();
                    if (e > 0 && (expires == 0 || e < expires))
                        expires = e;
                }
            }

            // REGISTERING becomes REGISTERED; any other state, normally DEREGISTERING, becomes
            // UNREGISTERED. Both report success with text such as "200 OK".
            if (currentState == REGISTERING) {
                // it is a registration

                currentState = REGISTERED;


                if(mRegisterAgentListener!=null) {
                    mRegisterAgentListener.onRegistSuccess(RegisterAgent.this,target,contact,code+" "+reason);
                }
            } else {
                // it is a deregistration
                // re-inits the registration agent
                currentState = UNREGISTERED;

                if(mRegisterAgentListener!=null) {
                    mRegisterAgentListener.onRegistSuccess(RegisterAgent.this,target,contact,code+" "+reason);
                }
            }
        }

    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {

        if (tc.getTransactionMethod().equals("REGISTER")) {
            StatusLine status = resp.getStatusLine();
            int code = status.getCode();

            // An authentication retry is tried first, and the failure is final only if no retry
            // was sent.
            if (!processAuthenticationResponse(tc, resp, code)) {
                if (currentState == REGISTERING) {
                    // it is a registration
                    currentState = UNREGISTERED;


                    if(mRegisterAgentListener!=null) {
                        mRegisterAgentListener.onRegistFailure(RegisterAgent.this,target,contact,status.getCode()+" "+status.getReason());
                    }
                } else {
                    // it is a deregistration
                    // re-inits the registration agent
                    currentState = UNREGISTERED;


                    if(mRegisterAgentListener!=null) {
                        // A failed deregistration still ends in UNREGISTERED and is reported
                        // through onRegistSuccess with the failure code and reason.
                        mRegisterAgentListener.onRegistSuccess(RegisterAgent.this,target,contact,status.getCode()+" "+status.getReason());
                    }
                }
                // Terminates the transaction that received the final failure.
                mTransactionClient.terminate();
            }
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        // A null transaction is ignored without any change of state.
        if(tc == null)return;
        if (tc.getTransactionMethod().equals("REGISTER")) {
            // if we were registering, it is not any more..
            if (currentState == REGISTERING) {
                currentState = UNDEFINED;


                if(mRegisterAgentListener!=null) {
                    mRegisterAgentListener.onRegistFailure(RegisterAgent.this,target,contact,"Timeout");
                }
            } else {

                // Outside REGISTERING the result depends on the profile: with pub set and airplane
                // mode off it becomes UNDEFINED and a failure; otherwise it becomes UNREGISTERED
                // and a "Timeout" success.
                int airplaneMode = Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                if(mUserProfile.pub && (airplaneMode == 0)) {
                    currentState = UNDEFINED;

                    if(mRegisterAgentListener!=null) {
                        mRegisterAgentListener.onRegistFailure(RegisterAgent.this,target,contact,"Timeout");
                    }
                }else {
                    currentState = UNREGISTERED;


                    if(mRegisterAgentListener!=null) {
                        mRegisterAgentListener.onRegistSuccess(RegisterAgent.this, target, contact, "Timeout");
                    }
                }
            }
            // When register() calls this directly, this still terminates the aborted transaction,
            // before the new one replaces it.
            mTransactionClient.terminate();
        }

    }
}
