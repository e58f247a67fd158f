/*
 * Copies a VeeamBackupServerDCBean and its job beans into private JAXB-annotated mirror classes,
 * then marshals that mirror to an XML string. format must run before getXMLString, because
 * getXMLString reads the dc field that format fills, and each format call replaces what the next
 * getXMLString emits. The root element is DC, each scalar becomes an attribute, and each job
 * becomes a repeated backupJob child element. For one monitor type, getXMLString also rewrites job
 * nextRun values before marshalling and strips them from the text afterward.
 */
package com.talrazo.probe.veeam.backupserver;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VeeamBackupServerDataFormatter
{
	/**
	 * Holds the result of the latest format call and is null until format first runs.
	 */
	DC dc = null;

	/**
	 * JAXB reads the annotated public getters, so each getter decides whether a value becomes an
	 * attribute or an element and under which name; format writes the private fields directly,
	 * since the class has no setters.
	 */
	@XmlRootElement(name="DC")
	private static class DC {
		
		private String mid;
		private String mt;
		private long ct;
		private String locid;
		private int availability;
		private int errorCode;
		private Boolean discovery;
		private String name;
		private int port;
		private String uuid;
		private String description;
		private String version;
		private int backupJobcount;
		private int scheduledBackupJobcount;
		private int successBackupJobcount;
		private int failedBackupJobcount;
		private int warningsBackupJobcount;
		/**
		 * Starts as an empty list, so a bean without jobs still marshals, just with no backupJob
		 * elements.
		 */
		private List<BackupJob> backupJob=new ArrayList<BackupJob>();
		
		@XmlAttribute
		public String getMid() {
			return mid;
		}

		@XmlAttribute
		public String getMt() {
			return mt;
		}

		@XmlAttribute
		public long getCt() {
			return ct;
		}
		
		@XmlAttribute
		public String getLocid() {
			return locid;
		}
		
		@XmlAttribute
		public int getAvailability() {
			return availability;
		}

		/**
		 * This is the only renamed attribute: it appears as error_code, while the others use the
		 * JavaBean property name.
		 */
		@XmlAttribute(name="error_code")
		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * Boxed, so a null from the bean leaves the discovery attribute out of the XML, because
		 * JAXB skips null attribute values.
		 */
		@XmlAttribute
		public Boolean getDiscovery() {
			return discovery;
		}

		@XmlAttribute
		public String getName() {
			return name;
		}

		@XmlAttribute
		public int getPort() {
			return port;
		}

		@XmlAttribute
		public String getUuid() {
			return uuid;
		}

		@XmlAttribute
		public String getDescription() {
			return description;
		}

		@XmlAttribute
		public String getVersion() {
			return version;
		}

		@XmlAttribute
		public int getBackupJobcount() {
			return backupJobcount;
		}

		@XmlAttribute
		public int getScheduledBackupJobcount() {
			return scheduledBackupJobcount;
		}

		@XmlAttribute
		public int getSuccessBackupJobcount() {
			return successBackupJobcount;
		}

		@XmlAttribute
		public int getFailedBackupJobcount() {
			return failedBackupJobcount;
		}

		@XmlAttribute
		public int getWarningsBackupJobcount() {
			return warningsBackupJobcount;
		}

		/**
		 * Each list entry is written as its own backupJob element directly under DC, with no
		 * wrapping element.
		 */
		@XmlElement(name="backupJob")
		public List<BackupJob> getBackupJob() {
			return backupJob;
		}
	}
	
	/**
	 * Has no XmlRootElement because it is only marshalled as a child of DC.
	 */
	private static class BackupJob
	{
		private String name;
		private String uuid;
		private String cid;
		private long ct;
		private String lastRunUTC;
		private String type;
		private String createdPlatform;
		private String description;
		private boolean isEnabled;
		private boolean isScheduled;
		private boolean isRetry;
		private long startTime;
		private long endTime;
		private long timeTaken;
		/**
		 * getXMLString may overwrite a 0 here with -1 for one monitor type, so after that call
		 * this field no longer matches the bean.
		 */
		private long nextRun;
		private String result;
		private String simpleRetentionPolicy;
		private String state;
		private String jobReason;
		private byte jobRunFailedStatus;
		private byte jobRunWarningStatus;
		



		@XmlAttribute
		public String getName() {
			return name;
		}
		
		@XmlAttribute
		public String getUuid() {
			return uuid;
		}
		
		@XmlAttribute
		public String getCid() {
			return cid;
		}
		
		@XmlAttribute
		public long getCt() {
			return ct;
		}
		
		@XmlAttribute
		public String getLastRunUTC() {
			return lastRunUTC;
		}
		
		@XmlAttribute
		public String getType() {
			return type;
		}
		
		@XmlAttribute
		public String getCreatedPlatform() {
			return createdPlatform;
		}
		
		@XmlAttribute
		public String getDescription() {
			return description;
		}
		
		/**
		 * The is-prefixed getters make the property names enabled, scheduled and retry, so those
		 * are the XML attribute names, not isEnabled and the rest.
		 */
		@XmlAttribute
		public boolean isEnabled() {
			return isEnabled;
		}
		
		@XmlAttribute
		public boolean isScheduled() {
			return isScheduled;
		}
		
		@XmlAttribute
		public boolean isRetry() {
			return isRetry;
		}
		
		@XmlAttribute
		public long getStartTime() {
			return startTime;
		}
		
		@XmlAttribute
		public long getEndTime() {
			return endTime;
		}
		
		@XmlAttribute
		public long getTimeTaken() {
			return timeTaken;
		}
		
		@XmlAttribute
		public long getNextRun() {
			return nextRun;
		}
		
		@XmlAttribute
		public String getResult() {
			return result;
		}
		
		@XmlAttribute
		public String getSimpleRetentionPolicy() {
			return simpleRetentionPolicy;
		}
		
		@XmlAttribute
		public String getState() {
			return state;
		}
		@XmlAttribute
		public String getJobReason() {
			return jobReason;
		}
		@XmlAttribute
		public  byte getJobRunFailedStatus() {
			return jobRunFailedStatus;
		}
		@XmlAttribute
		public  byte getJobRunWarningStatus() {
			return jobRunWarningStatus;
		}
		
	}
	
	/**
	 * Builds a new DC on every call and copies each scalar from the bean; when the bean's job list
	 * is null, dc.backupJob stays the empty list from DC's initializer.
	 */
	public void format(VeeamBackupServerDCBean dcBean)
	{
		dc = new DC();
		dc.ct = dcBean.getCt();
		dc.mt = dcBean.getMt();
		dc.mid = dcBean.getMid();
		dc.uuid = dcBean.getUuid();
		dc.name = dcBean.getName();
		dc.port = dcBean.getPort();
		dc.locid = dcBean.getLocid();
		dc.version = dcBean.getVersion();
		dc.discovery = dcBean.getDiscovery();
		dc.errorCode = dcBean.getErrorCode();
		dc.discovery = dcBean.getDiscovery();
		dc.description = dcBean.getDescription();
		dc.availability = dcBean.getAvailability();
		dc.backupJobcount = dcBean.getBackupJobcount();
		dc.failedBackupJobcount = dcBean.getFailedBackupJobcount();
		dc.scheduledBackupJobcount = dcBean.getScheduledBackupJobcount();
		dc.warningsBackupJobcount = dcBean.getWarningsBackupJobcount();
		dc.successBackupJobcount = dcBean.getSuccessBackupJobcount();
		if (dcBean.getBackupJobList() != null) {
			// A new list per call, so the jobs are copies and are not shared with the bean; their
			// order follows the bean list's iteration order.
			List<BackupJob> backupJobList = new LinkedList<>();
			for (VeeamBackupJobDCBean backupServer : dcBean.getBackupJobList()) {
				BackupJob currentBackupJob = new BackupJob();
				currentBackupJob.name = backupServer.getName();
				currentBackupJob.uuid = backupServer.getUuid();
				currentBackupJob.cid = backupServer.getCid();
				currentBackupJob.ct = backupServer.getCt();
				currentBackupJob.lastRunUTC = backupServer.getLastRunUTC();
				currentBackupJob.type = backupServer.getType();
				currentBackupJob.createdPlatform = backupServer.getCreatedPlatform();
				currentBackupJob.description = backupServer.getDescription();
				currentBackupJob.isEnabled = backupServer.isEnabled();
				currentBackupJob.isScheduled = backupServer.isScheduled();
				currentBackupJob.isRetry = backupServer.isRetry();
				currentBackupJob.startTime = backupServer.getStartTime();
				currentBackupJob.endTime = backupServer.getEndTime();
				currentBackupJob.timeTaken = backupServer.getTimeTaken();
				currentBackupJob.nextRun = backupServer.getNextRun();
				currentBackupJob.result = backupServer.getResult();
				currentBackupJob.simpleRetentionPolicy = backupServer.getSimpleRetentionPolicy();
				currentBackupJob.state = backupServer.getState();
				currentBackupJob.jobReason = backupServer.getJobReason();
				currentBackupJob.jobRunFailedStatus = backupServer.getJobRunFailedStatus();
				currentBackupJob.jobRunWarningStatus = backupServer.getJobRunWarningStatus();
				backupJobList.add(currentBackupJob);
			}
			dc.backupJob = backupJobList;
		}
	}

	/**
	 * Creates a new JAXBContext on every call and writes indented XML. On a JAXBException the
	 * stack trace is printed and null is returned, so callers must handle a null result.
	 */
	public String getXMLString(String mType)
	{
		String xmlString = null;
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// For Commvault, an unset nextRun (0) is marked as -1 and then stripped from the output
			if("COMMVAULT_COMMANDCENTER".equalsIgnoreCase(mType) && dc.backupJob != null) {
				dc.backupJob.forEach(job -> {
					if(job.nextRun == 0) {
						job.nextRun = -1;
					}
				});
			}
			jaxbMarshaller.marshal(dc, sw);
			xmlString = sw.toString();
			if("COMMVAULT_COMMANDCENTER".equalsIgnoreCase(mType)) {
				// The pattern includes the leading space, so removing the attribute leaves no
				// extra space inside the element tag.
				xmlString = xmlString.replaceAll(" nextRun=\"-1\"", "");
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return xmlString;
	}
}
