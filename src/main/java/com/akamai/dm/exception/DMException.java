package com.akamai.dm.exception;

import com.akamai.dm.util.DMCodes;

/**
 * 
 * @hidden
 */
public class DMException extends Exception{
	
	/**
	 * Severity of the exception, the exception will be thrown with this level of severity
	 */
	private int exceptionSevirity;
	
	/**
	 * exception code 
	 */
	private int excpetionCode;
	
	/**
	 * internal exception, in case that the exception was caused by another exception
	 */
	private Exception internalException = null;
	
	/**
	 * A string containing the detailed exception message/description which would be used for state raporting
	 */
	private String stateReportingMsg = "";
	
	/**
	 * Severity defaults to 2 when the caller gives none.
	 */
	public DMException(int exceptionCode) {	
		this.excpetionCode = exceptionCode;
		this.exceptionSevirity = DMCodes.TYPE_ERROR;
	}
	
	public DMException(int exceptionCode, int exceptionSevirity) {	
		this.excpetionCode = exceptionCode;
		this.exceptionSevirity = exceptionSevirity;
	}
	/**
	 * This is the only constructor that passes a message to Exception. The others leave
	 * getMessage() null and rely on the toString() fallback for state reporting.
	 */
	public DMException(int exceptionCode, int exceptionSevirity, String msg) {	
		super(msg);
		this.stateReportingMsg = msg;
		this.excpetionCode = exceptionCode;
		this.exceptionSevirity = exceptionSevirity;
	}
	/**
	 * The wrapped exception is kept only in internalException and is not passed to Exception as
	 * its cause. getCause() therefore returns null and callers must use getInternalException.
	 */
	public DMException(int exceptionCode, Exception systemException) {	
		this.excpetionCode = exceptionCode;
		this.exceptionSevirity = DMCodes.TYPE_ERROR;
		this.internalException = systemException;
	}

	public DMException(int exceptionCode, int exceptionSevirity, Exception systemException) {	
		this.excpetionCode = exceptionCode;
		this.exceptionSevirity = exceptionSevirity;
		this.internalException = systemException;
	}
	
	public int getExcpetionCode() {
		return excpetionCode;
	}
	public int getExcpetionSevirity() {
		return exceptionSevirity;
	}
	
    public Exception getInternalException() {
		return internalException;
	}
    
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer("DMException=");
    	buffer.append(this.excpetionCode).append(" Type=").append(this.exceptionSevirity).append(" inter ex=").append(internalException); 
    	
    	return buffer.toString();
    }
    
    /**
     * The fallback is stored on the first call, so later calls return the same text. The fields it
     * is built from never change after construction.
     */
    public String getStateReportingMsg()
    {
        //Falls back to toString() when no state reporting message was set
        if (stateReportingMsg.length() == 0)
            stateReportingMsg = toString();
        
        return stateReportingMsg;
    }
}
