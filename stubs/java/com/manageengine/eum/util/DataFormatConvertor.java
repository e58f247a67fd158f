// Stand-in for the agent core's DataFormatConvertor interface.
package com.manageengine.eum.util;

import java.util.Properties;

public interface DataFormatConvertor {

	Properties convertData(Properties args);
}
