/*
 * Wraps one identifier string, either the toString of a freshly made RandomGUID or a value passed
 * in, and returns it unchanged.
 */
package com.akamai.dm.stateReporter;

public class UniqueID {
    
    private String theUniqueID = null;
    
    public UniqueID() {
        RandomGUID theGUID = new RandomGUID();
        theUniqueID = theGUID.toString();
    }

    public UniqueID(String uniqueID) {
        this.theUniqueID = uniqueID;
    }
    
    public String getUniqueID() {
        return theUniqueID;
    }    
    
}
