package com.belrofen.ps.netcruise.md.util;

/**
 * A command for the NMS: its name and its arguments.
 */
public class Command {
	private String content = null;
	private String args = null;

	public Command() {
	}

	public Command(String content, String args) {
		this.content = content;
		this.args = args;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}
}
