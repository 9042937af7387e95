/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalsaza.network.udp;

public class UDPConnection {
}
