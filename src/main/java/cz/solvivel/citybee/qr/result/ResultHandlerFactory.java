package cz.solvivel.citybee.qr.result;

import cz.solvivel.citybee.qr.CaptureActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Manages the creation of {@link ResultHandler}s based on a {@link Result}.
 * 
 */
public final class ResultHandlerFactory {

	/**
	 * Private constructor; the class offers only static methods and is never instantiated.
	 */
	private ResultHandlerFactory() {
	}

	/**
	 * Select the correct class to create a ResultHandler of {@link Result}
	 * 
	 * @param activity
	 *            The Activity which creates the ResultHandler
	 * @param rawResult
	 *            Given QR Result
	 * @return Selected ResultHandler
	 */
	public static ResultHandler makeResultHandler(CaptureActivity activity,
			Result rawResult) {
		// Parsing decides the handler type; the raw result is also passed to some handlers.
		ParsedResult result = parseResult(rawResult);
		ResultHandler handler = null;
		switch (result.getType()) {
		case ADDRESSBOOK:
			handler = new AddressBookResultHandler(activity, result);
			break;
		case EMAIL_ADDRESS:
			handler = new EmailAddressResultHandler(activity, result);
			break;
		case PRODUCT:
			// PRODUCT, ISBN and the text fallback also receive the raw result, unlike the other
			// handlers.
			handler = new ProductResultHandler(activity, result, rawResult);
			break;
		case URI:
			handler = new URIResultHandler(activity, result);
			break;
		case GEO:
			handler = new GeoResultHandler(activity, result);
			break;
		case TEL:
			handler = new TelResultHandler(activity, result);
			break;
		case SMS:
			handler = new SMSResultHandler(activity, result);
			break;
		case CALENDAR:
			handler = new CalendarResultHandler(activity, result);
			break;
		case WIFI:
			handler = new WifiResultHandler(activity, result);
			break;
		case ISBN:
			handler = new ISBNResultHandler(activity, result, rawResult);
			break;
		// Any type not listed above falls back to text handling, so the returned handler is never
		// null.
		default:
			handler = new TextResultHandler(activity, result, rawResult);
			break;
		}
		return handler;
	}

	/**
	 * Simply use qrcore interface
	 * 
	 * @param rawResult
	 *            Given QR Result
	 * @return Parsed result
	 */
	private static ParsedResult parseResult(Result rawResult) {
		// Wrapped so the factory has one place to change how results are parsed.
		return ResultParser.parseResult(rawResult);
	}

}
