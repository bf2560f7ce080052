/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart.onlp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A resource of onlp.xml: its path, relative to the descriptor's URL, its size and whether it holds the main class. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceType {

	private String path;
	private Long size;
	private boolean main;

	public String getPath() {
		return path;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public boolean isMain() {
		return main;
	}
}
