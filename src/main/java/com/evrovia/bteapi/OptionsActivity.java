/*
 * Shows the library's options as checkboxes and a consumer ID field, lets the user change the
 * editable ones, and writes them back on OK. onCreate fetches the options from the library
 * accessor and closes the screen if that fails. It then wires the buttons and shows the WxS
 * configure button only when both the launching intent and the options allow it. Next it fills the
 * controls through getOptionsFromLibrary and hides controls for features that are not allowed.
 * onClickOK checks the consumer ID, copies every control into the options object, and saves to the
 * database when the options report a pending save; Cancel and the WxS button close without
 * writing.
 */
package com.evrovia.bteapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OptionsActivity extends ActionBarActivity {
    /**
     * Set in onCreate and written to only by onClickOK; the other methods use it without a null
     * check, which holds because onCreate returns before any wiring when it cannot be obtained.
     */
    private IBteOptions options;
    /**
     * Kept so onClickOK can fetch the options again and reach the internal library for saving.
     */
    private IBteLibrary library;

    /**
     * Until OK is pressed, the checked state of these controls is the only record of the user's
     * edits.
     */
    CheckBox cbEnableBteService;
    CheckBox cbEnableBeaconScanning;
    CheckBox cbBeaconPopupWebPage;
    CheckBox cbBeaconPopupDeal;
    CheckBox cbScanUpcPopupWebPage;
    CheckBox cbScanUpcPopupDeal;
    CheckBox cbShakeToScan;
    CheckBox cbHoverToPrint;
    CheckBox cbHoverToInject;
    CheckBox cbHoverToIdentify;
    EditText txtHoverConsumerID;
    Button btnConfigureWxS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        library = BteLibraryAccessor.getLibrary();
        IBteResultObject<IBteOptions> result = library.getOptions();
        if (result.isSuccess())
            options = result.getObjectValue();
        else {
            // Without options there is nothing to show or change, so the screen closes.
            finish();
            return;
        }

        cbEnableBteService = (CheckBox)findViewById(R.id.cb_enable_bte_service);
        cbEnableBeaconScanning = (CheckBox)findViewById(R.id.cb_enable_beacon_scanning);
        cbBeaconPopupWebPage = (CheckBox)findViewById(R.id.cb_beacon_popup_web_page);
        cbBeaconPopupDeal = (CheckBox)findViewById(R.id.cb_beacon_popup_deal);
        cbScanUpcPopupWebPage = (CheckBox)findViewById(R.id.cb_scan_upc_popup_web_page);
        cbScanUpcPopupDeal = (CheckBox)findViewById(R.id.cb_scan_upc_popup_deal);
        cbShakeToScan = (CheckBox)findViewById(R.id.cb_shake_to_scan);
        cbHoverToPrint = (CheckBox)findViewById(R.id.cb_hover_to_print);
        cbHoverToInject = (CheckBox)findViewById(R.id.cb_hover_to_inject);
        cbHoverToIdentify = (CheckBox)findViewById(R.id.cb_hover_to_identify);
        txtHoverConsumerID = (EditText)findViewById(R.id.txt_hover_consumer_id);
        btnConfigureWxS = (Button)findViewById(R.id.btn_configure_wxs);

        Button btnOK = (Button)findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOK();
            }
        });
        Button btnCANCEL = (Button)findViewById(R.id.btn_cancel);
        btnCANCEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCANCEL();
            }
        });

        // Both conditions must hold: the intent extra "allowConfigWxS", which defaults to false
        // when absent, and the options' permission. For example, an extra of true with
        // configuration not allowed still hides the button.
        boolean showConfigureWxsBtn = false;
        if (getIntent().getBooleanExtra("allowConfigWxS", false) && options.isConfigureWxsAllowed())
            showConfigureWxsBtn = true;
        if (!showConfigureWxsBtn){
            btnConfigureWxS.setEnabled(false);
            btnConfigureWxS.setVisibility(View.GONE);
            // The enclosing layout is hidden as well, so no empty row is left behind.
            LinearLayout layout  = (LinearLayout)findViewById(R.id.linear_layout_config_wxs);
            layout.setVisibility(View.GONE);
        }
        else {
            // A shown button can still be greyed out when configuration is allowed but not
            // enabled.
            btnConfigureWxS.setEnabled(options.isConfigureWxsEnabled());
            btnConfigureWxS.setVisibility(View.VISIBLE);
            btnConfigureWxS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickConfigWxS();
                }
            });
        }

        // This must run after every findViewById above, because it sets checked and enabled states
        // on those fields.
        getOptionsFromLibrary();

        // Each feature has three levels: "allowed" hides the control, "editable" greys it out, and
        // "enabled" sets its check. The BTE service checkbox has no allowed test, so it is always
        // visible.
        if (!options.isBeaconScanningAllowed())
            cbEnableBeaconScanning.setVisibility(View.GONE);
        if (!options.isBeaconPopupWebPageAllowed())
            cbBeaconPopupWebPage.setVisibility(View.GONE);
        if (!options.isBeaconPopupDealAllowed())
            cbBeaconPopupDeal.setVisibility(View.GONE);
        if (!options.isScanUpcPopupWebPageAllowed())
            cbScanUpcPopupWebPage.setVisibility(View.GONE);
        if (!options.isScanUpcPopupDealAllowed())
            cbScanUpcPopupDeal.setVisibility(View.GONE);
        if (!options.isShakeToScanAllowed())
            cbShakeToScan.setVisibility(View.GONE);
        if (!options.isHoverToPrintAllowed())
            cbHoverToPrint.setVisibility(View.GONE);
        if (!options.isHoverToInjectAllowed())
            cbHoverToInject.setVisibility(View.GONE);
        // The hover-to-identify permission also governs the consumer ID field and its row.
        if (!options.isHoverToIdentifyAllowed()) {
            cbHoverToIdentify.setVisibility(View.GONE);
            txtHoverConsumerID.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout)findViewById(R.id.linear_layout_hover_consumer_id);
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads checked states and text from options, then applies editability. Visibility is handled
     * by onCreate, not here.
     */
    private void getOptionsFromLibrary(){
        cbEnableBteService.setChecked(options.isBteServiceEnabled());
        cbEnableBeaconScanning.setChecked(options.isBeaconScanningEnabled());
        cbBeaconPopupWebPage.setChecked(options.isBeaconPopupWebPageEnabled());
        cbBeaconPopupDeal.setChecked(options.isBeaconPopupDealEnabled());
        cbScanUpcPopupWebPage.setChecked(options.isScanUpcPopupWebPageEnabled());
        cbScanUpcPopupDeal.setChecked(options.isScanUpcPopupDealEnabled());
        cbShakeToScan.setChecked(options.isShakeToScanEnabled());
        cbHoverToPrint.setChecked(options.isHoverToPrintEnabled());
        cbHoverToInject.setChecked(options.isHoverToInjectEnabled());
        cbHoverToIdentify.setChecked(options.isHoverToIdentifyEnabled());
        // The EDITABLE buffer type keeps the text open to user changes.
        txtHoverConsumerID.setText(options.getHoverConsumerID(), TextView.BufferType.EDITABLE);

        cbEnableBteService.setEnabled(false);  //User Can Not override this so it is always disabled
        cbEnableBeaconScanning.setEnabled(options.isBeaconScanningEditable());
        cbBeaconPopupWebPage.setEnabled(options.isBeaconPopupWebPageEditable());
        cbBeaconPopupDeal.setEnabled(options.isBeaconPopupDealEditable());
        cbScanUpcPopupWebPage.setEnabled(options.isScanUpcPopupWebPageEditable());
        cbScanUpcPopupDeal.setEnabled(options.isScanUpcPopupDealEditable());
        cbShakeToScan.setEnabled(options.isShakeToScanEditable());
        cbHoverToPrint.setEnabled(options.isHoverToPrintEditable());
        cbHoverToInject.setEnabled(options.isHoverToInjectEditable());
        cbHoverToIdentify.setEnabled(options.isHoverToIdentifyEditable());
        // The consumer ID field follows the editability of hover-to-identify rather than having a
        // flag of its own.
        txtHoverConsumerID.setEnabled(options.isHoverToIdentifyEditable());
    }

    /**
     * An empty string is accepted; otherwise only an even count of digits and uppercase A to F
     * passes. For example, "0A1F" passes, while "0a1f" fails on case and "ABC" fails on odd
     * length.
     */
    private boolean isValidConsumerID(String consumerID){
        if (consumerID.length() == 0)
            return true;

        int length = consumerID.length();

        // Must be an even number of hex digits (0-9, A-F)
        if ((length & 1) != 0)  // Odd length ?
            return false;   // Length is odd so not an even length as required

        char ch;
        for (int i = 0; i < length; ++i){
            ch = consumerID.charAt(i);
            if (!(Character.isDigit(ch)) && !(ch >= 'A' && ch <= 'F'))
                return false;
        }
        return true;
    }

    private void onClickOK(){
        String consumerID = txtHoverConsumerID.getText().toString();
        // On a bad ID a dialog is shown and the activity stays open, so the user's edits are kept
        // for correction.
        if (!isValidConsumerID(consumerID)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.beacon_service_options);
            builder.setMessage(R.string.invalid_consumer_id);
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dlg = builder.create();
            dlg.show();
        }
        else {
            // Every checkbox is written, even when hidden or disabled. Those keep the values
            // loaded from options, so they go back unchanged, and that includes the BTE service
            // flag.
            options.enableBteService(cbEnableBteService.isChecked());
            options.enableBeaconScanning(cbEnableBeaconScanning.isChecked());
            options.enableBeaconPopupWebPage(cbBeaconPopupWebPage.isChecked());
            options.enableBeaconPopupDeal(cbBeaconPopupDeal.isChecked());
            options.enableScanUpcPopupWebPage(cbScanUpcPopupWebPage.isChecked());
            options.enableScanUpcPopupDeal(cbScanUpcPopupDeal.isChecked());
            options.enableShakeToScan(cbShakeToScan.isChecked());
            options.enableHoverToPrint(cbHoverToPrint.isChecked());
            options.enableHoverToInject(cbHoverToInject.isChecked());
            options.enableHoverToIdentify(cbHoverToIdentify.isChecked());
            options.setHoverConsumerID(consumerID);

            // The local variable below shadows the field. Saving happens only when the fetch
            // succeeds and getAndClearSaveFlag returns true. If either lookup fails, nothing is
            // saved but the screen still closes.
            IBteResultObject<IBteOptions> result = library.getOptions();
            if (result.isSuccess()) {
                IBteOptions options = result.getObjectValue();
                if (options.getAndClearSaveFlag()) {
                    IBteResultObject<IBteInternalLibrary> internalResult = library.getInternalLibrary();
                    if (internalResult.isSuccess()) {
                        IBteInternalLibrary internalLibrary = internalResult.getObjectValue();
                        internalLibrary.saveDataToDB(getApplicationContext());
                    }
                }
            }

            // The screen closes whether or not a save took place.
            finish();
        }
    }

    private void onClickCANCEL(){
        // Nothing is written to options, so all edits on the screen are discarded.
        finish();
    }

    private void onClickConfigWxS(){
        Intent intent = new Intent(this, ConfigWxsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory("configWxS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP means that if a ConfigWxsActivity already exists in the task, the activities
        // above it are closed rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        // This screen closes without saving, so any unsaved option edits are lost when moving to
        // WxS configuration.
        finish();
    }
}
