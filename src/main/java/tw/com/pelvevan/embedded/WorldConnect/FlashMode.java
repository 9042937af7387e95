package tw.com.pelvevan.embedded.WorldConnect;

//set camera flash mode enum
public enum FlashMode {  
	/**
	 * Declaration order sets ordinal() 0 to 4, so keep new values at the end.
	 */
	off, //no flash 0
    on,//flash on 1  
    red_eye, //red eye 2  
    torch, //with torch light 3  
    	auto  //auto lighting 4  
	}
