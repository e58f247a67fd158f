/*
 * Checked exception whose getErrorCode returns 10103, whichever of its two constructors was used.
 */
package com.talrazo.probe.veeam.exception;

public class InvalidLoginException extends Exception {
    private int errorCode=10103;
    public InvalidLoginException(){

    }
    public InvalidLoginException(String msg){
        super(msg);
    }
    public int getErrorCode(){
        return errorCode;
    }
}
