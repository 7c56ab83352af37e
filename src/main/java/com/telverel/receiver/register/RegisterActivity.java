/*
 * Drives a license registration screen for up to two products: it shows whether each product is
 * licensed, accepts a key by typing or QR scan, and registers, deregisters or emails a key through
 * a KeyClient server session. It also handles buying a key via in-app billing. Intent extras set
 * the product count, titles, license codes and billing key parts in onCreate, and updateUI then
 * rebuilds both panels and rebinds their button listeners from the stored license state. Every
 * server action goes through RegisterThread, which shows dialogs for the outcome, saves the result
 * and always ends by calling updateUI. The billing flow runs from setup to inventory or purchase,
 * then key delivery from the server, then consumption, with alerts posted to the UI thread.
 */
package com.telverel.receiver.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.telverel.license.KeyClient;
import com.telverel.license.LicenseTypeTool;
import com.telverel.license.RegistrationManager;
import com.telverel.receiver.R;
import com.telverel.receiverutil.Define;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class RegisterActivity extends Activity
{
	/**
	 * Marker code for the deregistered state. After a successful deregistration it is added to the
	 * product's license code before saving, and it is assigned on its own to
	 * Define.m_LicensedType.
	 */
	public static final int NOT_LICENSED = 5885;
    public static final String TAG = "RegisterActivity";
    public static final String DEFAULT_PRODUCT_TYPE = "MP";
    
	/**
	 * License-type code for the first product. It is passed to LicenseTypeTool.verifyLicenseType
	 * to decide the panel state and saved after a successful registration. onCreate replaces it
	 * with the "licensed" extra, using the same literal as the default.
	 */
	private int m_Licensed = 0x0457;		
	/**
	 * License-type code for the second product. It is read from the "licensed2" extra only when at
	 * least two products are configured.
	 */
	private int m_Licensed2 = 0x08AE;
	/**
	 * Both product types stay empty when the activity starts without extras. With extras, a
	 * missing type falls back to DEFAULT_PRODUCT_TYPE.
	 */
	private String m_ProductType = "";
	private String m_ProductType2 = "";
	/**
	 * Progress dialog shared by all register, deregister and force-register actions. Each click
	 * replaces it, and RegisterThread dismisses whichever instance it was handed.
	 */
	public ProgressDialog progDlg = null;		
	/**
	 * Product count taken from the "productamount" extra. Values of two or more enable the second
	 * panel everywhere in this class.
	 */
	public int numProduct = 1;
	
	TextView tvTitle1;
	TextView tvState1;
	TextView tvPrompt1;
	EditText etKeyCode1;
	Button btnBuy1;
	Button btnScanner1;
	Button btnOK1;
	TextView tvTitle2;
	TextView tvState2;
	TextView tvPrompt2;
	EditText etKeyCode2;
	Button btnBuy2;
	Button btnScanner2;
	Button btnOK2;
	
    
    TextView tvInputEmail;
    EditText etEmail;
    Button btnFindMyKey;
    
    // In-App billing
    
    static final int RC_REQUEST = 10001;        // (arbitrary) request code for the purchase flow
    
    /**
     * Static, so the SKU that initIAB assigns from the intent stays in place for later instances
     * of this activity. The inventory lookup, the purchase launch and the SKU check after purchase
     * all read it.
     */
    static String SKU_PRODUCT =  "mirrorop_sender_key";
    /**
     * Sent as the developer payload when a purchase is launched and compared again in
     * verifyDeveloperPayload. Purchases carrying any other payload are rejected.
     */
    String awindPayload ="awindpayload";
    /**
     * Stays null unless initIAB ran with Google Play present. onActivityResult checks for null
     * before handing results to it.
     */
    IabHelper mHelper = null;
    /**
     * Set to true only by a successful billing setup and cleared in releaseIAB. inAppBillingProc
     * checks it before it offers a purchase.
     */
    boolean mIabOK=false;
    /**
     * Shown just before startPurchase. The purchase-finished thread dismisses it on each of its
     * exit paths.
     */
    private ProgressDialog pd = null;

    /**
     * Gates the debug logs in the billing code and is passed to the helper's enableDebugLogging.
     */
    boolean enableIABLog = false;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the inventory query started in initIAB. A purchase of the key SKU that is
        // still owned means a previous buy was never consumed. When its payload matches, the key
        // is fetched from the server again and consumed, and the user is warned that the bought
        // key is not registered yet.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (enableIABLog) Log.d(Define.szLog, TAG+":: Query inventory finished.");            
            if (result.isFailure()) {
                if (enableIABLog) Log.w(Define.szLog, TAG+":: Failed to query inventory.");
                return;
            }
            if (enableIABLog) Log.d(Define.szLog, TAG+":: Query inventory was successful.");
            
            // getPurchase returns null when nothing of this SKU is owned, which falls through to
            // the plain log branch.
            Purchase keyPurchase = inventory.getPurchase(SKU_PRODUCT);
            if (keyPurchase!=null && verifyDeveloperPayload(keyPurchase)) {
                if (enableIABLog) Log.d(Define.szLog, TAG+":: We have key. Consuming it.");
                String key = consumeKey(keyPurchase);
                if (key!=null) {
                    complain(getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_BOUGHT_NOT_REGISTER));
                }
            } 
            else {
                if (enableIABLog) Log.d(Define.szLog, TAG+":: Initial inventory query finished; enabling main UI.");
            }
        }
    };    
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the result of the purchase flow started by startPurchase, via onActivityResult
        // and the helper.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) 
        {
            if (enableIABLog)
                Log.d(Define.szLog, TAG+":: Purchase finished: " + result + ", purchase: " + purchase);
            
        	// The work moves to a new thread because consumeKey contacts the key server up to
        	// three times. Dialogs and view changes are posted back with complain or
        	// runOnUiThread.
        	Thread t = new Thread()
        	{
        		public void run()
        		{
		            if (result.isFailure()) {
		                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_PURCHASE)+" "+result);
	                    pd.dismiss();
		                return;
		            }
		            if (!verifyDeveloperPayload(purchase)) {
		                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_PURCHASE)+"." +" "+getString(R.string.STR_IDX_FAIL_AUTHEN));
	                    pd.dismiss();
		                return;
		            }
		            
		            if (enableIABLog) Log.d(Define.szLog, TAG+":: Purchase successful.");
		            // Only the configured SKU leads to key delivery. Any other SKU is logged and
		            // the progress dialog is still dismissed below.
		            if (purchase.getSku().equals(SKU_PRODUCT)) {
		                if (enableIABLog)
		                    Log.d(Define.szLog, TAG+":: Purchase is "+SKU_PRODUCT+". Starting consumption.");
		                // A null key means all three delivery attempts failed. consumeKey has then
		                // already shown an error and left the purchase unconsumed.
		                final String key = consumeKey(purchase);
		                
		                if (key!=null) {
		                    runOnUiThread(new Runnable() {
		                        public void run() {
		                            String alertTitle = getString(R.string.STR_IDX_CONGRATULATIONS);
		                            String alertMessage = getString(R.string.STR_IDX_PURCHASE_SUCCESS)+" "+getString(R.string.STR_IDX_PRESS_REG_BTN)+" "+
		                            getString(R.string.STR_IDX_SERVER_BUSY_TRY_AGAIN)+" "+getString(R.string.STR_IDX_SENT_EMAIL_TO_YOU) +" "+getString(R.string.STR_IDX_THANKS_PURCHASE);
		                            
		                            new AlertDialog.Builder(RegisterActivity.this)
		                            .setTitle(alertTitle)
		                            .setMessage(alertMessage)
		                            .setPositiveButton(getString(R.string.STR_IDX_OK),new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1){}})
		                            .show();
		                            
		                            // The delivered key is only placed in the first key field. The
		                            // user must still press the register button, which is why the
		                            // alert asks them to do so.
		                            etKeyCode1.setText(key);
		                            updateUI();
		                        }
		                    });
		                }
		            } 
		            else {
		                Log.e(Define.szLog, TAG+":: Impossible product id.");
		            }
                    pd.dismiss();
        		}
        	};        	
        	t.start();
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Called after consumeAsync completes. Only a failure is shown to the user, because the
        // key was already delivered before consumption started.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            if (enableIABLog)
                Log.d(Define.szLog, TAG+":: Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            if (result.isSuccess()) {
                if (enableIABLog) Log.d(Define.szLog, TAG+":: Consumption successful. Provisioning.");
            }
            else {
                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_CONSUME)+": " + result);
            }
            if (enableIABLog) Log.d(Define.szLog, TAG+":: End consumption flow.");
        }
    };

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		String keySec1=null, keySec2=null;
		String sku = null;
		
		// Replaces the thread policy with one that detects nothing, so the network calls that
		// RegisterThread makes on the main thread are not rejected. Newer platform versions throw
		// on main-thread network access under the default policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		tvTitle1 = (TextView)findViewById(R.id.textViewTitle1);
		tvState1 = (TextView)findViewById(R.id.textViewState1);
		tvPrompt1 = (TextView)findViewById(R.id.textViewPrompt1);
		etKeyCode1 = (EditText)findViewById(R.id.editTextKeyCode1);
		btnBuy1 = (Button)findViewById(R.id.buttonBuy1);
		btnScanner1 = (Button)findViewById(R.id.buttonScanner1);
		btnOK1 = (Button)findViewById(R.id.buttonOK1);
		tvTitle2 = (TextView)findViewById(R.id.textViewTitle2);
		tvState2 = (TextView)findViewById(R.id.textViewState2);
		tvPrompt2 = (TextView)findViewById(R.id.textViewPrompt2);
		etKeyCode2 = (EditText)findViewById(R.id.editTextKeyCode2);
		btnBuy2 = (Button)findViewById(R.id.buttonBuy2);
		btnScanner2 = (Button)findViewById(R.id.buttonScanner2);
		btnOK2 = (Button)findViewById(R.id.buttonOK2);
    	
        tvInputEmail = (TextView)findViewById(R.id.textViewPromptInputEmail);
        etEmail = (EditText)findViewById(R.id.editTextEmail);
        btnFindMyKey = (Button)findViewById(R.id.buttonFindMyKey);
		
	    ActionBar mActionBar = getActionBar();
	    mActionBar.setIcon(getResources().getDrawable(R.drawable.logo));
	    mActionBar.setTitle("");

		// Everything in the block below depends on extras being present. Without them every field
		// keeps its initializer, so numProduct stays 1 and the product types stay empty.
		Bundle bundle;
	    Intent i = getIntent();
	    bundle = i.getExtras();
	    if (bundle!=null) {
	        // A missing "productamount" extra gives 1, which hides the second panel in the else
	        // branch below.
	        numProduct = bundle.getInt("productamount",1);
	        keySec1 = bundle.getString("keysec1");
	        keySec2 = bundle.getString("keysec2");
	        sku = bundle.getString("sku");
	        m_ProductType = bundle.getString("producttype1");
	        if (m_ProductType==null) m_ProductType = DEFAULT_PRODUCT_TYPE;
	    	m_Licensed = bundle.getInt("licensed",0x0457); 
	        
			String szTitle1 = bundle.getString("title1");
			if (szTitle1!=null) {
				tvTitle1.setText(szTitle1);
			}
			else tvTitle1.setText("ProductName1");
			
			String szKeyCode1 = bundle.getString("keycode1");
			if (szKeyCode1!=null) {
				etKeyCode1.setText(szKeyCode1);
			}
			else etKeyCode1.setText("");
			
			// The second product's type, code, title and key are read only when two or more
			// products are configured. Otherwise all of its views are set to GONE.
			if (numProduct>=2) {
		        m_ProductType2 = bundle.getString("producttype2");
		        if (m_ProductType2==null) m_ProductType2 = DEFAULT_PRODUCT_TYPE;
		    	m_Licensed2 = bundle.getInt("licensed2",0x08AE); 
		        
				String szTitle2 = bundle.getString("title2");
				if (szTitle2!=null) {
					tvTitle2.setText(szTitle2);
				}
				else tvTitle2.setText("ProductName2");
				
				String szKeyCode2 = bundle.getString("keycode2");
				if (szKeyCode2!=null) {
					etKeyCode2.setText(szKeyCode2);
				}
				else etKeyCode2.setText("");
			}
			else {
				tvTitle2.setVisibility(View.GONE);
				tvState2.setVisibility(View.GONE);
				tvPrompt2.setVisibility(View.GONE);
				etKeyCode2.setVisibility(View.GONE);
				btnBuy2.setVisibility(View.GONE);
				btnScanner2.setVisibility(View.GONE);
				btnOK2.setVisibility(View.GONE);
			}
			
			// The caller can request an alert on entry. The message defaults to empty when only a
			// title is supplied.
			String alertTitle = bundle.getString("alerttitle");
			if (alertTitle!=null) {
				String alertMessage = bundle.getString("alertmessage");
				if (alertMessage==null) alertMessage = "";
				new AlertDialog.Builder(this)
				.setTitle(alertTitle)
				.setMessage(alertMessage)
				.setPositiveButton(getString(R.string.STR_IDX_OK),new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1){}})
				.show();
			}
	    }
	    
        // This runs whether or not extras exist. getMailAccount prefills the email field for Find
        // My Key when an account name looks like an email address.
        tvInputEmail.setText(getString(R.string.STR_IDX_INPUT_EMAIL_TO_FIND_KEY));
        btnFindMyKey.setText(getString(R.string.STR_IDX_FIND_MY_KEY));
        
        // get mail account
        String email = getMailAccount();
        if (email!=null) {
            etEmail.setText(email);
        }
	    
	    // Message to warn retrieving device ID failed
        if (LicenseTypeTool.getDeviceId(this)==null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);    
            alert.setTitle(getString(R.string.STR_IDX_WARNING));
            alert.setMessage(getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND_WARN));
            alert.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        
            alert.show();
        }
        else {            
            // Billing starts only when both public-key parts and the SKU were supplied. initIAB
            // joins keySec1 and keySec2 in that order.
            if (keySec1!=null && keySec2!=null && sku!=null) {
                initIAB(keySec1, keySec2, sku);	// initialize in-app-billing
            }	        
        }
		
		// Sets the initial panel states and listeners. It runs again after every RegisterThread
		// call and after a successful billing setup.
		updateUI();
		
        btnFindMyKey.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The address must match the platform email pattern. Find My Key then runs with an
                // empty serial, and progDlg may be null or an old dismissed dialog because none is
                // shown here.
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                if(emailPattern.matcher(etEmail.getText().toString()).matches()){
                  RegisterThread("", etEmail.getText().toString(), "FindMyKey", m_ProductType, "SN", "LicenseType", m_Licensed, false, progDlg);
                } else {
                  Toast.makeText(RegisterActivity.this, "Invalid Email", Toast.LENGTH_SHORT).show();
                }
            }
        });
    } /* onCreate */
	
	@Override
	protected void onDestroy() 
	{
	    Log.v(Define.szLog, TAG+":: onDestroy()");
	    super.onDestroy();
	    // The billing helper is released after the superclass teardown. releaseIAB tolerates a
	    // helper that was never created.
	    releaseIAB();
	}
	
	/**
	 * Runs on the calling thread. Every caller posts it with runOnUiThread from a click or dialog
	 * handler, so it runs immediately on the main thread. The name selects one of three
	 * operations: "Register", "Deregister" or "FindMyKey". For each server call, a result of 1
	 * means failure with kc.getMessage(), 2 means the license is held by another device (Register
	 * only), and anything else means success. keySN and keyLicenseType name the storage entries
	 * that LicenseTypeTool.saveResult writes.
	 */
	protected void RegisterThread(final String sn, final String szEmail, final String name, final String productType, final String keySN, final String keyLicenseType, final int licensed, final boolean bForce, final ProgressDialog progressDlg)
	{
        KeyClient kc=null;
        
        String emailToSend = szEmail;
        // A null email is replaced with a fixed placeholder address before the client is built.
        if (emailToSend==null) emailToSend = "noemail@mail.example";
        
        try 
        {
        	String id = LicenseTypeTool.getDeviceId(RegisterActivity.this);
        	// Register and Deregister need the device ID and stop here with an error box if it is
        	// missing. FindMyKey goes on with an empty ID instead.
        	if (id==null && (name=="Register" || name=="Deregister"))
        	{
                // Message to warn retrieving device ID failed
                MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
        	}
        	else
        	{
        		if (id==null)
        			id="";
                // Connects to the default key server with the client's defaults for OS type and
                // RC4 key, the caller's product type and a fixed company type from
                // RegistrationManager.
                kc = new KeyClient( KeyClient.getDefaultKeyServerIP(), 
                				    KeyClient.getDefaultKeyServerPort(), 
                				    sn, 
                                    emailToSend,
                                    id, 
                                    KeyClient.getDefaultOSType(), 
                                    KeyClient.getDefaultRC4Key(), 
                                    productType,
                                    RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);
        		
            	// A startConn result of 1 shows the client's message. The method does not return
            	// here, so the requested operation is still attempted below.
            	if (kc.startConn()==1)
            	{
        		    if (progressDlg != null && progressDlg.isShowing()) 
        		        progressDlg.dismiss();

        		    new AlertDialog.Builder(RegisterActivity.this)
            		.setMessage(kc.getMessage())
            		.setPositiveButton(getString(R.string.STR_IDX_OK), null)
            		.show();
              	}		            		  
            	
        		if (name == "Register")
	            {
            		int ret=0;
        			// A call is repeated only when it returns 1 and the message starts with
        			// "Timeout", with at most three calls in total. For example, two timeouts
        			// followed by a success make three calls, while a first failure with any other
        			// message stops at once.
        			for (int i=0; i<3; i++)
        			{
        				ret = kc.Register(bForce);	
        				if (ret==1)
        				{
        					if (kc.getMessage().startsWith("Timeout"))
        						continue;
        				}
        				break;
        			}
            		if (ret==1)
            		{
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();

                        new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(kc.getMessage())
                        .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                        .show();
            		}	            		
                    else if (ret==2)	// someone else holds the license
                    {
                        // Asks whether to take the license over. Yes verifies the same serial
                        // again and reruns the registration with bForce set to true, using the
                        // first product's type, code and storage names. No does nothing.
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();
                        new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle(getString(R.string.STR_IDX_WARNING))
                        .setMessage(getString(R.string.STR_IDX_FORCE_TO_REGISTER))
                        .setPositiveButton(getString(R.string.STR_IDX_YES), 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                        String id2 = LicenseTypeTool.getDeviceId(RegisterActivity.this);
                                        if (id2==null) {
                                            // Message to warn retrieving device ID failed
                                            MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                                        }
                                        else {
                                            try 
                                            {
                                                // A fresh client built only from the serial checks
                                                // the key with verifyKey before a new progress
                                                // dialog is shown and the forced registration
                                                // starts. A failed check shows its message as a
                                                // toast.
                                                KeyClient kc3 = new KeyClient(sn, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), m_ProductType, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);
                                                if (kc3.verifyKey()) {
                                                    progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            RegisterThread(sn, getMailAccount(), "Register", m_ProductType, "SN", "LicenseType", m_Licensed, true, progDlg);
                                                        }
                                                    });                            
                                                } else
                                                    Toast.makeText(getApplicationContext(), kc3.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                            catch (Exception e)
                                            {
                                                if (progDlg != null && progDlg.isShowing()) 
                                                    progDlg.dismiss();
                                                Log.e(TAG, "Register thread error "+ e);
                                            }
                                        }
                                    }
                                })            
                        .setNegativeButton(getString(R.string.STR_IDX_NO),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface papramDialogInterface, int paramInt) {
                                    }
                                })
                        .show();
                    }
                    else
                    {          		            		                        
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();
                        
                        // Saves the serial and license code under the given storage names. It also
                        // sets the global Define.m_LicensedType, so updateUI in the finally block
                        // sees the product as licensed.
                        LicenseTypeTool.saveResult(RegisterActivity.this, keySN, sn, keyLicenseType, licensed);
            			Define.m_LicensedType = licensed;

            			new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(getString(R.string.STR_IDX_REGISTERED))
                        .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                        .show();
                    }    
	            }
            	else if (name == "Deregister") 
	            {
            		int ret=0;
        			for (int i=0; i<3; i++)
        			{
                		ret = kc.unRegister();
                		if (ret==1)
                		{
                			if (kc.getMessage().startsWith("Timeout"))
                				continue;
                		}
                		break;
        			}
                	if (ret==1)
            		{
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();

                        new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(kc.getMessage())
                        .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                        .show();
            		}	            		
            		else
            		{
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();

                        // Saves the code offset by NOT_LICENSED instead of the code itself. With
                        // the default first-product code 0x0457 (1111), the stored value is 1111 +
                        // 5885 = 6996, which verifyLicenseType then compares against the unshifted
                        // code.
                        LicenseTypeTool.saveResult(RegisterActivity.this, keySN, sn, keyLicenseType, licensed+NOT_LICENSED);
            			Define.m_LicensedType = NOT_LICENSED;

            			new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(getString(R.string.STR_IDX_DEREGISTER_SUCCESS))
                        .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                        .show();
            		}
	            }
            	else if (name == "FindMyKey") 
                {
                    int ret=0;
                    for (int i=0; i<3; i++)
                    {
                        ret = kc.FindMyKey();
                        if (ret==1)
                        {
                            if (kc.getMessage().startsWith("Timeout"))
                                continue;
                        }
                        break;
                    }
                    if (ret==1)
                    {
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();

                        
                        // A message starting with "Failed in authentication." is shown as the
                        // localized "cannot find record" text. Any other failure message is shown
                        // as the server returned it.
                        if (kc.getMessage().startsWith("Failed in authentication.")) {
                            new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(getString(R.string.STR_IDX_CANNOT_FIND_RECORD))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                        } else {
                            new AlertDialog.Builder(RegisterActivity.this)
                            .setMessage(kc.getMessage())
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                        }                                                
                    }               
                    else
                    {                                   
                        if (progressDlg != null && progressDlg.isShowing()) 
                            progressDlg.dismiss();

                        // Any result other than 1 counts as success, and the user is told the key
                        // was sent.
                        new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(getString(R.string.STR_IDX_KEY_SENT))
                        .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                        .show();
                    }                    
                }
        	} // if (id==null)
        }
        catch (Exception e)
        {
        	// Any exception from the client, including one from its constructor, ends up here. The
        	// dialog names the operation and appends the exception text.
        	String szProc = "";
            if (progressDlg != null && progressDlg.isShowing()) 
                progressDlg.dismiss();

            if (name == "Register") szProc = getString(R.string.STR_IDX_REGISTER);
            else if (name == "Deregister") szProc = getString(R.string.STR_IDX_DEREGISTER);
            else if (name == "FindMyKey") szProc = "Finding Key";
        	
        	new AlertDialog.Builder(RegisterActivity.this)
        	.setMessage(szProc+" "+getString(R.string.STR_IDX_ERROR)+" "+e)
        	.setPositiveButton(getString(R.string.STR_IDX_OK), null)
        	.show();
        	Log.e(TAG, "Key "+name+" Error "+ e);
        }
        finally	
        {
            // Always runs, even after the early device-ID error. kc is null in that case, so only
            // the dialog cleanup and updateUI take place.
            if (kc != null)
                kc.close();
            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
            updateUI();
        }
	}
	
	/**
	 * Each call resets the text, colors, visibility and click listeners of both panels from the
	 * stored license state, replacing the listeners set by any earlier call. The state for the
	 * first panel comes from verifyLicenseType with m_Licensed, and for the second with
	 * m_Licensed2.
	 */
	public void updateUI()
	{
		// When licensed, the panel shows the stored serial read-only, and the OK button becomes
		// Deregister.
		if (LicenseTypeTool.verifyLicenseType(this, m_Licensed))
		{
			tvState1.setText(" ("+getString(R.string.STR_IDX_LICENSED_VERSION)+")");
			tvState1.setTextColor(0xFF00FF00)
			;

			tvPrompt1.setText(getString(R.string.STR_IDX_KEY));
			String keycode = LicenseTypeTool.getSN(RegisterActivity.this);
			etKeyCode1.setText(keycode);
			etKeyCode1.setTextSize(15);
			etKeyCode1.setEnabled(false);
			
			// Buy and scan are hidden when licensed. The scan button still receives a listener
			// that shows a deregistration notice.
			btnBuy1.setVisibility(View.GONE);
			btnScanner1.setText(getString(R.string.STR_IDX_IMPORTANT));
			btnScanner1.setVisibility(View.GONE);
			btnOK1.setText(getString(R.string.STR_IDX_DEREGISTER));
			
			btnScanner1.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {		    	
							MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE), 0, true, false);
			    		}
				});
						
						
			btnOK1.setOnClickListener(new View.OnClickListener() {
							@Override
								public void onClick(View v) {
									try
									{
										// The click arrives on the UI thread, so runOnUiThread
										// runs the action at once, and RegisterThread runs after
										// the progress dialog is created.
										progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));
										runOnUiThread(new Runnable() {
											public void run() {
												// Deregisters the serial stored for the first
												// product rather than the field text, and saves
												// under the "SN" and "LicenseType" names.
												RegisterThread(LicenseTypeTool.getSN(RegisterActivity.this), getMailAccount(), "Deregister", m_ProductType, "SN", "LicenseType", m_Licensed, false, progDlg);
												}
											});
									}
									catch (Exception e)
									{
										if (progDlg != null && progDlg.isShowing()) 
											progDlg.dismiss();		            		    	
										Log.e(TAG, "Deregister thread error "+ e);
									}
							    		}
					});		
		} // if verifyLicense
		else
		{
			tvState1.setText(" ("+getString(R.string.STR_IDX_NONLICENSED_VERSION)+")");
			tvState1.setTextColor(0xFFFF0000);

			tvPrompt1.setText(getString(R.string.STR_IDX_ENTER_REG_KEY)+":");
			etKeyCode1.setTextSize(15);
			etKeyCode1.setEnabled(true);

			// Buy stays hidden here as well. Its listener opens the in-app billing procedure if
			// the button is ever shown.
			btnBuy1.setVisibility(View.GONE);
			btnBuy1.setText(getString(R.string.STR_IDX_BUY_NOW));
			btnScanner1.setText(getString(R.string.STR_IDX_QR_SCAN));
			btnScanner1.setVisibility(View.VISIBLE);
			btnOK1.setText(getString(R.string.STR_IDX_REGISTER));

			btnBuy1.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
							inAppBillingProc();
					    		}
				});
            
			btnScanner1.setOnClickListener(new View.OnClickListener() {
           		@Override
           		public void onClick(View v) {		    	
        		    // The request code tells onActivityResult which key field receives the scanned
        		    // text: 49374 is for the first product and 49375 for the second.
        		    IntentIntegrator integrator = new IntentIntegrator(RegisterActivity.this);
        		    integrator.initiateScan(49374);
           		}
           	});
			
			btnOK1.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
                            String id = LicenseTypeTool.getDeviceId(RegisterActivity.this);
                            if (id==null) {
                                // Message to warn retrieving device ID failed
                                MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                            }
                            else {
                                try 
                                {

                                    // The typed key must pass verifyKey before any server session
                                    // starts. A failed check shows the client's message as a
                                    // toast.
                                    KeyClient kc = new KeyClient(etKeyCode1.getText().toString(), KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), m_ProductType, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);
                                    if (kc.verifyKey()) {
                                        progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                RegisterThread(etKeyCode1.getText().toString(), getMailAccount(), "Register", m_ProductType, "SN", "LicenseType", m_Licensed, false, progDlg);
                                            }
                                        });                            
                                    } else
                                        Toast.makeText(getApplicationContext(), kc.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                catch (Exception e)
                                {
                                    if (progDlg != null && progDlg.isShowing()) 
                                        progDlg.dismiss();
                                    Log.e(TAG, "Register thread error "+ e);
                                }
                            }
					    		}
				});		
		}
		
		
		// The second panel mirrors the first, but it reads getSN2 and saves under "SN2" and
		// "LicenseType2" with the second product's type and code.
		if (numProduct>=2)
		{
			if (LicenseTypeTool.verifyLicenseType(this, m_Licensed2))
			{
				tvState2.setText(" ("+getString(R.string.STR_IDX_LICENSED_VERSION)+")");
				tvState2.setTextColor(0xFF00FF00)
				;
	
				tvPrompt2.setText(getString(R.string.STR_IDX_KEY));
				String keycode2 = LicenseTypeTool.getSN2(RegisterActivity.this);
				etKeyCode2.setText(keycode2);
				etKeyCode2.setTextSize(15);
				etKeyCode2.setEnabled(false);
				
				btnBuy2.setVisibility(View.GONE);
				btnScanner2.setText(getString(R.string.STR_IDX_IMPORTANT));
				btnScanner2.setVisibility(View.GONE);
				btnOK2.setText(getString(R.string.STR_IDX_DEREGISTER));
				
				btnScanner2.setOnClickListener(new View.OnClickListener() {
								@Override
									public void onClick(View v) {		    	
											MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE), 0, true, false);
							    		}
					});
							
							
				btnOK2.setOnClickListener(new View.OnClickListener() {
								@Override
									public void onClick(View v) {
										try
										{
											progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));
											runOnUiThread(new Runnable() {
												public void run() {
													RegisterThread(LicenseTypeTool.getSN2(RegisterActivity.this), getMailAccount(), "Deregister", m_ProductType2, "SN2", "LicenseType2", m_Licensed2, false, progDlg);
													}
												});
										}
										catch (Exception e)
										{
											if (progDlg != null && progDlg.isShowing()) 
												progDlg.dismiss();		            		    	
											Log.e(TAG, "Deregister thread error "+ e);
										}
								    		}
						});		
			} // if verifyLicense
			else
			{
				tvState2.setText(" ("+getString(R.string.STR_IDX_NONLICENSED_VERSION)+")");
				tvState2.setTextColor(0xFFFF0000);
	
				tvPrompt2.setText(getString(R.string.STR_IDX_ENTER_REG_KEY)+":");
				etKeyCode2.setTextSize(15);
				etKeyCode2.setEnabled(true);

				btnBuy2.setVisibility(View.GONE);
				btnBuy2.setText(getString(R.string.STR_IDX_BUY_NOW));
				btnScanner2.setText(getString(R.string.STR_IDX_QR_SCAN));
				btnScanner2.setVisibility(View.VISIBLE);
				btnOK2.setText(getString(R.string.STR_IDX_REGISTER));
                
				// The second product's buy button has an empty listener and stays hidden.
				btnBuy2.setOnClickListener(new View.OnClickListener() { 			 
		            @Override
		            public void onClick(View v) { 
		            }
		        }); 
				
				btnScanner2.setOnClickListener(new View.OnClickListener() {
               		@Override
               		public void onClick(View v) {		    	
            		    IntentIntegrator integrator = new IntentIntegrator(RegisterActivity.this);
            		    integrator.initiateScan(49375);
               		}
               	});

				// Registration for the second product needs the device ID and a key that passes
				// verifyKey with m_ProductType2.
				btnOK2.setOnClickListener(new View.OnClickListener() {
						@Override
							public void onClick(View v) {
                                String id = LicenseTypeTool.getDeviceId(RegisterActivity.this);
                                if (id==null) {
                                    // Message to warn retrieving device ID failed
                                    MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                                }
                                else {
                                    try 
                                    {
                                        KeyClient kc = new KeyClient(etKeyCode2.getText().toString(), KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), m_ProductType2, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);
                                        if (kc.verifyKey()) {
                                            progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    RegisterThread(etKeyCode2.getText().toString(), getMailAccount(), "Register", m_ProductType2, "SN2", "LicenseType2", m_Licensed2, false, progDlg);
                                                }
                                            });                            
                                        } else
                                            Toast.makeText(getApplicationContext(), kc.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    catch (Exception e)
                                    {
                                        if (progDlg != null && progDlg.isShowing()) 
                                            progDlg.dismiss();
                                        Log.e(TAG, "Register thread error "+ e);
                                    }
                                }
				        }
				});		
			}
	
		} // if (numProduct>=2)

	}
	
    /**
     * Can be called from any thread because it posts the dialog to the UI thread. The context must
     * be an Activity because of the cast, and a null context shows nothing. An iconId of 0 means
     * no icon, and the two flags add OK and Cancel buttons that only close the dialog.
     */
    public static void MessageBox(final Context context, final String szTitle, final String szMessage, 
            final int iconId, final boolean bOK, final boolean bCancel)
    {
        if (context!=null)
        {
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(szTitle);
                    alert.setMessage(szMessage);
                    if (iconId!=0)
                        alert.setIcon(iconId);
                    if (bOK)
                        alert.setPositiveButton(context.getString(R.string.STR_IDX_OK),
                            new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int arg1){}});
                    if (bCancel)
                        alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL),
                            new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int arg1){}});
                    if (context!=null)
                        alert.show();
                }
            });                            
        }
    }

	/**
	 * With billing ready, the user confirms the one-key-per-device terms, then a wait dialog
	 * appears and the purchase starts. Otherwise it shows an error if Google Play is present, or
	 * opens the web store page in a browser if it is not.
	 */
	protected void inAppBillingProc()
	{
        if (enableIABLog)
            Log.v(Define.szLog, TAG+":: inAppBillingProc");
	    if (mIabOK) {
	        new AlertDialog.Builder(RegisterActivity.this)
    		.setTitle(getString(R.string.STR_IDX_IMPORTANT))
    		.setMessage(getString(R.string.STR_IDX_BUY_THROUGH_PROC)+" "+getString(R.string.STR_IDX_ONE_KEY_ON_ONE_DEV)+" "+
    		getString(R.string.STR_IDX_DEREGISTER_FIRST)+" "+getString(R.string.STR_IDX_DEREGISTER_FACTORY_RESET)+" "
    		+getString(R.string.STR_IDX_READY_TO_CONT))
    		.setPositiveButton(getString(R.string.STR_IDX_YES),
    		new DialogInterface.OnClickListener() {public void onClick(DialogInterface paramDialogInterface,int paramInt){
    			pd = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.STR_IDX_PLEASE_WAIT));
    			startPurchase();
    		}
    		})
    		.setNeutralButton(getString(R.string.STR_IDX_NO), 
    		new DialogInterface.OnClickListener() {public void onClick(DialogInterface paramDialogInterface,int paramInt){}
    		})
    		.show();	    	
	    }
	    else {
            if (isGooglePlayStoreInstalled()) complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_INIT_BILL));
            else {
                Log.w(Define.szLog, TAG+":: No google play installed. Can not buy the key. Use another way?");
                Intent marketIntent = new Intent(
                   Intent.ACTION_VIEW, 
                   Uri.parse("http://www.store.example/store_Android_Sender.html"));
                startActivity(marketIntent);     
            }
	    }
	}

	/**
	 * The result arrives through onActivityResult with RC_REQUEST, where the helper routes it to
	 * mPurchaseFinishedListener.
	 */
	private void startPurchase()
	{
        if (enableIABLog)
            Log.d(Define.szLog, TAG+":: Launching purchase flow for key.");
        String payload = awindPayload;
        mHelper.launchPurchaseFlow(this, SKU_PRODUCT, RC_REQUEST, 
                mPurchaseFinishedListener, payload);

        if (enableIABLog)
            Log.i(Define.szLog, "....finish launch PurchaseF Flow");
	}

	/**
	 * Does nothing when no Google Play package is found, which leaves mHelper null and mIabOK
	 * false. Setup is asynchronous. On success it marks billing ready, queries the inventory for
	 * leftover purchases and refreshes the panels.
	 */
	private void initIAB(String appPublicKeySec1, String appPublicKeySec2, String sku)
	{
        if (isGooglePlayStoreInstalled()) {
            SKU_PRODUCT = sku;
            // Create the helper, passing it our context and the public key to verify signatures with
            if (enableIABLog) Log.d(Define.szLog, TAG + ":: Creating IAB helper.");
            // The signature-verification key is the two intent parts joined in order.
            mHelper = new IabHelper(this, appPublicKeySec1+appPublicKeySec2);
    
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(enableIABLog);
    
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            if (enableIABLog) Log.d(Define.szLog, TAG + ":: Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (enableIABLog) Log.d(Define.szLog, TAG + ":: Setup finished.");
    
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_SETUP_BILL)+" "+result);
                        mIabOK = false;
                        return;
                    }
    
                    mIabOK = true;
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    if (enableIABLog) Log.d(Define.szLog, TAG + ":: Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                    updateUI();
                }
            });
        }
	}
	
    /**
     * The billing helper gets the first chance at every result. Only results it does not handle
     * are parsed as barcode scans and passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(Define.szLog, TAG+":: onActivityResult("+requestCode+","+resultCode+","+data);
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                // A null result means the request was not a scan. A scan with null contents, such
                // as a cancelled scan, shows a "failed" toast.
                if (result != null) {
                        String contents = result.getContents();
                        if (contents != null) {
                                if (requestCode==49374) etKeyCode1.setText(result.getContents());
                                else if (requestCode==49375) etKeyCode2.setText(result.getContents());
                        } else {
                                Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
                        }
                }
                super.onActivityResult(requestCode, resultCode, data);
        }

        else {
                Log.d(Define.szLog, TAG+":: onActivityResult handled by IABUtil.");
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(awindPayload);
    }

    
    /**
     * Calls askServerForKeyDelivery up to three times and stops at the first non-null key.
     * Consumption is started on the UI thread only after a key arrives. If every attempt fails,
     * the purchase stays owned, and the next inventory query in initIAB finds it again.
     */
    protected String consumeKey(final Purchase keyPurchase)
    {
        String key=null;
        for (int i=0; i<3; i++) 
        {
            key = askServerForKeyDelivery(keyPurchase);
            if (key!=null)
                break;
        }

        if (key!=null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mHelper.consumeAsync(keyPurchase, mConsumeFinishedListener);                    
                }
            });
        }
        else {
            complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_BOUGHT_NOT_GET_KEY));
        }
        return key;

    }
    
	/**
	 * Needs the first Google account whose name matches the email pattern. Without one it returns
	 * null right away. The key is requested through BillingClient with the purchase, a customer
	 * name, the email address and fixed values 0 and 9.99. Every exception is logged and turned
	 * into a null return, which lets consumeKey try again.
	 */
	String askServerForKeyDelivery(Purchase keyPurchase) 
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String possibleEmail = "";
        for (Account account : accounts) {
          if (emailPattern.matcher(account.name).matches()) {
              possibleEmail = account.name;
              break;
          }
        }
        String strRet = null;
        
        if (possibleEmail.indexOf("@")==-1) {
            Log.e(Define.szLog, TAG+":: Can not find google email hence can not deliver key.");
        }
        else {
            BillingClient bc;
            // customer name format depends on whether this package is installed
            if (appInstalledOrNot("cc.cz.madkite.freedom")) {
                bc = new BillingClient(keyPurchase, "Customer <"+possibleEmail+">", possibleEmail, 0, (float)9.99);
            } else {
                bc = new BillingClient(keyPurchase, "Customer ("+possibleEmail+")", possibleEmail, 0, (float)9.99);            
            }
            
            try {
                strRet = bc.deliverKey();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e(Define.szLog, TAG+":: "+e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(Define.szLog, TAG+":: "+e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(Define.szLog, TAG+":: "+e);
            } catch (BillingClient.BillingException e) {
                e.printStackTrace();
                Log.e(Define.szLog, TAG+":: "+e);
            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(Define.szLog, TAG+":: "+e);
            }                    
        }

        return strRet;
    }        

    // We're being destroyed. It's important to dispose of the helper here!
    private void releaseIAB() {
        // Runs from onDestroy. Errors from dispose are only logged, and the fields are reset so
        // that later billing callbacks see mIabOK as false.
        if (enableIABLog) Log.d(Define.szLog, TAG+":: Destroying helper.");
        try {
                if (mHelper != null) mHelper.dispose();
        } catch (Exception e) {
                e.printStackTrace();
                Log.w(Define.szLog, TAG+":: "+e);
        }
        mHelper = null;
        mIabOK = false;
    }
    
    
    //Verify if Google Vending AKA Google Play is installed on the Device
    private boolean isGooglePlayStoreInstalled()
    {
        // Returns true as soon as any installed package, including uninstalled ones that kept
        // their data, has one of the three store package names.
        boolean IsPlayStoreInstalled = false;
        
        //Package name of the Google play store
        String GooglePlayStorePackageNameOld = "com.google.market";
        String GooglePlayStorePackageNameNew = "com.google.vending";
        String GooglePlayStorePackageNameOld3 = "com.android.vending";
        
        //Get a list of all the apps installed
        List<PackageInfo> packs = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        
        //loop through all the installed packages
        for(PackageInfo pi : packs) 
        {
                //if the package matches either of the google play store 
                //packages, set our flag to true and exit the loop
                if(pi.packageName.equals(GooglePlayStorePackageNameOld) || 
                        pi.packageName.equals(GooglePlayStorePackageNameNew) ||
                        pi.packageName.equals(GooglePlayStorePackageNameOld3) )
                {
                    IsPlayStoreInstalled = true; 
                    break; 
                }
        }

        //log whether or not the Google Play Store is Installed
    	Log.i(Define.szLog, TAG+":: Google Play is installed: "+IsPlayStoreInstalled);

    	//Return our result
    	return IsPlayStoreInstalled;
    }

    /**
     * Logs the message and posts the alert to the UI thread, so the purchase thread and the
     * billing callbacks can call it directly.
     */
    void complain(final String title, final String message) {
        Log.e(Define.szLog, TAG+":: IAB Error: " + message);
        runOnUiThread(new Runnable() {
            public void run() {
                alert(title, message);
            }
        });
    }

    /**
     * Must run on the UI thread, so code off that thread reaches it only through complain.
     */
    void alert(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.STR_IDX_OK), null);
        Log.d(Define.szLog, TAG+":: Showing alert dialog: " + message);
        bld.create().show();
    }
	
	// return:
	// true : installed; 
	// false : not installed
    private boolean appInstalledOrNot(String uri) {
        // Returns true when getPackageInfo succeeds. NameNotFoundException is the only failure it
        // maps to false.
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Searches the Google accounts first, then all accounts, and takes the first name that matches
     * the email pattern. An empty result has no "@" and makes the method return null, which
     * callers treat as having no email.
     */
    private String getMailAccount()
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String possibleEmail = "";
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
              }
        }

        if (possibleEmail.indexOf("@")==-1) // can not find email from account with type "com.google" 
        {
            Account[] accounts3 = AccountManager.get(this).getAccounts();
            for (Account account3 : accounts3) {
                if (emailPattern.matcher(account3.name).matches()) {
                    possibleEmail = account3.name;
                    break;
                }
            }
            if (possibleEmail.indexOf("@")==-1)
                return null;
        }
        return possibleEmail;
    }
}
