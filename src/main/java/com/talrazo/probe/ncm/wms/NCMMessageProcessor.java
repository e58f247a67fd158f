/*
 * Adds no behaviour of its own: both constructors pass a JSON object or a Hashtable message
 * straight to NetflowMessageProcessor.
 */
package com.talrazo.probe.ncm.wms;

import com.talrazo.probe.netflow.wms.NetflowMessageProcessor;

import java.util.Hashtable;

import org.json.JSONObject;

public class NCMMessageProcessor extends NetflowMessageProcessor
{
    public NCMMessageProcessor( JSONObject json )
    {
        super(json);
    }
    
    public NCMMessageProcessor( Hashtable message )
    {
        super(message);
    }
}
