package com.talrazo.poller.vmware.connection.utils;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;

/**
 * Reads properties out of the ObjectContent returned by the property collector.
 */
public class ObjectUtils {

    /**
     * Returns the value of the property whose name is the given path, or null when the object is
     * null or the server did not return that property.
     */
    public static Object getPropertyObject(ObjectContent objectContent, String path) {
        if (objectContent == null) {
            return null;
        }
        for (DynamicProperty property : objectContent.getPropSet()) {
            if (path.equals(property.getName())) {
                return property.getVal();
            }
        }
        return null;
    }
}
