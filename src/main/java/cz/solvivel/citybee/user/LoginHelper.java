/*
 * Keeps one shared login state for the app and moves it between the server, a private credentials
 * file and the user interface. login and register turn the password into a hex MD5 string and pass
 * it to loginWithHash; loginWithHash and loginFB ask Server for a session. On success they record
 * the session, salutation, login kind and time, then call storeCredentials. init reads the saved
 * map back through a stream that accepts only the expected classes, and either marks the user as
 * offline-logged-in or replays a login. logout clears the fields, deletes the file and signs out
 * of Facebook when one was set.
 */
package cz.solvivel.citybee.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.facebook.Facebook;
import cz.solvivel.citybee.server.Message;
import cz.solvivel.citybee.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the eagerly created instance exists, so every screen that calls getInstance reads and
 * changes the same user fields.
 */
public class LoginHelper {
	
	private static final String TAG = "cz.solvivel.citybee.user.LoginHelper";
	/**
	 * The file holds a serialized HashMap with the keys usrname, passwordhash and oAuthUid; init,
	 * logout and storeCredentials must agree on this name, on those keys and on the directory name
	 * CityBee_usrinfo.
	 */
	private static final String CREDENTIALS_FILE = "usr_credits.dat";
	
	private String userName;
	private String passwordHash;
	private String fbOauthUid;
	private String sessionId;
	private String salutation;
	
	/**
	 * Positive values mean a server session. isUserLoggedIn also counts the offline value -1, but
	 * the fast path in init checks only for values above zero, so an offline login is tried again
	 * on every init.
	 */
	public static final int USER_REG_LOGGED_IN = 1;
	public static final int USER_FB_LOGGED_IN = 2;
	public static final int USER_OFFLINE_LOGGED_IN = -1;
	public static final int USER_NOT_LOGGED_IN = 0;

	private int usrLoggedInType;
	/**
	 * Starts at the epoch, so the 30-minute check in init cannot pass until a server login has set
	 * this field.
	 */
	private Date lastLoginDate;
	
	Facebook facebook;
	
	/**
	 * Kept so that the OK button of the welcome dialog in loginFB can finish the activity that
	 * started the Facebook login.
	 */
	private Activity tempAct;
	
	private static LoginHelper instance = new LoginHelper();
	
	private LoginHelper() {
		usrLoggedInType = USER_NOT_LOGGED_IN;
		lastLoginDate = new Date(0);
	}
	
	public static LoginHelper getInstance() {
		return instance;
	}
	
	public String getSalutation() {
		return salutation;
	}
	
