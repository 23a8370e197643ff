// Stand-in for the Facebook SDK's DialogError (part of the sign-in service stand-in, see Facebook.java).
package cz.solvivel.citybee.facebook;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
