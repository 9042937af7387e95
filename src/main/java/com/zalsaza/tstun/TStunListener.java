/*
 * Receives a STUN error message, or the mapped public address and port.
 */
package com.zalsaza.tstun;

public interface TStunListener {

    public void onStunError(String err);

    public void onStunInfo(String mapped_address, int mapped_port);

}
