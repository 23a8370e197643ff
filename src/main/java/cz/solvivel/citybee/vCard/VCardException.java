/*
 * A checked exception, so callers of VCardParser.parse must catch or declare it; it carries only a
 * message.
 */
package cz.solvivel.citybee.vCard;

/**
 * Thrown by VCardParser when the text is not a well-formed vCard.
 */
public class VCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public VCardException(String message) {
		super(message);
	}
}
