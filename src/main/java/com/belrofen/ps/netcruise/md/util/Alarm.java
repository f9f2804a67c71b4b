package com.belrofen.ps.netcruise.md.util;

/**
 * One alarm line as it is pooled, saved to the alarm file and sent to Netcool.
 */
public class Alarm {
	private String content = null;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
