/*
 * Checked exception with an optional message and no error code.
 */
package com.talrazo.probe.veeam.exception;

public class ResourceNotFoundException extends Exception{
    public ResourceNotFoundException(){
    }
    public ResourceNotFoundException(String msg){
        super(msg);
    }
}
