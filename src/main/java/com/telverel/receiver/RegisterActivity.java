/*
 * Screen where the user enters, scans, buys, registers and deregisters license keys for one or two
 * products, whose titles, product types, stored license values and billing keys arrive as intent
 * extras. onCreate reads those extras, checks that a device id exists, optionally starts in-app
 * billing, and calls updateUI, which rebinds every button of each row depending on whether
 * LicenseTypeTool reports that row licensed. Register and Deregister go through RegisterThread,
 * which talks to the key server through KeyClient, saves the outcome via LicenseTypeTool and calls
 * updateUI again. Buying runs from inAppBillingProc into the billing helper's purchase flow; the
 * result returns through onActivityResult to mPurchaseFinishedListener, which gets a key with
 * consumeKey and only then consumes the purchase. QR scans also return through onActivityResult
 * and are routed to a row by request code.
 */
package com.telverel.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.util.Log;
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
import com.telverel.receiver.register.BillingClient;
import com.telverel.receiverutil.Define;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class RegisterActivity extends Activity
{
    /**
     * Marker stored in Define.m_LicensedType after a successful deregistration; it is also added
     * to the row's old licensed value before that value is saved, so the saved value differs from
     * the licensed one.
     */
    public static final int NOT_LICENSED = 5885;
    public static final String TAG = "RegisterActivity";
    /**
     * Fallback used by onCreate when the producttype1 or producttype2 extra is missing.
     */
    public static final String DEFAULT_PRODUCT_TYPE = "MR";

    /**
     * Set only by the billing setup listener (true on success) and cleared by releaseIAB;
     * inAppBillingProc reads it to choose between the purchase dialog and the error or web-store
     * path.
     */
    boolean mIabOK = false;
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
    /**
     * Per-row values handed to LicenseTypeTool.verifyLicenseType and to RegisterThread as
     * oldLicensed; onCreate replaces them from the licensed and licensed2 extras and keeps these
     * numbers only as defaults.
     */
    private int m_Licensed = 1111;
    private int m_Licensed2 = 2222;
    /**
     * Product types passed to every KeyClient for row 1 and row 2; they stay empty only when the
     * activity starts without extras, otherwise onCreate falls back to DEFAULT_PRODUCT_TYPE.
     */
    private String m_ProductType = "";
    private String m_ProductType2 = "";

    // Enables in-app billing logging
    boolean enableIABLog = false;

    /**
     * Shared by both rows' Register and Deregister buttons: each click replaces it with a new
     * dialog, and that same object is passed to RegisterThread, which dismisses it.
     */
    public ProgressDialog progDlg = null;
    /**
     * Row count from the productamount extra; a value of 2 or more turns on the second row in
     * onCreate and updateUI, while 1 or less shows row 1 only.
     */
    public int numProduct = 1;

    /**
     * Progress dialog for purchases, created only by the Yes button in inAppBillingProc; every
     * exit of mPurchaseFinishedListener dismisses it, so that listener expects the Yes path to
     * have run first.
     */
    private ProgressDialog pd = null;

    //****************** For in-app-purchase ************************************* 

    // SKU for product key
    static String SKU_PRODUCT = "mirrorop_sender_key";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper = null;

    // We prepare some payload to identify ourselves. We will verify this when we receive the purchase info.
    String awindPayload = "awindpayload";

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after billing setup succeeds. Because consumeKey consumes a purchase only once a
        // key has been delivered, an owned key purchase found here is one whose earlier delivery
        // failed, and delivery is retried now.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                if (enableIABLog) Log.w(Define.szLog, "RegisterActivity:: Failed to query inventory.");
                return;
            }else {
                if (enableIABLog)
                    Log.d(Define.szLog, "RegisterActivity:: Query inventory was successful.");
            }

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the product key?
            Purchase keyPurchase = inventory.getPurchase(SKU_PRODUCT);
            // A purchase whose payload differs from awindPayload is ignored here and stays owned.
            if (keyPurchase != null && verifyDeveloperPayload(keyPurchase)) {
                if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: We have key. Consuming it.");
                // consumeKey makes up to three server requests and blocks until they finish, on
                // whichever thread delivers this callback; on success it also schedules the
                // consumption.
                String keyString = consumeKey(keyPurchase);
                // The delivered key is not copied into the key field here; the dialog only tells
                // the user the key was bought but not yet registered.
                if (keyString != null) 
                    complain(getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_BOUGHT_NOT_REGISTER));
                return;
            }

            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached when onActivityResult hands the purchase result to mHelper.handleActivityResult;
        // the pd dialog shown before the flow started is still up at this point.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Purchase finished: " + result + ", purchase: " + purchase);

            // A separate thread is started because consumeKey blocks on network requests; the
            // alert dialogs and the key field update inside it are posted with runOnUiThread or
            // complain.
            new Thread() {
                @Override
                public void run() {
                    if (result.isFailure()) {
                        complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_PURCHASE) + " " + result);
                        pd.dismiss();
                        return;
                    }
                    if (!verifyDeveloperPayload(purchase)) {
                        complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_PURCHASE) + ". " + getString(R.string.STR_IDX_FAIL_AUTHEN));
                        pd.dismiss();
                        return;
                    }

                    if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Purchase successful.");

                    // Only SKU_PRODUCT, the sku set by initIAB, is handled; any other sku is just
                    // logged before pd is dismissed.
                    if (purchase.getSku().equals(SKU_PRODUCT)) {
                        // bought the product key
                        if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Purchase is " + SKU_PRODUCT + ". Starting consumption.");
                        final String key = consumeKey(purchase);

                        // On null, consumeKey has already shown its error and left the purchase
                        // unconsumed, so the next inventory query after setup picks it up again.
                        if (key != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String alertTitle = getString(R.string.STR_IDX_CONGRATULATIONS);
                                    String alertMessage = getString(R.string.STR_IDX_PURCHASE_SUCCESS) + " "
                                        + getString(R.string.STR_IDX_PRESS_REG_BTN) + " "
                                        + getString(R.string.STR_IDX_SERVER_BUSY_TRY_AGAIN) + " "
                                        + getString(R.string.STR_IDX_SENT_EMAIL_TO_YOU) + " "
                                        + getString(R.string.STR_IDX_THANKS_PURCHASE);

                                    new AlertDialog.Builder(RegisterActivity.this)
                                        .setTitle(alertTitle)
                                        .setMessage(alertMessage)
                                        .setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {} 
                                        })
                                        .show();

                                    // Putting the key into row 1's field lets the user press
                                    // Register; updateUI keeps this text while the row is
                                    // unlicensed, because that branch never resets the field.
                                    etKeyCode1.setText(key);
                                    updateUI();
                                }
                            });
                        }
                    }else {
                        Log.e(Define.szLog, "RegisterActivity:: Impossible product id.");
                    }

                    // Now it's safe to stop the progress animation.
                    pd.dismiss();
                }
            }.start();
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only failures are reported to the user; success needs no action because the key was
        // already delivered before consumption was started.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Consumption successful. Provisioning.");
            }
            else {
                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_CONSUME) + ": " + result);
            }

            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: End consumption flow.");
        }
    };
    //****************** For in-app-purchase ************************************* 


    @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.register);

            tvTitle1 = (TextView) findViewById(R.id.textViewTitle1);
            tvState1 = (TextView) findViewById(R.id.textViewState1);
			tvPrompt1 = (TextView) findViewById(R.id.textViewPrompt1);
            etKeyCode1 = (EditText) findViewById(R.id.editTextKeyCode1);
            btnBuy1 = (Button) findViewById(R.id.buttonBuy1);
            btnScanner1 = (Button) findViewById(R.id.buttonScanner1);
            btnOK1 = (Button) findViewById(R.id.buttonOK1);
            tvTitle2 = (TextView) findViewById(R.id.textViewTitle2);
            tvState2 = (TextView) findViewById(R.id.textViewState2);
			tvPrompt2 = (TextView) findViewById(R.id.textViewPrompt2);
            etKeyCode2 = (EditText) findViewById(R.id.editTextKeyCode2);
            btnBuy2 = (Button) findViewById(R.id.buttonBuy2);
            btnScanner2 = (Button) findViewById(R.id.buttonScanner2);
            btnOK2 = (Button) findViewById(R.id.buttonOK2);

            // Billing material from the extras; billing is set up only when all three are present
            // and a device id exists.
            String keySec1 = null;
            String keySec2 = null;
            String sku = null;
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            // Without extras the field defaults stay: one product, empty product types, and the
            // licensed values from the field initialisers.
            if (bundle != null) {
                numProduct = bundle.getInt("productamount", 1);

                keySec1 = bundle.getString("keysec1");
                keySec2 = bundle.getString("keysec2");
                sku = bundle.getString("sku");
                m_ProductType = bundle.getString("producttype1");
                if (m_ProductType == null) {
                    m_ProductType = DEFAULT_PRODUCT_TYPE;
                }

                // Row 1's licensed value falls back to 1111 when the extra is absent.
                m_Licensed = bundle.getInt("licensed", 1111);
                String szTitle1 = bundle.getString("title1");

                if (szTitle1 != null) {
                    tvTitle1.setText(szTitle1); 
                }else {
                    tvTitle1.setText("ProductName1"); 
                }

                String szKeyCode1 = bundle.getString("keycode1");
                if (szKeyCode1 != null) {
                    etKeyCode1.setText(szKeyCode1); 
                }else {
                    etKeyCode1.setText(""); 
                }

                // The second row is filled only for two or more products; its values mirror the
                // first row's, with licensed2 defaulting to 2222 and producttype2 falling back to
                // DEFAULT_PRODUCT_TYPE.
                if (numProduct >= 2) {
                    m_ProductType2 = bundle.getString("producttype2");
                    if (m_ProductType2 == null) {
                        m_ProductType2 = DEFAULT_PRODUCT_TYPE;
                    }

                    m_Licensed2 = bundle.getInt("licensed2", 2222);
                    String szTitle2 = bundle.getString("title2");

                    if (szTitle2 != null) {
                        tvTitle2.setText(szTitle2); 
                    }else {
                        tvTitle2.setText("ProductName2"); 
                    }

                    String szKeyCode2 = bundle.getString("keycode2");
                    if (szKeyCode2 != null) {
                        etKeyCode2.setText(szKeyCode2); 
                    }else {
                        etKeyCode2.setText(""); 
                    }

                }else {
                    // With one product every view of the second row is removed from the layout,
                    // and updateUI never binds its buttons.
                    tvTitle2.setVisibility(View.GONE);
				    tvState2.setVisibility(View.GONE);
				    tvPrompt2.setVisibility(View.GONE);
                    etKeyCode2.setVisibility(View.GONE);
                    btnBuy2.setVisibility(View.GONE);
                    btnScanner2.setVisibility(View.GONE);
                    btnOK2.setVisibility(View.GONE);
                }

                // A caller can ask for a message on entry: the dialog appears only when alerttitle
                // is present, and a missing alertmessage becomes an empty body.
                String alertTitle = bundle.getString("alerttitle");
                if (alertTitle != null) {
                    String alertMessage = bundle.getString("alertmessage");
                    if (alertMessage == null) {
                        alertMessage = "";
                    }
                    new AlertDialog.Builder(this)
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {} 
                        })
                        .show();
                }
            }

            // Without a device id the user is warned and pressing OK closes the screen; billing is
            // then never set up, so Buy falls to the not-ready path in inAppBillingProc.
            String device_id = LicenseTypeTool.getDeviceId(this);
            if (device_id == null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.STR_IDX_WARNING));
                alert.setMessage(getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND_WARN));

                alert.setPositiveButton(getString(R.string.STR_IDX_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                alert.show();
            }else {
                if (keySec1 != null && keySec2 != null && sku != null) {
                    initIAB(keySec1, keySec2, sku);
                }
            }

            // Runs in every case so both rows get their state text and button handlers before the
            // screen is used.
            updateUI();
        }

    @Override
        protected void onDestroy()
        {
            Log.v(Define.szLog, "RegisterActivity:: onDestroy()");

            super.onDestroy();

            // Releases the billing helper after the platform teardown; see releaseIAB.
            releaseIAB();
        }

    /**
     * Registers or deregisters one row's key with the key server and records the result; szAct
     * selects the action and szDevName receives the key text or stored serial from the callers. It
     * runs on the calling thread, which is the UI thread for every caller here, and always ends by
     * dismissing progressDlg and calling updateUI.
     */
    protected void RegisterThread(ThreadGroup group, final String szDevName, String szAct, final String productType, final String keySN, final String licType, final int oldLicensed, final ProgressDialog progressDlg)
    {
        KeyClient kc = null;

        try {
            String szEmail = "";

            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccounts();

            // The loop leaves szEmail holding the last account's name, or an empty string when
            // there are no accounts.
            for(Account account : accounts) {
                szEmail = account.name;
            }

            final String device_id = LicenseTypeTool.getDeviceId(this);
            // The return still passes through finally, so the progress dialog is closed and the UI
            // refreshed.
            if (device_id == null) {
                MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                return; 
            }

            // The server address, port, OS type and cipher key all come from KeyClient defaults;
            // the row's product type and the key text given as szDevName identify the license.
            kc = new KeyClient(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort()
                    , szDevName, szEmail, device_id
                    , KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key()
                    , productType, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);

            int iRet = 0;

            // A startConn result of 1 shows the client's message and dismisses the progress
            // dialog, but the action block below still runs.
            if (kc.startConn() == 1) {
                if (progressDlg != null && progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }

                new AlertDialog.Builder(this)
                    .setMessage(kc.getMessage())
                    .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                    .show();
            }

            {
                // Callers pass the literals "Register" and "Deregister"; string literals are
                // interned, so this reference comparison matches them. Any other action does
                // nothing beyond the finally block.
                if (szAct == "Register") {
                    iRet = kc.Register(false);
                    // A result of 1 shows the server's message and records nothing; any other
                    // result is taken as success.
                    if (iRet == 1) {
                        if (progressDlg != null && progressDlg.isShowing()) {
                            progressDlg.dismiss();
                        }

                        new AlertDialog.Builder(this)
                            .setMessage(kc.getMessage())
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();

                    }else {
                        if (progressDlg != null && progressDlg.isShowing()) {
                            progressDlg.dismiss();
                        }
                        // keySN and licType are the row labels ("SN"/"LicenseType" or
                        // "SN2"/"LicenseType2") passed through to saveResult together with the key
                        // and oldLicensed, which is also made the global Define.m_LicensedType.
                        LicenseTypeTool.saveResult(this, keySN, szDevName, licType, oldLicensed);
                        Define.m_LicensedType = oldLicensed;

                        new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.STR_IDX_REGISTERED))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                    }
                }else if (szAct == "Deregister") {
                    iRet = kc.unRegister();
                    if (iRet == 1) {
                        if (progressDlg != null && progressDlg.isShowing()) {
                            progressDlg.dismiss();
                        }

                        new AlertDialog.Builder(this)
                            .setMessage(kc.getMessage())
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();

                    }else {
                        if (progressDlg != null && progressDlg.isShowing()) {
                            progressDlg.dismiss();
                        }
                        // The saved value is offset by NOT_LICENSED: for row 1's default 1111 it
                        // becomes 5885 + 1111 = 6996, for row 2's default 2222 it becomes 8107,
                        // while Define.m_LicensedType gets plain NOT_LICENSED.
                        LicenseTypeTool.saveResult(this, keySN, szDevName, licType, NOT_LICENSED+oldLicensed); 
                        Define.m_LicensedType = NOT_LICENSED; 

                        new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.STR_IDX_DEREGISTER_SUCCESS))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                    }
                }
            }
        }catch (Exception e) {
            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
            }

            // The error text names the attempted action; anything other than Register is reported
            // as deregistration.
            String szProc = "";
            if (szAct == "Register") {
                szProc = getString(R.string.STR_IDX_REGISTER);
            }else {
                szProc = getString(R.string.STR_IDX_DEREGISTER);
            }

            new AlertDialog.Builder(this)
                .setMessage(szProc + " " + getString(R.string.STR_IDX_ERROR) + " " + e)
                .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                .show();

            Log.e(TAG, "Key " + szAct + " Error " + e);

        } finally {
            // Runs on every path, including the early return: the connection is closed, the dialog
            // dismissed if still showing, and updateUI rebinds the rows to the newly saved state.
            if (kc != null) {
                kc.close();
            }

            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
            }

            updateUI();
        }
    }

    
    /**
     * Rebuilds both rows from the stored license state and installs fresh click handlers each
     * time, replacing the previous ones; it is called after onCreate, billing setup, a delivered
     * key and every RegisterThread run.
     */
    public void updateUI()
    {
        // verifyLicenseType picks the branch from m_Licensed; licensed rows show the stored serial
        // read-only and offer a notice and Deregister, unlicensed rows offer Buy, QR scan and
        // Register.
        if (LicenseTypeTool.verifyLicenseType(this, m_Licensed)) {
            // licensed
            tvState1.setText(" (" + getString(R.string.STR_IDX_LICENSED_VERSION) + ")"); 
            tvState1.setTextColor(0xff00ff00);
			tvPrompt1.setText(getString(R.string.STR_IDX_KEY));
            // The field is overwritten with the serial from LicenseTypeTool.getSN, so any typed
            // text is replaced once the row is licensed.
            etKeyCode1.setText(LicenseTypeTool.getSN(this));
            etKeyCode1.setTextSize(15);
            etKeyCode1.setEnabled(false);

            btnBuy1.setVisibility(View.GONE);

            // In this state the scanner button is reused as an information button that shows the
            // deregistration notice.
            btnScanner1.setText(getString(R.string.STR_IDX_IMPORTANT));
            btnOK1.setText(getString(R.string.STR_IDX_DEREGISTER));

            btnScanner1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE), 0, true, false);
                    }
                }
            );

            btnOK1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        try {
                            // The progress dialog is shown first so RegisterThread can dismiss it
                            // when it finishes.
                            progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));
                            // A click handler already runs on the UI thread, so runOnUiThread
                            // executes RegisterThread immediately rather than queuing it.
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    // Deregistration sends the stored serial, not the field text,
                                    // together with row 1's product type, labels and licensed
                                    // value.
                                    RegisterThread(null, LicenseTypeTool.getSN(RegisterActivity.this), "Deregister", m_ProductType, "SN", "LicenseType", m_Licensed, progDlg);
                                }
                            });
                        }catch (Exception e) {
                            if (progDlg != null && progDlg.isShowing()) {
                                progDlg.dismiss();
                            }
                            Log.e(TAG, "Deregister thread error " + e);
                        }
                    }
                }
            );

        }else {
            // not licensed
            tvState1.setText(" (" + getString(R.string.STR_IDX_NONLICENSED_VERSION) + ")");
            tvState1.setTextColor(0xffff0000);
			tvPrompt1.setText(getString(R.string.STR_IDX_ENTER_REG_KEY) + ":");
            etKeyCode1.setTextSize(15);
            etKeyCode1.setEnabled(true);

            btnBuy1.setVisibility(View.VISIBLE);
            btnBuy1.setText(getString(R.string.STR_IDX_BUY_NOW)); 
            btnScanner1.setText(getString(R.string.STR_IDX_QR_SCAN));
            btnOK1.setText(getString(R.string.STR_IDX_REGISTER));

            btnBuy1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        inAppBillingProc();
                    }
                }
            );

            btnScanner1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Request code 49374 marks a scan for row 1; onActivityResult copies the
                        // scanned text into etKeyCode1 when it sees this code.
                        new IntentIntegrator(RegisterActivity.this).initiateScan(49374); 
                    }
                }
            );

            btnOK1.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Registration needs a device id; without one an error box is shown and no
                        // request is made.
                        final String device_id = LicenseTypeTool.getDeviceId(RegisterActivity.this);
                        if (device_id == null) {
                            MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                            return; 
                        }

                        try {
                            // This client gets only the entered key, OS type, cipher key and
                            // product type, no server address, and serves just to check the key
                            // with verifyKey before any progress dialog is shown or RegisterThread
                            // runs.
                            KeyClient tempKc = new KeyClient(etKeyCode1.getText().toString(),
                                    KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(),
                                    m_ProductType, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);

                            if (tempKc.verifyKey()) {
                                progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));

                                runOnUiThread(new Runnable(){
                                    public void run()
                                    {
                                        // Registration sends the current field text as the key;
                                        // the repeated toString has no effect.
                                        RegisterThread(null, etKeyCode1.getText().toString().toString(), "Register", m_ProductType, "SN", "LicenseType", m_Licensed, progDlg);
                                    }
                                });
                            }else {
                                // A rejected key is reported with the message the client set, and
                                // nothing is saved.
                                Toast.makeText(getApplicationContext(), tempKc.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e) {
                            if (progDlg != null && progDlg.isShowing()) {
                                progDlg.dismiss();
                            }
                            Log.e(TAG, "Register thread error " + e);
                        }
                    }
                }
            );
        }

        // Row 2 is refreshed only when two or more products were requested; otherwise its views
        // stay hidden and unbound.
        if (numProduct >= 2) {
            if (LicenseTypeTool.verifyLicenseType(this, m_Licensed2)) {
                // licensed 2
                tvState2.setText(" (" + getString(R.string.STR_IDX_LICENSED_VERSION) + ")"); 
                tvState2.setTextColor(0xff00ff00);
				tvPrompt2.setText(getString(R.string.STR_IDX_KEY));
                // Row 2 reads its serial through getSN2 and, in the handlers below, uses the
                // SN2/LicenseType2 labels, m_ProductType2 and m_Licensed2.
                etKeyCode2.setText(LicenseTypeTool.getSN2(this));
                etKeyCode2.setTextSize(15);
                etKeyCode2.setEnabled(false);

                btnBuy2.setVisibility(View.GONE);

                btnScanner2.setText(getString(R.string.STR_IDX_IMPORTANT));
                btnOK2.setText(getString(R.string.STR_IDX_DEREGISTER));

                btnScanner2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE), 0, true, false);
                        }
                    }
                );

                btnOK2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            try {
                                progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER), getString(R.string.STR_IDX_DEREGISTERING));
                                runOnUiThread(new Runnable(){
                                    public void run()
                                    {
                                        RegisterThread(null, LicenseTypeTool.getSN2(RegisterActivity.this), "Deregister", m_ProductType2, "SN2", "LicenseType2", m_Licensed2, progDlg);
                                    }
                                });
                            }catch (Exception e) {
                                if (progDlg != null && progDlg.isShowing()) {
                                    progDlg.dismiss();
                                }
                                Log.e(TAG, "Deregister thread error " + e);
                            }
                        }
                    }
                );

            }else {
                // not licensed 2
                tvState2.setText(" (" + getString(R.string.STR_IDX_NONLICENSED_VERSION) + ")");
                tvState2.setTextColor(0xffff0000);
				tvPrompt2.setText(getString(R.string.STR_IDX_ENTER_REG_KEY) + ":");
                etKeyCode2.setTextSize(15);
                etKeyCode2.setEnabled(true);

                btnBuy2.setVisibility(View.VISIBLE);
                btnBuy2.setText(getString(R.string.STR_IDX_BUY_NOW)); 
                btnScanner2.setText(getString(R.string.STR_IDX_QR_SCAN));
                btnOK2.setText(getString(R.string.STR_IDX_REGISTER));

                btnBuy2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // No purchase flow for the second product.
                        }
                    }
                );

                btnScanner2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // Request code 49375 routes the scanned text to etKeyCode2 in
                            // onActivityResult.
                            new IntentIntegrator(RegisterActivity.this).initiateScan(49375); 
                        }
                    }
                );

                btnOK2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            final String device_id = LicenseTypeTool.getDeviceId(RegisterActivity.this);
                            if (device_id == null) {
                                MessageBox(RegisterActivity.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 0, true, false);
                                return; 
                            }

                            try {
                                KeyClient tempKc = new KeyClient(etKeyCode2.getText().toString(),
                                        KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(),
                                        m_ProductType2, RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH);

                                if (tempKc.verifyKey()) {
                                    progDlg = ProgressDialog.show(RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING));
                                    runOnUiThread(new Runnable(){
                                        public void run()
                                        {
                                            RegisterThread(null, etKeyCode2.getText().toString().toString(), "Register", m_ProductType2, "SN2", "LicenseType2", m_Licensed2, progDlg);
                                        }
                                    });
                                }else { 
                                    Toast.makeText(getApplicationContext(), tempKc.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception e) {
                                if (progDlg != null && progDlg.isShowing()) {
                                    progDlg.dismiss();
                                }
                                Log.e(TAG, "Register thread error " + e);
                            }
                        }
                    }
                );
            }
        }
    }

    /**
     * Shows a dialog from any thread by posting it to the UI thread; context must be an Activity
     * because it is cast to one. A null context shows nothing.
     */
    public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId, final boolean bOK, final boolean bCancel)
    {
        if (context != null) {
            ((Activity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder alert= new AlertDialog.Builder(context);

                        alert.setTitle(szTitle);
                        alert.setMessage(szMessage);

                        // An iconId of 0 means no icon.
                        if (iconId != 0)
                            alert.setIcon(iconId);

                        // Both buttons only close the dialog; bOK and bCancel just decide whether
                        // each appears.
                        if(bOK)
                            alert.setPositiveButton(context.getString(R.string.STR_IDX_OK),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog,int which){
                                    }
                                });

                        if(bCancel)
                            alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog,int which){
                                    }
                                });

                        if (context != null)
                            alert.show();
                    }
                });
        }
    }

    /**
     * Handler of row 1's Buy button. When billing setup succeeded the user must confirm before the
     * purchase flow starts; otherwise the user gets a setup error if a store app exists, or is
     * sent to a web store page if none does.
     */
    protected void inAppBillingProc()
    {
        if(enableIABLog) Log.v(Define.szLog, "RegisterActivity:: inAppBillingProc");

        if (mIabOK) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.STR_IDX_IMPORTANT))
			.setMessage(getString(R.string.STR_IDX_BUY_THROUGH_PROC) + " " + getString(R.string.STR_IDX_ONE_KEY_ON_ONE_DEV) + " " + getString(R.string.STR_IDX_DEREGISTER_FIRST) + " " + getString(R.string.STR_IDX_DEREGISTER_FACTORY_RESET) + " " + getString(R.string.STR_IDX_READY_TO_CONT))
			.setPositiveButton(getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// pd is shown before the flow starts and is dismissed by
					// mPurchaseFinishedListener.
					pd = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.STR_IDX_PLEASE_WAIT));
					startPurchase();
				}
			})
			.setNeutralButton(getString(R.string.STR_IDX_NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();

        }else {
            if(isGooglePlayStoreInstalled()){
                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_INIT_BILL));
            }else{
                Log.w(Define.szLog, "RegisterActivity:: No google play installed. Can not buy the key. Use another way?");
                // Opens the web store page in whatever app handles the URI.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/store_Android_Sender.html"));
                startActivity(marketIntent);
            }
        }
    }

    /**
     * Starts the purchase flow for SKU_PRODUCT with request code RC_REQUEST and awindPayload as
     * payload; the outcome returns through onActivityResult to mPurchaseFinishedListener, which
     * checks that same payload.
     */
    private void startPurchase()
    {
        if(enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Launching purchase flow for key.");

        String payload = awindPayload;

        mHelper.launchPurchaseFlow(this, SKU_PRODUCT, RC_REQUEST, 
            mPurchaseFinishedListener, payload);

        if(enableIABLog) Log.i(Define.szLog, "....finish launch PurchaseF Flow");
    }

    /**
     * Creates the billing helper and starts its asynchronous setup, only when a store app is
     * installed; otherwise mHelper stays null and mIabOK false.
     */
    private void initIAB(String appPublicKeySec1, String appPublicKeySec2, String sku)
    {
        if (isGooglePlayStoreInstalled()){
            // SKU_PRODUCT is static, so the sku from this activity's extras replaces the value for
            // every instance.
            SKU_PRODUCT = sku;

            // The helper's signature key is appPublicKeySec1 followed directly by
            // appPublicKeySec2, so the two extras have to be given in that order.
            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Creating IAB helper.");
            // Create the helper, passing it our context and the public key to verify signatures with

            mHelper = new IabHelper(this, appPublicKeySec1+appPublicKeySec2);

            // enable debug logging
            mHelper.enableDebugLogging(enableIABLog);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Starting setup.");
            
            // Setup completes later; until then mIabOK stays false and Buy takes the not-ready
            // path.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Setup finished.");

                    if (!result.isSuccess()) {
                        // There was a problem with the setup.
                        complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_SETUP_BILL) + " " + result);
                        mIabOK = false;
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    mIabOK = true;
                    if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Setup successful. Querying inventory.");

                    // The inventory query lets mGotInventoryListener finish any earlier purchase
                    // whose key was never delivered.
                    mHelper.queryInventoryAsync(mGotInventoryListener);

                    // updateUI runs again once billing is ready.
                    updateUI();
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(Define.szLog, "RegisterActivity:: onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The billing helper sees every result first; only results it does not handle, or all
        // results when there is no helper, are treated as QR scan results and passed on to the
        // superclass.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) { // if not handled by IABUtil.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String contents = result.getContents();

                if (contents != null) {
                    // The request code given to initiateScan picks the row: 49374 for row 1, 49375
                    // for row 2; other codes leave both fields alone.
                    if (requestCode == 49374) {
                        etKeyCode1.setText(result.getContents());
                    }else if (requestCode == 49375) {
                        etKeyCode2.setText(result.getContents());
                    }

                }else {
                    // A parsed result without contents, such as a cancelled scan, only shows a
                    // short failure toast.
                    Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(Define.szLog, "RegisterActivity:: onActivityResult handled by IABUtil.");
        }
    }


    //****************** For in-app-purchase ************************************* 
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // If getDeveloperPayload returns null, calling equals on it throws; otherwise only an
        // exact match with awindPayload passes.
        return payload.equals(awindPayload);
    }
   
    /**
     * Gets the key for a purchase from the server and, only after a key arrives, consumes the
     * purchase; returns the key or null. It blocks on network requests, which is why the purchase
     * listener calls it from its own thread.
     */
    protected String consumeKey(final Purchase keyPurchase)
    {
        // Ask the server for key delivery, up to three times.
        String keyString = null;
        // Stops at the first non-null key, so at most three server requests are made; each failed
        // request comes back as null from askServerForKeyDelivery.
        for (int i=0; i<3; i++){
            keyString = askServerForKeyDelivery(keyPurchase);
            if(keyString!=null){
                break;
            }
        }

        // Consuming only after delivery keeps a purchase owned when no key was received, so the
        // inventory query after a later setup can retry it.
        if (keyString != null) {
            runOnUiThread(new Runnable() {
                public void run(){
                    // consumeAsync is posted to the UI thread because consumeKey runs on a worker
                    // thread in the purchase path; its result goes to mConsumeFinishedListener.
                    mHelper.consumeAsync(keyPurchase, mConsumeFinishedListener);
                }
            });

        }else {
            complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_BOUGHT_NOT_GET_KEY));
        }  

        return keyString;
    }

    /**
     * Picks a customer email from the device accounts and asks BillingClient to deliver a key for
     * the purchase; any exception is logged and turned into null so consumeKey can try again.
     */
    String askServerForKeyDelivery(final Purchase keyPurchase)
    {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();

        String szFirstEmail = "";
        String szEmail = "";
        boolean firstEmail = true;

        // The first account's lower-cased name is kept as a fallback, and the loop stops at the
        // first account ending in @gmail.com.
        for(Account account : accounts) {
            if (firstEmail) {
                szFirstEmail = account.name.toLowerCase(); 
                firstEmail = false;
            }

            String acLowerName = account.name.toLowerCase();
            if (acLowerName.endsWith("@gmail.com")) {
                szEmail = acLowerName; 
                break;
            }
        }

        // With no Gmail account found, the first account's name is used.
        if (szEmail.length() == 0) {
            szEmail = szFirstEmail;
        }

        int index = szEmail.indexOf("@");  

        // The customer name is the part before '@': an account name with abc before '@' gives the
        // label Customer(abc).
        String name = szEmail.substring(0, index);
        BillingClient bc = new BillingClient(keyPurchase, "Customer("  + name + ")", szEmail, 0, 9.99f);
        String key = null;

        // Every failure of deliverKey, whatever its type, is logged and leaves key null.
        try {
            key = bc.deliverKey();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e(Define.szLog, "RegisterActivity:: " + e); 

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(Define.szLog, "RegisterActivity:: " + e); 

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(Define.szLog, "RegisterActivity:: " + e); 

        } catch (BillingClient.BillingException e) {
            e.printStackTrace();
            Log.e(Define.szLog, "RegisterActivity:: " + e);

        } catch (Exception e){
            e.printStackTrace();
            Log.e(Define.szLog, "RegisterActivity:: " + e);
        }

        return key;
    }

    /**
     * Disposes the helper, logging any error, then clears mHelper and mIabOK so later Buy presses
     * take the not-ready path and onActivityResult goes straight to scan handling.
     */
    private void releaseIAB(){
        if (enableIABLog) Log.d(Define.szLog, "RegisterActivity:: Destroying helper.");

        try{
            if (mHelper != null) mHelper.dispose();
        }catch(Exception e){
            e.printStackTrace();
            Log.w(Define.szLog, "RegisterActivity:: " + e); 
        }
        mHelper = null;
        mIabOK = false;
    }
    //****************** For in-app-purchase ************************************* 
    private boolean isGooglePlayStoreInstalled()
    {
        boolean googlePlayStoreInstalled = false;
        String GooglePlayStorePackageName1 = "com.google.market";
        String GooglePlayStorePackageName2 = "com.google.vending";
        String GooglePlayStorePackageName3 = "com.android.vending";

        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, and any of
        // the three store package names in that list counts as installed.
        final List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (final PackageInfo packageInfo : packages){
            final String packageName = packageInfo.packageName;
            if (packageName.equals(GooglePlayStorePackageName1)
                    || packageName.equals(GooglePlayStorePackageName2)
                    || packageName.equals(GooglePlayStorePackageName3))
            {
                googlePlayStoreInstalled = true;
                break;
            }
        }
        Log.i(Define.szLog, "RegisterActivity:: Google Play is installed: "+googlePlayStoreInstalled);

        return googlePlayStoreInstalled;
    }

    /**
     * Logs the message as an error and posts the dialog to the UI thread, so it can be called from
     * the purchase worker thread and from billing callbacks alike.
     */
    void complain(String title, final String message) {
        Log.e(Define.szLog, "RegisterActivity:: IAB Error: " + message);

        final String t = title;
        runOnUiThread(new Runnable() {
            public void run() {
                alert(t, message);
            }
        });
    }

    /**
     * Builds and shows the dialog directly, so it has to run on the UI thread; complain takes care
     * of that.
     */
    void alert(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.STR_IDX_OK), null);
        Log.d(Define.szLog, "RegisterActivity:: Showing alert dialog: " + message);
        bld.create().show();
    }

    
}
