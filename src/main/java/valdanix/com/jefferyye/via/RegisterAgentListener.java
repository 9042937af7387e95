/*
 * Callback interface through which RegisterAgent reports each REGISTER outcome, with the
 * registrar, the contact and a result text such as "200 OK" or "Timeout".
 */
package valdanix.com.jefferyye.via;

import valdanix.org.zoolu.sip.address.NameAddress;

public interface RegisterAgentListener {

    void onRegistSuccess(RegisterAgent registerAgent,NameAddress target,NameAddress contact,String result);
    void onRegistFailure(RegisterAgent registerAgent,NameAddress target,NameAddress contact,String result);
}
