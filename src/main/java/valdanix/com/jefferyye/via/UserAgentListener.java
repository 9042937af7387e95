/*
 * Call-event callbacks that UserAgent raises when a listener is set. Only onStartCommunication
 * carries an RtpSession.
 */
package valdanix.com.jefferyye.via;

import valdanix.com.jefferyye.stream.rtp.RtpSession;

public interface UserAgentListener {

	public void onCallIncoming(String cid);

	public void onCallOut(String cid);

	public void onCallCancel();

	public void onCallClosed();

	// 正常的呼叫
	public void onCallStarting();

	// 正常的呼叫
	public void onStartCommunication(RtpSession mSession);

	public void onBusyCall(String rtpExt);

	// 通話拒絕
	public void onCallRefused();

	// 正常掛斷
	public void onCallBye();

	// 停止通話
	public void onStopCommunication();

}
