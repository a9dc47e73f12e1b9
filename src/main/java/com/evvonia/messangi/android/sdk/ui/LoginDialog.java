/*
 * A dialog that registers the device's phone number in two stages: first the number, then an
 * activation code. Pressing register starts a background thread that checks the number's format
 * and blocks on the registerPhone task. It then posts showActivation to the Handler, and if
 * READ_SMS is granted it polls the "activationCode" preference that SMSReceiver fills.
 * activatePhone blocks on the activation task and either closes the dialog or returns to the
 * register form. The background threads and the UI share the prefs keys "activationCode", "userId"
 * and "phoneActivated", the progressRunning flag and the current counter, and every view change is
 * posted to the Handler.
 */
package com.evvonia.messangi.android.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LoginDialog extends Dialog
{
   /**
    * Kept for permission checks, system services and string lookups, including from the background
    * threads.
    */
   private Context ctx = null;
   private EditText editText = null;

   /**
    * Milliseconds to wait for the SMS code; it is also the progress bar's max, so progress equals
    * elapsed milliseconds.
    */
   private static final int maxWait = 120000;
   /**
    * Static, so every new dialog replaces the instance that all dialogs read.
    */
   private static Preferences prefs = null;


   private Button btnRegister = null;
   private Button btnExit = null;
   private TextView txtHint = null;
   private TextView txtBadNumber = null;
   private ProgressBar pbRegister = null;
   private TextView txtNetworkError = null;
   private TextView txtEnterValidationCode = null;

   private EditText validationCode = null;
   private Button btnValidate = null; 
   /**
    * Set true by waitMessage; clearing it (validate button or badNetwork) makes the polling loop
    * return at its next check.
    */
   private boolean progressRunning = false;
   /**
    * Created in the constructor, so posted runnables run on the constructing thread's looper,
    * which must be the one that owns the views.
    */
   private Handler handler;
   
   /**
    * 1 while the number form is shown, 2 while the code form is shown; godNetwork uses it to pick
    * which screen to restore.
    */
   private int actualState;   
   
   public LoginDialog(Context ctx) 
   {
      super(ctx, R.style.DialogStyle);
      this.ctx = ctx; 
      this.requestWindowFeature( Window.FEATURE_NO_TITLE );
      super.setContentView(R.layout.dialog_login);
      this.setTitle(R.string.app_name);

      
      prefs = Preferences.getInstance(ctx);
      
      // Runs before the Handler exists; this is fine because loadRegister only binds views and
      // posts nothing.
      this.loadRegister();      

      handler = new Handler();      
	}
   
   /**
    * Does the same setup as the one-argument constructor; parent is not stored.
    */
   public LoginDialog(Context ctx, Activity parent) 
   {
      super(ctx, R.style.DialogStyle);
      this.ctx = ctx; 
      this.requestWindowFeature( Window.FEATURE_NO_TITLE );
      super.setContentView(R.layout.dialog_login);
      this.setTitle(R.string.app_name);

      
      prefs = Preferences.getInstance(ctx);
      
      this.loadRegister();      

      handler = new Handler();           
	}
   
   /**
    * Binds every view, attaches the click listeners, pre-fills the number and hides all activation
    * and error views so the dialog opens in state 1.
    */
   private void loadRegister()
   {
      actualState = 1;
      
      btnRegister = (Button)findViewById( R.id.btnDoRegister );
      btnRegister.setOnClickListener( this.btnRegisterClicked );
   
      btnExit = (Button)findViewById( R.id.btnExit );
      btnExit.setOnClickListener( this.btnExitClicked );
      
      txtHint = (TextView)findViewById( R.id.textHint );
      txtHint.setText( R.string.registerHint );
      
      editText = (EditText)findViewById( R.id.inputPhone );
      
      String myPhoneNumber = null;
      // From Android M on, READ_PHONE_STATE is a runtime permission and must be checked before
      // reading the line number; below M it is granted at install.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
      {
          if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) 
          {
              TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
              myPhoneNumber = tMgr.getLine1Number(); 
              tMgr.getNetworkCountryIso();  
              tMgr.getSimCountryIso();        
           }
      } else {    
              TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
              myPhoneNumber = tMgr.getLine1Number(); 
              tMgr.getNetworkCountryIso();  
              tMgr.getSimCountryIso();        
            }
      // getLine1Number can return null, which leaves the field empty. A value such as
      // "15551234567" is shown as "+15551234567" so that it passes the register check.
      if (myPhoneNumber != null)
      {
         if (!myPhoneNumber.startsWith("+"))
            myPhoneNumber = "+" + myPhoneNumber;
         editText.setText(myPhoneNumber);
      }
      
      
      txtNetworkError = (TextView)findViewById( R.id.textBadNetwork );
      txtNetworkError.setVisibility(View.GONE);
      
      txtBadNumber = (TextView)findViewById( R.id.textBadNumber );
      txtBadNumber.setVisibility(View.GONE);
      
      txtEnterValidationCode = (TextView)findViewById( R.id.enterValidationCode );
      txtEnterValidationCode.setVisibility(View.GONE);
      
      pbRegister = (ProgressBar)findViewById( R.id.pbRegister );
      // With max equal to maxWait, setProgress(current) fills the bar as time passes: 60000 ms
      // shows half.
      pbRegister.setMax(maxWait);
      pbRegister.setVisibility(View.GONE);

      validationCode = (EditText)findViewById( R.id.validationCode );
      validationCode.setVisibility(View.GONE);

      btnValidate = (Button)findViewById( R.id.btnValidate );
      btnValidate.setOnClickListener( this.btnValidateClickListener );
      btnValidate.setVisibility(View.GONE);
   }
   
   /**
    * Must run off the UI thread because succeeded blocks; it sends whatever code is stored under
    * "activationCode".
    */
   private void activatePhone()
   {
      
      boolean activationOk = succeeded(MessangiInstanceId.getInstance().activatePhone(prefs.getString("activationCode")));
      
      if (activationOk)
      {
         handler.post(closeDialog);
         prefs.saveValue("phoneActivated", true);
      }
      else
      {
         // Posted in this order, the form is restored first and then the validation error text is
         // shown.
         handler.post(this.showRegister);
         handler.post(this.badValidation);  
      }

   }

   // Waits on this background thread for the server's answer; a failed request counts as a refusal.
   private static boolean succeeded(Task<Boolean> task)
   {
      // Returns true only for a completed task whose result is TRUE; a false result, a null
      // result, an exception or an interruption all give false.
      try { return Boolean.TRUE.equals(Tasks.await(task)); } catch (Exception e) { return false; }
   }

   /**
    * Shared between the polling thread and the progress runnables, which read it when they run, so
    * the bar may show a slightly later value than the one posted.
    */
   private int current = 0;
   private View.OnClickListener btnRegisterClicked = new View.OnClickListener()
   {
      public void onClick( View v ) 
      {
         // Disabled to stop a second submission; badNumber or showRegister turns it back on.
         btnRegister.setEnabled(false);
         

         new Thread(new Runnable() 
         {
            public void run() 
            {
               String number = editText.getText().toString().trim();
               // Numbers under 9 characters are rejected: "+1234567" (8) fails, "+12345678"
               // passes.
               if (number.length() == 0 || number.length() < 9) 
               {
                  handler.post(badNumber);
                  return;
               }

               // Unlike the pre-fill, no "+" is added here, so a typed number must already be in
               // international form.
               if (!number.startsWith("+")) 
               {
                  handler.post(badNumber);
                  return;
               }

               // A server refusal and a failed request both show the bad number message.
               if (!succeeded(MessangiInstanceId.getInstance().registerPhone(number)))
               {
                  handler.post(badNumber);
                  return;
               }
               
               handler.post(showActivation);
               
               // Without READ_SMS no polling happens; the user has to type the code and press
               // validate.
               if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                  waitMessage();
            }

         }).start();
         
      }
   };
   
   // Polls the stored activation code until it is filled in or the wait times out.
   private void waitMessage()
   {
      // Clears any earlier code so that only a code stored after this point ends the wait.
      prefs.saveValue("activationCode", "");
      current = 0;
      progressRunning = true;
      
      // Each pass sleeps 500 ms, so a full timeout takes 240 passes.
      while (current < maxWait)
      {
          if (!progressRunning)
              return;
          if (prefs.getString("activationCode").trim().equals(""))
          {
             // If the sleep is interrupted, current is not advanced and the pass repeats.
             try { Thread.sleep(500); current += 500; } catch (Exception e) {}
             handler.post(new Runnable() 
             {
                public void run() 
                {
                   pbRegister.setProgress(current);
                }
              });           
          }
          else
             break;
      }
      
      // Reached only on timeout or on a stored code, because clearing progressRunning returns from
      // inside the loop.
      if (current >= maxWait)
      {
         handler.post(showRegister);
         handler.post(badSMS);
      }
      else
      {
         // The number is saved as the user id before activation, in the same way as the validate
         // button does.
         prefs.saveValue("userId", editText.getText().toString());
         this.activatePhone();
      }
      
   }
   
   private View.OnClickListener btnValidateClickListener = new View.OnClickListener() {
       public void onClick(View v) {
           // Stops the polling loop so that a code arriving by SMS does not start a second
           // activation.
           progressRunning = false;
           prefs.saveValue("userId",editText.getText().toString());
           Preferences.getInstance(getContext()).saveValue("activationCode", validationCode.getText().toString());
           prefs.saveValue("activationCode",validationCode.getText().toString());
           validationCode.setText("");
           // Activation blocks on a task, so it runs on its own thread rather than in the click
           // handler.
           new Thread() {
               public void run() 
               {
                  activatePhone();
               }
           }.start();
       }
   };    
   
   private View.OnClickListener btnExitClicked = new View.OnClickListener()
   {
      public void onClick( View v ) 
      {
         // Ends the whole process, not just the dialog.
         System.exit(0);
      }
   };   
   
   public void onBackPressed()
   {
      System.exit(0);             
   }


   /**
    * Every runnable below changes views, so it is only posted to the Handler and never run from a
    * background thread.
    */
   private final Runnable badValidation = new Runnable() 
   {
      public void run() 
      {
         txtBadNumber.setText( R.string.badValidation );
         txtBadNumber.setVisibility(View.VISIBLE);          
      }
   };

   private final Runnable badSMS = new Runnable() 
   {
      public void run() 
      {
         txtBadNumber.setText( R.string.badSMS );
         txtBadNumber.setVisibility(View.VISIBLE);          
      }
   };
   
   private final Runnable badMobileNetwork = new Runnable() 
   {
      public void run() 
      {
         txtBadNumber.setText( R.string.badMobileNetwork );
         txtBadNumber.setVisibility(View.VISIBLE);          
      }
   };    
   
   /**
    * Hides the error only when it is showing the mobile network message, so other errors stay
    * visible.
    */
   private final Runnable godMobileNetwork = new Runnable() 
   {
      public void run() 
      {
         if (txtBadNumber.getText().equals(ctx.getString(R.string.badMobileNetwork)))                  
            txtBadNumber.setVisibility(View.GONE);          
      }
   };    
   
   /**
    * Hides every control, leaving only the network error, and stops any polling in progress.
    */
   private final Runnable badNetwork = new Runnable() 
   {
      public void run() 
      {
         txtNetworkError.setVisibility(View.VISIBLE); 
         btnRegister.setVisibility(View.GONE);
         btnExit.setVisibility(View.GONE);
         btnValidate.setVisibility(View.GONE);
         pbRegister.setVisibility(View.GONE);
         txtHint.setVisibility(View.GONE);
         editText.setVisibility(View.GONE);
         txtEnterValidationCode.setVisibility(View.GONE);
         validationCode.setVisibility(View.GONE);      
         progressRunning = false;
      }
   };
   
   /**
    * Posts the restoring runnable instead of calling it, so it runs after anything already queued.
    */
   private final Runnable godNetwork = new Runnable() 
   {
      public void run() 
      {
         if (actualState == 1)
            handler.post(showRegister);
         else
            handler.post(showActivation);
      }
   };

   /**
    * Brings back the register button and removes the code controls; the hint and progress bar stay
    * as they are.
    */
   private final Runnable badNumber = new Runnable() 
   {
      public void run() 
      {
         btnRegister.setEnabled(true);
         txtBadNumber.setText( R.string.badNumber );
         txtBadNumber.setVisibility(View.VISIBLE);  
         validationCode.setVisibility(View.GONE);
         btnValidate.setVisibility(View.GONE);
         txtEnterValidationCode.setVisibility(View.GONE);
      }
   };
   
   private final Runnable removeAlert = new Runnable() 
   {
      public void run() 
      {
         txtBadNumber.setVisibility(View.GONE); 
      }
   };    
   
   /**
    * Resets to state 1 but leaves txtBadNumber as it is, so an error posted right after it stays
    * visible.
    */
   private final Runnable showRegister = new Runnable() 
   {
      public void run() 
      {
         actualState = 1;
         txtHint.setText(R.string.registerHint);  
         txtHint.setVisibility(View.VISIBLE);
         editText.setVisibility(View.VISIBLE);
         txtNetworkError.setVisibility(View.GONE);
         btnRegister.setEnabled(true);
         btnRegister.setVisibility(View.VISIBLE);
         btnExit.setVisibility(View.VISIBLE);      
         pbRegister.setVisibility(View.GONE);
         txtEnterValidationCode.setVisibility(View.GONE);
         validationCode.setVisibility(View.GONE);
         btnValidate.setVisibility(View.GONE); 
      }
   };

   /**
    * Enters state 2 and resets the progress to 0 for a new wait.
    */
   private final Runnable showActivation = new Runnable() 
   {
      public void run() 
      {
         actualState = 2;
         txtHint.setText(R.string.registerWaits);  
         txtHint.setVisibility(View.VISIBLE);
         pbRegister.setProgress(0);
         pbRegister.setVisibility(View.VISIBLE);
         txtEnterValidationCode.setVisibility(View.VISIBLE);
         txtNetworkError.setVisibility(View.GONE);
         validationCode.setVisibility(View.VISIBLE);
         btnValidate.setVisibility(View.VISIBLE); 
         editText.setVisibility(View.GONE);
         btnRegister.setEnabled(false);
         btnRegister.setVisibility(View.GONE);
         btnExit.setVisibility(View.GONE);      
      }
   }; 

   /**
    * Like showActivation, but it also hides the error text and leaves txtHint's visibility
    * unchanged.
    */
   private final Runnable hideButtons = new Runnable() 
   {
      public void run() 
      {
         actualState = 2;
         txtBadNumber.setVisibility(View.GONE); 
         btnRegister.setEnabled(false);
         
         pbRegister.setProgress(0);
         pbRegister.setVisibility(View.VISIBLE);
         txtHint.setText(R.string.registerWaits);  
         editText.setVisibility(View.GONE);
         btnRegister.setVisibility(View.GONE);
         btnExit.setVisibility(View.GONE);
         txtEnterValidationCode.setVisibility(View.VISIBLE);
         validationCode.setVisibility(View.VISIBLE);
         btnValidate.setVisibility(View.VISIBLE);           
      }
   };    

   /**
    * Like showRegister, but it leaves the hint's and the network error's visibility unchanged.
    */
   private final Runnable showButtons = new Runnable() 
   {
      public void run() 
      {
         actualState = 1;      
         btnRegister.setEnabled(true); 
         pbRegister.setVisibility(View.GONE);
         txtHint.setText(R.string.registerHint);  
         editText.setVisibility(View.VISIBLE);
         btnRegister.setVisibility(View.VISIBLE);
         btnExit.setVisibility(View.VISIBLE);
         
         txtEnterValidationCode.setVisibility(View.GONE);
         validationCode.setVisibility(View.GONE);
         btnValidate.setVisibility(View.GONE);           
      }
   };

   private final Runnable closeDialog = new Runnable() 
   {
      public void run() 
      {
         dismiss();
      }
   };  

}
