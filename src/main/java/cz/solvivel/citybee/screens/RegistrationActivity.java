/*
 * Collects a user name, salutation, password and repeated password, checks them in a fixed order
 * and registers through the LoginHelper singleton. Only the first failing check is reported, each
 * in its own dialog whose OK button just dismisses it. On success a toast is shown,
 * CityBeeActivity is started and this screen finishes. The same started-activity counter as the
 * other screens is kept in onStart and onStop.
 */
package cz.solvivel.citybee.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.user.LoginHelper;

/**
 * Screen for registration
 *
 */
public class RegistrationActivity extends Activity {
	
	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        
                 
        setContentView(R.layout.registration);
        
        final EditText usrText = (EditText)findViewById(R.id.regUserNameInput);
        final EditText pwdText = (EditText)findViewById(R.id.regPasswordInput);
        final EditText pwdVerText = (EditText)findViewById(R.id.passwordVerifyInput);
        final EditText salutText = (EditText)findViewById(R.id.salutationInput);
        
        
        Button registerBtn = (Button)findViewById(R.id.registerButton);
        final Intent cityBeeIntent = new Intent().setClass(this, CityBeeActivity.class);
        
        registerBtn.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 { 
			 // Stays false unless the final branch calls register; a validation failure never
			 // reaches LoginHelper.
			 boolean rego=false;
			
			 // Checks run in this order: user name, salutation, empty password, length, then
			 // match. Only an exactly empty string counts as missing, so a single space passes.
			 if ("".equals(usrText.getText().toString()))
				 {
				 	AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
							.setTitle(R.string.registration_title_isempty)
							.setNeutralButton(R.string.button_ok,
								new DialogInterface.OnClickListener() 
							{
									// Empty handler: the neutral button only closes the dialog.
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
			
							}).create();
				 	alert.show();
				 }
			 else if(("").equals(salutText.getText().toString()))
			 {
				 AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
					.setTitle(R.string.registration_solutation_isempty)
					.setNeutralButton(R.string.button_ok,
							new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
			
							}).create();
						alert.show();
			 }
				 
			 
			 else if (("").equals(pwdText.getText().toString()))
					 {
					 AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
						.setTitle(R.string.registration_pasword_isempty)
						.setNeutralButton(R.string.button_ok,
								new DialogInterface.OnClickListener() 
								{
										public void onClick(DialogInterface dialog,
												int whichButton) {
											
										}
				
								}).create();
							alert.show();
					 }
					 
			 
			 else if (pwdText.getText().toString().length()<6)
					 {
				
					 // Reached only with a non-empty password; five characters such as abcde land
					 // here, while six pass on to the match check.
					 AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
						.setTitle(R.string.registration_paswork_six_char)
						.setNeutralButton(R.string.button_ok,
								new DialogInterface.OnClickListener() 
								{
										public void onClick(DialogInterface dialog,
												int whichButton) {
											
										}
				
								}).create();
							alert.show();
					}
			 
			 else if(!pwdText.getText().toString().equals(pwdVerText.getText().toString()))
			 {
				 // Compares the exact texts, so a trailing space in one field alone is a mismatch.
				 AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
					.setTitle(R.string.registration_parword_again)
					.setNeutralButton(R.string.button_ok,
							new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
			
							}).create();
						alert.show();
			 }
			 
			 
			 else 
			 {
				 // Sends the context and three of the texts; the repeated password is only used
				 // for the check above.
				 rego=LoginHelper.getInstance().register(getBaseContext(),usrText.getText().toString(), pwdText.getText().toString(), salutText.getText().toString());
						 
				 if (rego)
				 {
				 
				 Toast tst = new Toast(getBaseContext());
				 tst=Toast.makeText(getBaseContext(), R.string.login_true, 500);
			     tst.show(); 
			     
			     // Calling finish after startActivity removes the registration screen from the
			     // back stack, so Back does not return to the filled form.
			     startActivity(cityBeeIntent);
			     finish();
			     
			     
				 }
			 
				 else

				 {
					 
				 // A false result from register gets a generic failure dialog, and the fields keep
				 // their text for another try.
				 AlertDialog alert = new AlertDialog.Builder(RegistrationActivity.this)
					.setTitle(R.string.registration_failed)
					.setNeutralButton(R.string.button_ok,
							new DialogInterface.OnClickListener() 
							{
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
			
							}).create();
						alert.show();
				 }
			 
			
			 	 			 
		 }
		}
		});
 
        
    }
    
    @Override
    public void onStart() {
    	// Incremented before super.onStart and decremented after super.onStop, matching the other
    	// screens.
    	CityBeeActivity.activitiesCount++;
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	CityBeeActivity.activitiesCount--;
    	
    }
	
}
