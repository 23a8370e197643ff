// Stand-in for the Facebook SDK's FacebookError (part of the sign-in service stand-in, see Facebook.java).
package cz.solvivel.citybee.facebook;

public class FacebookError extends Exception {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
