/*
 * Offers two ways to sign in, plus a link to registration. The password button passes the typed
 * credentials to the LoginHelper singleton and greets the user by salutation on success. The
 * Facebook button wipes any saved session, then fbLogin either restores a token from the
 * activity's private preferences or runs the authorize flow, saving the new token and passing it
 * to LoginHelper.loginFB. Preferences are opened in onResume, so both Facebook paths need the
 * activity to have resumed before a click. onActivityResult feeds results back to the same
 * Facebook instance.
 */
package cz.solvivel.citybee.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.facebook.DialogError;
import cz.solvivel.citybee.facebook.Facebook;
import cz.solvivel.citybee.facebook.FacebookError;
import cz.solvivel.citybee.user.LoginHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

public class LoginActivity extends Activity {

	/**
	 * Holds this activity so the anonymous listeners can build dialogs and finish it; inside a
	 * listener, plain "this" would be the listener itself.
	 */
	private Activity thisActivity;
	private String m_usrName;
	/**
	 * Opened in onResume; keeps the keys access_token and access_expires between runs.
	 */
	private SharedPreferences mPrefs;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        thisActivity=this;
                 
        setContentView(R.layout.login);
        
        final EditText usrText = (EditText)findViewById(R.id.userNameInput);
        final EditText pwdText = (EditText)findViewById(R.id.passwordInput);
        
        Button loginBtn = (Button)findViewById(R.id.loginButton);
        Intent cityBeeIntent = new Intent().setClass(this, CityBeeActivity.class);
        
        loginBtn.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 { 
			 // Runs on the UI thread inside the click; the salutation for the greeting is read
			 // back from the same singleton afterwards.
			 boolean log=LoginHelper.getInstance().login(getBaseContext(),usrText.getText().toString(), pwdText.getText().toString());
			 
			 if (log)
			 {
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
				builder.setMessage(getResources().getString(R.string.welcome) + " " + LoginHelper.getInstance().getSalutation()+"!")
				       .setCancelable(false)
				       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				           // The dialog cannot be cancelled, so OK is the only way out, and it
				           // closes the login screen.
				           public void onClick(DialogInterface dialog, int id) {
				        	   thisActivity.finish();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				
			 }
			 
			 else
			 {
				 Toast tst = new Toast(getBaseContext());
				 tst=Toast.makeText(getBaseContext(), R.string.login_failed, 500);
			     tst.show(); 
			 }
		 
		 }
		});
        
        
        Button fbLoginBtn = (Button)findViewById(R.id.fbLoginButton);
        
        fbLoginBtn.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 {
			 
			 try {
				    facebook.logout(getBaseContext());
				} catch (MalformedURLException e) {
				    e.printStackTrace();
				} catch (IOException e) {
				    e.printStackTrace();
				}
				
			 // Clears the token and sets an expiry one second before now, both on the object and
			 // in preferences, so fbLogin reads back a null token and a lapsed expiry instead of
			 // the old session.
			 facebook.setAccessToken(null);
			 facebook.setAccessExpires(new Date().getTime()-1000);
			 SharedPreferences.Editor editor = mPrefs.edit();
			 editor.putString("access_token", null);
			 editor.putLong("access_expires", new Date().getTime()-1000);
			 editor.commit();
			 
			 fbLogin();
		 
		 }
		});
        
        
        Button registerBtn = (Button)findViewById(R.id.gotoregisterButton);
        
        final Intent registrationIntent = new Intent().setClass(this, RegistrationActivity.class);
        
        
        
        registerBtn.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 {
			startActivity(registrationIntent);	
		 
		 }
		});
        
        
        
    }
    @Override
    public void onStart() {
    	// Same counter pairing as the other screens: incremented before super.onStart, decremented
    	// after super.onStop.
    	CityBeeActivity.activitiesCount++;
    	super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Assigned here rather than in onCreate; fbLogin and the Facebook button use it, so they
        // must not run before the first onResume.
        mPrefs = getPreferences(MODE_PRIVATE);
    }

    @Override
	public void onStop() {
    	super.onStop();
    	CityBeeActivity.activitiesCount--;
	}
    
    
    /**
     * Loads the saved token and expiry into the Facebook object, skipping a null token or a zero
     * expiry, which are the defaults for missing keys. With a valid session the token goes
     * straight to LoginHelper.loginFB; otherwise authorize runs with an empty permission array and
     * the outcome arrives in the listener. Returns false on every path.
     */
    public boolean fbLogin()
    {
   	 
   	 String access_token= mPrefs.getString("access_token", null);
   	 long expires = mPrefs.getLong("access_expires", 0);
        
        if(access_token != null) {
         facebook.setAccessToken(access_token);
        }

        if(expires != 0) {
         facebook.setAccessExpires(expires);
        }

        if(!facebook.isSessionValid()) {
	       
	        facebook.authorize(this, 
	        new String[] {}, new Facebook.DialogListener() {
	
	         @Override
	         public void onComplete(Bundle values) {
		         // Persists the new token and expiry first, so a later fbLogin can reuse them
		         // without authorizing again.
		         SharedPreferences.Editor editor = mPrefs.edit();
		         editor.putString("access_token", 
		    		 facebook.getAccessToken());
		         editor.putLong("access_expires", 
		    		 facebook.getAccessExpires());
		         editor.commit();
		         
		         LoginHelper.getInstance().setFacebook(facebook);
		         LoginHelper.getInstance().loginFB(LoginActivity.this,facebook.getAccessToken());
		         
         }

         // Both failure callbacks show the same message; cancelling shows nothing.
         @Override
         public void onFacebookError(FacebookError error) {
         	 Toast tst = new Toast(getBaseContext());
			 tst=Toast.makeText(getBaseContext(), R.string.fblogin_failed, 500);
		     tst.show(); 
         }

         @Override
         public void onError(DialogError e) 
         {
        	
	         Toast tst = new Toast(getBaseContext());
			 tst=Toast.makeText(getBaseContext(), R.string.fblogin_failed, 500);
		     tst.show(); 
         }

         @Override
         public void onCancel() {}
        
		});
        
        
        } 
        
        else
        {
        	LoginHelper.getInstance().loginFB(this,facebook.getAccessToken());
        }
    
    	
   
       
    return false;
    }


    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, is forwarded to authorizeCallback on the same
		// Facebook instance that started authorize.
		super.onActivityResult(requestCode, resultCode, data);
		facebook.authorizeCallback(requestCode, resultCode, data);
		
	}
}