	/**
	 * For example, a server login at 10:00 makes init return at once at 10:29 but read the file
	 * again at 10:31. If the directory exists but the file does not, only a not-logged-in toast is
	 * shown. Any read, class or cast error is printed and leaves the state unchanged.
	 */
	public void init(Activity act, boolean online) {
		
		// a login younger than 30 minutes is still considered valid
		if (usrLoggedInType > 0 && (new Date().getTime() - lastLoginDate.getTime() < 30*60*1000)) {
			return;
		}
		
		File cacheDir;
		
		cacheDir = act.getBaseContext().getDir("CityBee_usrinfo", Context.MODE_PRIVATE);
		
		if (cacheDir.exists()) {
			File credentialsFile = new File(cacheDir, CREDENTIALS_FILE);
			if (!credentialsFile.exists()) {
				Toast.makeText(act.getBaseContext(), R.string.userNotLoggedIn, 1000).show();
			} else {
				try {
					FileInputStream fis = new FileInputStream(credentialsFile);
					ObjectInputStream ois = openCredentialsStream(fis);
					// The cast relies on storeCredentials having written a map of strings. A key
					// stored with a null value comes back as null, which the checks below treat
					// like an empty string.
					HashMap<String, String> credits = (HashMap<String, String>)ois.readObject();
					ois.close();
					userName = credits.get("usrname");
					passwordHash = credits.get("passwordhash");
					fbOauthUid = credits.get("oAuthUid");
					
					// When offline, a non-empty user name with a non-empty hash, or a non-empty
					// Facebook uid alone, counts as logged in without contacting the server.
					if (!online) {
						if ((userName != null && !"".equals(userName) && passwordHash != null && !"".equals(passwordHash)) || (fbOauthUid != null && !"".equals(fbOauthUid))) {
							usrLoggedInType = USER_OFFLINE_LOGGED_IN;
							return;
						}
					} else {
						// When online, nothing is replayed unless the user name is non-empty; in
						// that case a stored hash is tried before the Facebook uid.
						if (userName != null && !"".equals(userName)) {
							if (passwordHash != null && !"".equals(passwordHash)) {
								loginWithHash(act.getBaseContext(), userName, passwordHash);
							} else if (fbOauthUid != null && !"".equals(fbOauthUid)) {
								loginFB(act, fbOauthUid);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The fields are cleared first, so the helper reports not logged in even if deleting the file
	 * or the Facebook logout fails; getSession returns an empty string afterwards.
	 */
	public void logout(Context ctxt) {
		sessionId = "";
		userName = null;		// temporary values
		passwordHash = null;
		fbOauthUid = null;
		
		usrLoggedInType = USER_NOT_LOGGED_IN;
		
		File cacheDir;
		
		cacheDir = ctxt.getDir("CityBee_usrinfo", Context.MODE_PRIVATE);
		
		if (cacheDir.exists()) {
			File credentialsFile = new File(cacheDir, CREDENTIALS_FILE);
			if(credentialsFile.exists()) {
				credentialsFile.delete();
			}
			// The Facebook logout runs only when the credentials directory exists.
			if(facebook != null) {
				try {
					facebook.logout(ctxt);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes the current user name, hash and Facebook uid, nulls included, over any earlier file.
	 * Returns true only when the whole map was written and the stream was closed.
	 */
	public boolean storeCredentials(Context ctxt) {
		
		boolean stored = false;
		
		File cacheDir;
		
		// the credentials stay in the app's private storage, where no other app reads them
		cacheDir = ctxt.getDir("CityBee_usrinfo", Context.MODE_PRIVATE);
		
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		File credentialsFile = new File(cacheDir, CREDENTIALS_FILE);
		
		try {
			if(!credentialsFile.exists()) {
				// If the file did not exist and could not be created, the method returns false
				// without writing anything.
				if(!credentialsFile.createNewFile()) {
					return stored;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return stored;
		}
		
		HashMap<String, String> credits = new HashMap<String, String>();
		credits.put("usrname", userName);
		credits.put("passwordhash", passwordHash);
		credits.put("oAuthUid", fbOauthUid);
		
		try {
			FileOutputStream fos = new FileOutputStream(credentialsFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(credits);
			oos.close();
			stored = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stored;
	}
	
	/**
	 * Deserialization may resolve only HashMap and String by name. Any other class, or any proxy
	 * class, makes readObject throw InvalidClassException, which init catches and only prints.
	 */
	private static ObjectInputStream openCredentialsStream(FileInputStream fis) throws IOException {
		return new ObjectInputStream(fis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in credentials file");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in credentials file");
			}
		};
	}
	
	public void setFacebook(Facebook facebook) {
		this.facebook = facebook;
	}
	
	/**
	 * The uid is set before the server call so that storeCredentials can save it on success. On
	 * every failure path the uid, user name and hash are cleared and false is returned.
	 */
	public boolean loginFB(Activity act, String oAuthUid) {
		tempAct = act;
		fbOauthUid = oAuthUid;
		Message logMsg = Server.getInstance().loginFb(oAuthUid);
		
		if (logMsg.getState() == 0) {
			try {
				JSONObject jObject = new JSONObject(logMsg.getText());
				
				// A missing success, session or salutation key makes get throw JSONException,
				// which the catch below reports as an error return object.
				if ((Boolean)jObject.get("success")) {
					if (jObject.get("session") != null) {
						sessionId = (String)jObject.get("session");
						salutation = (String)jObject.get("salutation");
						usrLoggedInType = USER_FB_LOGGED_IN;
						lastLoginDate = new Date();
						storeCredentials(act.getBaseContext());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						// The salutation is read back through the singleton, which is this same
						// object, so it is the value just taken from the response.
						builder.setMessage(act.getResources().getString(R.string.welcome) + " " + LoginHelper.getInstance().getSalutation() + "!")
						       .setCancelable(false)
						       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                tempAct.finish();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
						
						return true;
					} else {
						Toast tst = Toast.makeText(act.getBaseContext(), act.getResources().getString(R.string.login_failed) + " - session ID empty", 1000);
						tst.show();
					}
				} else {
					Toast tst = Toast.makeText(act.getBaseContext(), act.getResources().getString(R.string.login_failed) + jObject.get("message"), 1000);
					tst.show();
				}
			} catch (JSONException e) {
				Toast tst = Toast.makeText(act.getBaseContext(), act.getResources().getString(R.string.login_failed) + " - error return object", 1000);
				tst.show();
				Log.e(TAG, "JSONException: " + e);
			}
		} else {
			Toast tst = Toast.makeText(act.getBaseContext(), act.getResources().getString(R.string.login_failed) + logMsg.getText(), 1000);
			tst.show();
		}
		
		fbOauthUid = null;
		userName = null;		// temporary values
		passwordHash = null;
		
		return false;
	}
	
	/**
	 * The last step shared by login, register and init. On success it records the session, marks a
	 * registered login and sets the time before saving, so the file holds the hash the server just
	 * accepted. On failure it shows a toast with the server's message or text.
	 */
	private boolean loginWithHash(Context ctxt, String usrName, String passwordHash) {
		Message logMsg = Server.getInstance().loginUser(userName, passwordHash);
		if (logMsg.getState() == 0) {
			try {
				JSONObject jObject = new JSONObject(logMsg.getText());
				
				if ((Boolean)jObject.get("success")) {
					if (jObject.get("session") != null) {
						sessionId = (String)jObject.get("session");
						salutation = (String)jObject.get("salutation");
						usrLoggedInType = USER_REG_LOGGED_IN;
						lastLoginDate = new Date();
						storeCredentials(ctxt);
						return true;
					} else {
						Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.login_failed) + " - session ID empty", 1000);
						tst.show();
					}
				} else {
					Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.login_failed) + jObject.get("message"), 1000);
					tst.show();
				}
			} catch (JSONException e) {
				Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.login_failed) + " - error return object", 1000);
				tst.show();
				Log.e(TAG, "JSONException: " + e);
			}
		} else {
			Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.login_failed) + logMsg.getText(), 1000);
			tst.show();
		}
		
		fbOauthUid = null;
		userName = null;		// temporary values
		this.passwordHash = null;
		
		return false;
	}
	
	/**
	 * The password is hashed before anything is sent or stored, and loginWithHash saves the field
	 * values set here.
	 */
	public boolean login(Context ctxt, String usrName, String password) {
		userName = usrName;
		passwordHash = md5(password);
		
		return loginWithHash(ctxt, userName, passwordHash);
	}
	
	/**
	 * After a successful registration, the login type is set and the credentials are saved before
	 * the follow-up login. If that login fails, the type is reset to not logged in and false is
	 * returned.
	 */
	public boolean register(Context ctxt, String usrName, String password, String salutation) {
		userName = usrName;
		passwordHash = md5(password);
		this.salutation = salutation;
		
		Message regMsg = Server.getInstance().registerUser(userName, passwordHash, this.salutation);
		if (regMsg.getState() == 0) {
			try {
				JSONObject jObject = new JSONObject(regMsg.getText());
				
				if ((Boolean)jObject.get("success")) {
					usrLoggedInType = USER_REG_LOGGED_IN;
					if (storeCredentials(ctxt)) {
						if (loginWithHash(ctxt, userName, passwordHash)) {
							return true;
						}
						usrLoggedInType = USER_NOT_LOGGED_IN;
					} else {
						Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.registration_failed) + "- error user data", 1000);
						tst.show();
					}
				} else {
					Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.registration_failed) + jObject.get("message"), 1000);
					tst.show();
				}
			} catch (JSONException e) {
				Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.registration_failed) + " - error return object", 1000);
				tst.show();
				Log.e(TAG, "JSONException: " + e);
			}
		} else {
			Toast tst = Toast.makeText(ctxt, ctxt.getResources().getString(R.string.registration_failed) + regMsg.getText(), 1000);
			tst.show();
		}
		
		return false;
	}
	
	/**
	 * Returns 32 lowercase hex characters, two for each of the 16 digest bytes, or an empty string
	 * if MD5 is unavailable. getBytes uses the platform's default charset.
	 */
	public String md5(String s) {
		
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, so -1 prints as ff; values
				// below 0x10 get a leading zero, so 0x0A becomes 0a and not a.
				if((0xFF & messageDigest[i]) < 0x10) {
					hexString.append('0');
				}
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Null before any login and empty after logout.
	 */
	public String getSession() {
		return sessionId;
	}
	
	/**
	 * True for both server logins and for the offline state that init sets from a saved file
	 * without asking the server.
	 */
	public boolean isUserLoggedIn() {
		if (usrLoggedInType == USER_REG_LOGGED_IN || usrLoggedInType == USER_FB_LOGGED_IN || usrLoggedInType == USER_OFFLINE_LOGGED_IN) {
			return true;
		} else {
			return false;
		}
	}

}
