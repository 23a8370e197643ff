// Stand-in for the Facebook SDK's Facebook class (a sign-in service, not available here).
// authorize() opens no dialog and uses no network: it makes up a random access token valid for
// TOKEN_VALIDITY ms and completes at once through the listener's onComplete.
package cz.solvivel.citybee.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;

public class Facebook {

	public static final long TOKEN_VALIDITY = 60L * 60 * 1000;

	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The application id is not needed by the stand-in. */
	public Facebook(String appId) {
	}

	/**
	 * The activity and permissions are ignored, while the SDK asks the user to grant the
	 * permissions.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		setAccessToken(token.toString());
		setAccessExpires(System.currentTimeMillis() + TOKEN_VALIDITY);

		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_VALIDITY / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// nothing to finish: authorize() completes at once
	}

	/**
	 * Only the token and expiry are cleared, and the context is ignored, while the SDK also clears
	 * cookies and expires the session on the server.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
