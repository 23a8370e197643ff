/*
 * Immutable pair of outcome and text. Server.request sets state to -1 for a local failure, or to
 * the HTTP status when the answer is not OK.
 */
package cz.solvivel.citybee.server;

/**
 * Answer of one server call: state 0 means the request went through and text is the server's
 * JSON; any other state means it failed and text says why.
 */
public class Message {
	private int state;
	private String text;

	public Message(int state, String text) {
		this.state = state;
		this.text = text;
	}

	public int getState() {
		return state;
	}

	public String getText() {
		return text;
	}
}
