/*
 * Holds one message as plain values with a get and set pair per field, and no logic. The time is
 * kept as the text it was given, and the read flag is an int, not a boolean.
 */
package com.ralvador.chbbs.setting;

/**
 * One message of the user's inbox; msg_read is 0 until it is read.
 */
public class MessageObject {
	private int id;
	private String msg_content;
	private String msg_time;
	private int msg_read;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String content) {
		this.msg_content = content;
	}

	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String time) {
		this.msg_time = time;
	}

	public int getMsg_read() {
		return msg_read;
	}

	public void setMsg_read(int read) {
		this.msg_read = read;
	}
}
