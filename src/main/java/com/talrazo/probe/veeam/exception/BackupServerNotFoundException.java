/*
 * Checked exception whose getErrorCode returns 10105, whichever of its two constructors was used.
 */
package com.talrazo.probe.veeam.exception;

public class BackupServerNotFoundException extends Exception{
    private int errorCode=10105;
    public BackupServerNotFoundException(){
    }
    public BackupServerNotFoundException(String msg){
        super(msg);
    }

    public int getErrorCode(){
        return errorCode;
    }
}
