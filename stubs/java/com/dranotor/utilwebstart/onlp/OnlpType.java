/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart.onlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The descriptor onlp.xml: the version of the application, its JVM, memory, main class and resources. */
@XmlRootElement(name = "onlp")
@XmlAccessorType(XmlAccessType.FIELD)
public class OnlpType {

	private String version;
	private Java java;
	private Memory memory;
	private ApplicationDesc applicationDesc;
	private List<ResourceType> resource = new ArrayList<>();

	public String getVersion() {
		return version;
	}

	public Java getJava() {
		return java;
	}

	public Memory getMemory() {
		return memory;
	}

	public ApplicationDesc getApplicationDesc() {
		return applicationDesc;
	}

	public List<ResourceType> getResource() {
		return resource;
	}

	/** The JVM: its version and the path of its zip, relative to the descriptor's URL. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Java {

		private String version;
		private Long size;
		private String path;

		public String getVersion() {
			return version;
		}

		public Long getSize() {
			return size;
		}

		public void setSize(Long size) {
			this.size = size;
		}

		public String getPath() {
			return path;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Memory {

		private String xms;
		private String xmx;

		public String getXms() {
			return xms;
		}

		public String getXmx() {
			return xmx;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ApplicationDesc {

		private String mainClass;
		private List<String> argument = new ArrayList<>();
		private List<String> envArgument = new ArrayList<>();

		public String getMainClass() {
			return mainClass;
		}

		public List<String> getArgument() {
			return argument;
		}

		public List<String> getEnvArgument() {
			return envArgument;
		}
	}
}
