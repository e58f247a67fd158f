/*
 * Binds the base file uploader to one of three trap upload configurations, chosen by which
 * constructor overload is called, each using the Normal file type.
 */
package com.talrazo.probe.network.trap;

import com.talrazo.probe.network.file.uploader.OldFileUploader;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

public class TrapDataSender  extends OldFileUploader{

	public TrapDataSender() {
		super(FileUploaderConfig.LOG_TRAP, FileUploaderConfig.FileType.Normal);
	}
	
	public TrapDataSender(boolean isAlertDC) {
		super(FileUploaderConfig.ALERT_TRAP, FileUploaderConfig.FileType.Normal);
	}
	
	public TrapDataSender(String unsolicitatedTrap) {
		super(FileUploaderConfig.UNSOLICITATED_TRAP, FileUploaderConfig.FileType.Normal);
	}

}
