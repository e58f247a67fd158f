/*
 * Holds one cluster found by parseClusterList: its UUID, name, IPv4 address, port and child mid.
 * Each getter becomes an attribute on a "nutanixcluster" element inside the parent DC document.
 */
package com.talrazo.probe.nutanix.central;

import jakarta.xml.bind.annotation.XmlAttribute;

public class NutanixClusterDiscoveryConfigBean {

		private String displayname;
		private String ipaddress;
		private String uuid;
		private String port;
		private String mid;
		
		public void setDisplayname(String hname){
			this.displayname=hname;
		}
		
		public void setUUID(String uuid){
			this.uuid=uuid;
		}
		
		public void setIpaddress(String ipaddress){
			this.ipaddress=ipaddress;
		}
		
		public void setPort(String port) {
			this.port = port;
		}
		
		public void setMid(String mid) {
			this.mid = mid;
		}
		
		@XmlAttribute(name="display_name")
		public String getDisplayname(){
			return this.displayname;
		}
		
		@XmlAttribute(name="uuid")
		public String getUUID(){
			return this.uuid;
		}
		
		/**
		 * The HOSTNAME attribute carries the IPv4 address, the same value passed to getChildId
		 * when the mid was derived.
		 */
		@XmlAttribute(name="HOSTNAME")
		public String getIpaddress(){
			return this.ipaddress;
		}
		
		@XmlAttribute(name="PORT")
		public String getPort(){
			return this.port;
		}
		
		@XmlAttribute(name="mid")
		public String getMid(){
			return this.mid;
		}
		
		/**
		 * There is no field or setter behind this, so every cluster element is written with
		 * childResource set to true.
		 */
		@XmlAttribute(name="childResource")
		public Boolean getChildResource() {
			return Boolean.TRUE;
		}
		
}
