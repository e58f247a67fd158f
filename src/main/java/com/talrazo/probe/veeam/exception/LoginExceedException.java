/*
 * Checked exception whose getErrorCode returns 10104, whichever of its two constructors was used.
 */
package com.talrazo.probe.veeam.exception;

public class LoginExceedException extends Exception{
    private int errorCode=10104;
    public LoginExceedException(){

    }
    public LoginExceedException(String msg){
        super(msg);
    }
    public int getErrorCode(){
        return errorCode;
    }
}
