/*
 * Observable table holding one integer per StatusTag, each set to CLEAR by the constructor.
 * setStatus stores a value and notifies observers with the changed tag, but only when the value
 * actually differs.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

@SuppressWarnings("deprecation")
public class SystemStatus extends Observable {

	/**
	 * Several names share a value: FALSE, NONE, DISABLE, CLEAR and DISCONNECTED are all 0.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final int NONE = 0;
	public static final int DISABLE = 0;
	public static final int ENABLE = 1;
	public static final int CLEAR = 0;
	public static final int TRIGGERED = 1;
	public static final int CONNECTED = 1;
	public static final int DISCONNECTED = 0;
	
	public Map<StatusTag, Integer> status = new HashMap<StatusTag, Integer>();
    public String weather;
    public int newMessage = 0;
    
    
    public void setStatus(StatusTag tag, int value) {
    	
    	// Unboxes the stored Integer, which relies on the constructor having filled every tag. An
    	// equal value changes nothing and notifies no one.
    	if (status.get(tag) != value) {
    		
    		status.put(tag, value);
    		// Observable delivers notifications only after setChanged, so this must come before
    		// notifyObservers.
    		setChanged();
    		notifyObservers(tag);
    	}
    }
    
    public int getStatus(StatusTag tag) {
    	
    	// Unboxing works for any tag because each one was given CLEAR at construction.
    	return status.get(tag);
    }
	
    public String getDescription() {
    	
    	String description = "";
    	
    	return description;
    }
    
	/**
	 * Fills every StatusTag with CLEAR, so get and compare calls never meet a missing key.
	 */
	public SystemStatus() {
		
		for (StatusTag tag : StatusTag.values()) {
			status.put(tag, CLEAR);
		}

	}
}
