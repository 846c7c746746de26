/*
 * Lets the user pick a detected dongle from a list, load its configuration bytes into editable
 * network fields, write edited bytes back, or reboot it. Library callbacks arrive through the
 * IBteWxsNotificationReceiver methods and are posted as messages to a Handler built in onCreate,
 * which updates the list and fields. The selection state (lastDeviceAddress, lastItemIndex) and
 * configData are shared between the click handlers, the Handler and the list adapter. A save only
 * does anything after a load has filled configData for the current selection, and choosing another
 * dongle clears it again.
 */
package com.evrovia.bteapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfigWxsActivity extends ActionBarActivity implements IBteWxsNotificationReceiver {
    private final String tag = "WxS Configuration";
    /**
     * Message codes carried in Message.what, so the Handler can tell the three callbacks apart;
     * each message carries the dongle in msg.obj.
     */
    private static final int MSG_ON_DETECT_DONGLE = 1;
    private static final int MSG_ON_READ_CONFIG = 2;
    private static final int MSG_ON_WRITE_CONFIG = 3;

    private IBteInternalLibrary internalLibrary;
    private ListView listDongles;
    private ListAdapter listAdapter;
    private CheckBox cbUseDHCP;
    private EditText txtUnitIpAddress1;
    private EditText txtUnitIpAddress2;
    private EditText txtUnitIpAddress3;
    private EditText txtUnitIpAddress4;
    private EditText txtUnitSubnetMask1;
    private EditText txtUnitSubnetMask2;
    private EditText txtUnitSubnetMask3;
    private EditText txtUnitSubnetMask4;
    private EditText txtDefaultGateway1;
    private EditText txtDefaultGateway2;
    private EditText txtDefaultGateway3;
    private EditText txtDefaultGateway4;
    private EditText txtDnsServer1;
    private EditText txtDnsServer2;
    private EditText txtDnsServer3;
    private EditText txtDnsServer4;
    private EditText txtServicerIndex;
    private EditText txtServicerIpAddress1;
    private EditText txtServicerIpAddress2;
    private EditText txtServicerIpAddress3;
    private EditText txtServicerIpAddress4;
    /**
     * The last configuration read from, or written to, the selected dongle. It is null until a
     * load completes and is reset to null whenever another list row is chosen.
     */
    private ArrayList<Byte> configData;

    /**
     * Byte offsets into configData. Each address field spans four bytes from its offset, so
     * CFG_UNIT_IP_ADDRESS covers 10 to 13, CFG_UNIT_SUBNET_MASK covers 14 to 17 and
     * CFG_SERVICER_IP_ADDRESS covers 18 to 21; the DHCP flag and servicer index are single bytes.
     */
    private static final int CFG_USE_DHCP = 9;
    private static final int CFG_UNIT_IP_ADDRESS = 10;
    private static final int CFG_UNIT_SUBNET_MASK = 14;
    private static final int CFG_DFLT_GATEWAY_1 = 24;
    private static final int CFG_DNS_SERVER_1 = 36;
    private static final int CFG_SERVICER_INDEX = 50;
    private static final int CFG_SERVICER_IP_ADDRESS = 18;

    /**
     * Selection state set by the list's click listener; lastDeviceAddress stays empty until a row
     * is chosen, which the button handlers test before acting.
     */
    private View lastItemView = null;
    private int lastItemIndex = -1;
    private String lastDeviceAddress = "";

    /**
     * Backing list of listAdapter, in order of first detection; showActiveDongle keeps it free of
     * duplicates.
     */
    private ArrayList<String> deviceAddresses;

    private Handler handler;

    // IBteWxsNotificationReceiver methods.

    public void onDetectDongle(IBteInternalDongle dongle, int rssi, int proximityState) {
        // Only the dongle is passed on; rssi and proximityState are dropped here.
        handler.sendMessage(handler.obtainMessage(MSG_ON_DETECT_DONGLE, dongle));
    }

    public void onReadConfiguration(IBteInternalDongle dongle) {
        handler.sendMessage(handler.obtainMessage(MSG_ON_READ_CONFIG, dongle));
    }

    public void onWriteConfiguration(IBteInternalDongle dongle) {
        handler.sendMessage(handler.obtainMessage(MSG_ON_WRITE_CONFIG, dongle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wxs);

        // Get the internal library from the library accessor.
        IBteLibrary bteLibrary = BteLibraryAccessor.getLibrary();
        // internalLibrary stays null when the accessor returns no library or getInternalLibrary
        // fails, and then no receiver is registered below.
        if (bteLibrary != null) {
            IBteResultObject<IBteInternalLibrary> ilResult = bteLibrary.getInternalLibrary();
            if (ilResult.isSuccess()) {
                internalLibrary = ilResult.getObjectValue();
            }
        }

        // Activate all button event handlers.

        Button btnLoadConfig = (Button) findViewById(R.id.btn_load_config);
        btnLoadConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLoad();
            }
        });

        Button btnSaveConfig = (Button) findViewById(R.id.btn_save_config);
        btnSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        Button btnRebootWxs = (Button) findViewById(R.id.btn_reboot_wxs);
        btnRebootWxs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReboot();
            }
        });

        // The adapter wraps this same list, so adding to deviceAddresses and calling
        // notifyDataSetChanged is enough to show a new row.
        deviceAddresses = new ArrayList<>();
        listAdapter = new ListAdapter(this, deviceAddresses);
        listDongles = (ListView) findViewById(R.id.list_dongles);
        listDongles.setAdapter(listAdapter);
        listDongles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the highlight on the previously clicked row before marking the new one;
                // the adapter's getView also recolors rows from lastItemIndex.
                if (lastItemView != null) {
                    lastItemView.setSelected(false);
                }

                view.setSelected(true);
                lastItemView = view;
                lastItemIndex = position;
                lastDeviceAddress = deviceAddresses.get(position);
                listAdapter.notifyDataSetChanged();
                // Blanks and disables the fields, and drops the last configuration, until this
                // dongle's configuration is loaded.
                clearViews();
                configData = null;
            }
        });
        
        cbUseDHCP = (CheckBox) findViewById(R.id.cb_use_dhcp);
        txtUnitIpAddress1 = (EditText) findViewById(R.id.txt_unit_ip_address_1);
        txtUnitIpAddress2 = (EditText) findViewById(R.id.txt_unit_ip_address_2);
        txtUnitIpAddress3 = (EditText) findViewById(R.id.txt_unit_ip_address_3);
        txtUnitIpAddress4 = (EditText) findViewById(R.id.txt_unit_ip_address_4);
        txtUnitSubnetMask1 = (EditText) findViewById(R.id.txt_unit_subnet_mask_1);
        txtUnitSubnetMask2 = (EditText) findViewById(R.id.txt_unit_subnet_mask_2);
        txtUnitSubnetMask3 = (EditText) findViewById(R.id.txt_unit_subnet_mask_3);
        txtUnitSubnetMask4 = (EditText) findViewById(R.id.txt_unit_subnet_mask_4);
        txtDefaultGateway1 = (EditText) findViewById(R.id.txt_default_gateway_1);
        txtDefaultGateway2 = (EditText) findViewById(R.id.txt_default_gateway_2);
        txtDefaultGateway3 = (EditText) findViewById(R.id.txt_default_gateway_3);
        txtDefaultGateway4 = (EditText) findViewById(R.id.txt_default_gateway_4);
        txtDnsServer1 = (EditText) findViewById(R.id.txt_dns_server_1);
        txtDnsServer2 = (EditText) findViewById(R.id.txt_dns_server_2);
        txtDnsServer3 = (EditText) findViewById(R.id.txt_dns_server_3);
        txtDnsServer4 = (EditText) findViewById(R.id.txt_dns_server_4);
        txtServicerIndex = (EditText) findViewById(R.id.txt_servicer_index);
        txtServicerIpAddress1 = (EditText) findViewById(R.id.txt_servicer_ip_address_1);
        txtServicerIpAddress2 = (EditText) findViewById(R.id.txt_servicer_ip_address_2);
        txtServicerIpAddress3 = (EditText) findViewById(R.id.txt_servicer_ip_address_3);
        txtServicerIpAddress4 = (EditText) findViewById(R.id.txt_servicer_ip_address_4);

        // Fields start blank and disabled, so nothing can be edited before a configuration is
        // loaded.
        clearViews();

        // Created with no looper argument, so it is bound to the thread running onCreate and
        // handleMessage runs there, where the views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                IBteInternalDongle dongle = (IBteInternalDongle) msg.obj;
                if (msg.what == MSG_ON_DETECT_DONGLE) {
                    // Only dongles reporting a recent detection and a readable address reach the
                    // list.
                    if (dongle.wasDetectedRecently()) {
                        IBteResultString addrResult = dongle.getDeviceAddress();
                        if (addrResult.isSuccess()) {
                            showActiveDongle(addrResult.getStringValue());
                        }
                    }
                } else if (msg.what == MSG_ON_READ_CONFIG) {
                    // setViews reads indexes up to CFG_SERVICER_INDEX (50), so the configuration
                    // returned here must hold at least 51 bytes.
                    configData = dongle.getConfiguration();
                    setViews();
                    showSmallNotification("WxS Configuration Loaded");
                } else if (msg.what == MSG_ON_WRITE_CONFIG) {
                    showSmallNotification("WxS Configuration Saved");
                }
            }
        };

        // Registered only after handler is assigned, so a callback cannot post to a null handler.
        if (internalLibrary != null) {
            internalLibrary.setWxsNotificationReceiver(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes this activity as receiver so the library stops posting to its handler once it is
        // destroyed.
        if (internalLibrary != null) {
            internalLibrary.clearWxsNotificationReceiver(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches by exact string content; a new address is appended, so existing rows keep their
     * positions and lastItemIndex stays valid.
     */
    private void showActiveDongle(String deviceAddress) {
        for (int ix = 0; ix < deviceAddresses.size(); ix++) {
            if (deviceAddresses.get(ix).contentEquals(deviceAddress)) {
                return;
            }
        }
        deviceAddresses.add(deviceAddress);
        listAdapter.notifyDataSetChanged();
    }

    private void showPleaseChoose() {
        showSmallNotification("Please choose a WxS!");
    }

    private void showOneMoment() {
        showSmallNotification("One Moment Please...");
    }

    /**
     * Only starts the read: configData and the fields are filled later, when onReadConfiguration
     * arrives and the Handler calls setViews. The beacon found by address is cast to
     * IBteInternalDongle.
     */
    private void onClickLoad() {
        if (! lastDeviceAddress.isEmpty()) {
            IBteResultObject<IBteInternalBeacons> ibResult = internalLibrary.getInternalBeacons();
            if (ibResult.isSuccess()) {
                IBteInternalBeacons iBeacons = ibResult.getObjectValue();
                IBteResultObject<IBteInternalBeacon> ibcResult = iBeacons.getInternalBeaconByAddress(lastDeviceAddress);
                if (ibcResult.isSuccess()) {
                    IBteInternalDongle dongle = (IBteInternalDongle) ibcResult.getObjectValue();
                    dongle.loadConfiguration();
                    showOneMoment();
                    return;
                }
            }
        }
        // Reached when nothing is selected or either lookup fails.
        showPleaseChoose();
    }

    /**
     * Writes only when at least one byte differs from the configuration loaded for the chosen
     * dongle. Without one nothing could be edited, and newData has its size because newData is
     * cloned from it.
     */
    private void onClickSave() {
        if (! lastDeviceAddress.isEmpty()) {
            if (configData == null) {
                showSmallNotification("No data changes!");
                return;
            }
            // getViews clones configData and overwrites only the on-screen offsets, so the two
            // lists have the same size and the loop below can index both.
            ArrayList<Byte> newData = getViews();
            boolean foundChange = false;
            for (int ix = 0; ix < newData.size(); ix++) {
                if (newData.get(ix).compareTo(configData.get(ix)) != 0) {
                    foundChange = true;
                    break;
                }
            }
            if (! foundChange) {
                showSmallNotification("No data changes!");
                return;
            }
            IBteResultObject<IBteInternalBeacons> ibResult = internalLibrary.getInternalBeacons();
            if (ibResult.isSuccess()) {
                IBteInternalBeacons iBeacons = ibResult.getObjectValue();
                IBteResultObject<IBteInternalBeacon> ibcResult = iBeacons.getInternalBeaconByAddress(lastDeviceAddress);
                if (ibcResult.isSuccess()) {
                    IBteInternalDongle dongle = (IBteInternalDongle) ibcResult.getObjectValue();
                    // Replaces the whole array from offset 0, and configData takes the new bytes
                    // so a second save without edits reports no changes. The write's completion is
                    // reported through onWriteConfiguration.
                    dongle.setConfigArray(0, newData);
                    configData = newData;
                    dongle.saveConfiguration();
                    showOneMoment();
                    return;
                }
            }
        }
        showPleaseChoose();
    }

    private void onClickReboot() {
        if (! lastDeviceAddress.isEmpty()) {
            IBteResultObject<IBteInternalBeacons> ibResult = internalLibrary.getInternalBeacons();
            if (ibResult.isSuccess()) {
                IBteInternalBeacons iBeacons = ibResult.getObjectValue();
                IBteResultObject<IBteInternalBeacon> ibcResult = iBeacons.getInternalBeaconByAddress(lastDeviceAddress);
                if (ibcResult.isSuccess()) {
                    IBteInternalDongle dongle = (IBteInternalDongle) ibcResult.getObjectValue();
                    // No configuration is read or written; the result is only announced as a
                    // toast.
                    dongle.reboot();
                    showSmallNotification("Check WxS.");
                    return;
                }
            }
        }
        showPleaseChoose();
    }

    /**
     * Disabling keeps the user from typing into a field whose byte has not been loaded.
     */
    private void clearTextView(EditText textView) {
        textView.setText("");
        textView.setEnabled(false);
    }

    private void setTextView(EditText textView, String text) {
        textView.setText(text);
        textView.setEnabled(true);
    }

    /**
     * Java bytes are signed, so -128 to -1 are shown as 128 to 255 by adding 256: byte -64 becomes
     * 192, while 10 stays 10.
     */
    private void setTextView(EditText textView, byte data) {
        String text = new String();
        if (data < 0) {
            text = Integer.toString(data + 256);
        } else {
            text = Integer.toString(data);
        }
        setTextView(textView, text);
    }

    private void clearCheckBox(CheckBox cbView) {
        cbView.setChecked(false);
        cbView.setEnabled(false);
    }

    /**
     * Enabling happens together with setting the value, so a field becomes editable only when it
     * holds loaded data.
     */
    private void setCheckBox(CheckBox cbView, boolean checked) {
        cbView.setChecked(checked);
        cbView.setEnabled(true);
    }

    /**
     * Covers the same checkbox and fields that setViews fills and getViews reads.
     */
    private void clearViews() {
        clearCheckBox(cbUseDHCP);
        clearTextView(txtUnitIpAddress1);
        clearTextView(txtUnitIpAddress2);
        clearTextView(txtUnitIpAddress3);
        clearTextView(txtUnitIpAddress4);
        clearTextView(txtUnitSubnetMask1);
        clearTextView(txtUnitSubnetMask2);
        clearTextView(txtUnitSubnetMask3);
        clearTextView(txtUnitSubnetMask4);
        clearTextView(txtDefaultGateway1);
        clearTextView(txtDefaultGateway2);
        clearTextView(txtDefaultGateway3);
        clearTextView(txtDefaultGateway4);
        clearTextView(txtDnsServer1);
        clearTextView(txtDnsServer2);
        clearTextView(txtDnsServer3);
        clearTextView(txtDnsServer4);
        clearTextView(txtServicerIndex);
        clearTextView(txtServicerIpAddress1);
        clearTextView(txtServicerIpAddress2);
        clearTextView(txtServicerIpAddress3);
        clearTextView(txtServicerIpAddress4);
    }

    /**
     * Requires configData to be non-null; it is only called from the Handler right after
     * configData is assigned.
     */
    private void setViews() {
        // Any nonzero byte checks the box; getCheckedValue writes it back as 1, so a stored 2
        // would be seen as a change on save.
        setCheckBox(cbUseDHCP, configData.get(CFG_USE_DHCP) != 0);
        setTextView(txtUnitIpAddress1, (byte) configData.get(CFG_UNIT_IP_ADDRESS + 0));
        setTextView(txtUnitIpAddress2, (byte) configData.get(CFG_UNIT_IP_ADDRESS + 1));
        setTextView(txtUnitIpAddress3, (byte) configData.get(CFG_UNIT_IP_ADDRESS + 2));
        setTextView(txtUnitIpAddress4, (byte) configData.get(CFG_UNIT_IP_ADDRESS + 3));
        setTextView(txtUnitSubnetMask1, (byte) configData.get(CFG_UNIT_SUBNET_MASK + 0));
        setTextView(txtUnitSubnetMask2, (byte) configData.get(CFG_UNIT_SUBNET_MASK + 1));
        setTextView(txtUnitSubnetMask3, (byte) configData.get(CFG_UNIT_SUBNET_MASK + 2));
        setTextView(txtUnitSubnetMask4, (byte) configData.get(CFG_UNIT_SUBNET_MASK + 3));
        setTextView(txtDefaultGateway1, (byte) configData.get(CFG_DFLT_GATEWAY_1 + 0));
        setTextView(txtDefaultGateway2, (byte) configData.get(CFG_DFLT_GATEWAY_1 + 1));
        setTextView(txtDefaultGateway3, (byte) configData.get(CFG_DFLT_GATEWAY_1 + 2));
        setTextView(txtDefaultGateway4, (byte) configData.get(CFG_DFLT_GATEWAY_1 + 3));
        setTextView(txtDnsServer1, (byte) configData.get(CFG_DNS_SERVER_1 + 0));
        setTextView(txtDnsServer2, (byte) configData.get(CFG_DNS_SERVER_1 + 1));
        setTextView(txtDnsServer3, (byte) configData.get(CFG_DNS_SERVER_1 + 2));
        setTextView(txtDnsServer4, (byte) configData.get(CFG_DNS_SERVER_1 + 3));
        setTextView(txtServicerIndex, (byte) configData.get(CFG_SERVICER_INDEX));
        setTextView(txtServicerIpAddress1, (byte) configData.get(CFG_SERVICER_IP_ADDRESS + 0));
        setTextView(txtServicerIpAddress2, (byte) configData.get(CFG_SERVICER_IP_ADDRESS + 1));
        setTextView(txtServicerIpAddress3, (byte) configData.get(CFG_SERVICER_IP_ADDRESS + 2));
        setTextView(txtServicerIpAddress4, (byte) configData.get(CFG_SERVICER_IP_ADDRESS + 3));
    }

    /**
     * Gives 1 or 0 for the DHCP byte.
     */
    private byte getCheckedValue(CheckBox cbView) {
        return (byte) (cbView.isChecked() ? 1 : 0);
    }

    /**
     * Inverse of the byte setTextView: text "192" becomes 192 - 256 = -64, and "10" stays 10. An
     * empty field gives 0, and non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private byte getNumberValue(EditText textView) {
        byte number = 0;
        String txtVal = textView.getText().toString();
        if (txtVal.isEmpty()) {
            number = 0;
        } else {
            int intVal = Integer.parseInt(txtVal);
            if (intVal > 127) {
                number = (byte) (intVal - 256);
            } else {
                number = (byte) intVal;
            }
        }
        return number;
    }

    private ArrayList<Byte> getViews() {
        // The clone keeps every byte not shown on screen, such as offsets 0 to 8, exactly as
        // loaded; the Byte elements are immutable, so sharing them with configData is harmless.
        ArrayList<Byte> newData = (ArrayList<Byte>) configData.clone();
        // The field-to-offset pairs here must stay in step with setViews, or a loaded value would
        // be saved back to a different byte.
        newData.set(CFG_USE_DHCP, getCheckedValue(cbUseDHCP));
        newData.set(CFG_UNIT_IP_ADDRESS + 0, getNumberValue(txtUnitIpAddress1));
        newData.set(CFG_UNIT_IP_ADDRESS + 1, getNumberValue(txtUnitIpAddress2));
        newData.set(CFG_UNIT_IP_ADDRESS + 2, getNumberValue(txtUnitIpAddress3));
        newData.set(CFG_UNIT_IP_ADDRESS + 3, getNumberValue(txtUnitIpAddress4));
        newData.set(CFG_UNIT_SUBNET_MASK + 0, getNumberValue(txtUnitSubnetMask1));
        newData.set(CFG_UNIT_SUBNET_MASK + 1, getNumberValue(txtUnitSubnetMask2));
        newData.set(CFG_UNIT_SUBNET_MASK + 2, getNumberValue(txtUnitSubnetMask3));
        newData.set(CFG_UNIT_SUBNET_MASK + 3, getNumberValue(txtUnitSubnetMask4));
        newData.set(CFG_DFLT_GATEWAY_1 + 0, getNumberValue(txtDefaultGateway1));
        newData.set(CFG_DFLT_GATEWAY_1 + 1, getNumberValue(txtDefaultGateway2));
        newData.set(CFG_DFLT_GATEWAY_1 + 2, getNumberValue(txtDefaultGateway3));
        newData.set(CFG_DFLT_GATEWAY_1 + 3, getNumberValue(txtDefaultGateway4));
        newData.set(CFG_DNS_SERVER_1 + 0, getNumberValue(txtDnsServer1));
        newData.set(CFG_DNS_SERVER_1 + 1, getNumberValue(txtDnsServer2));
        newData.set(CFG_DNS_SERVER_1 + 2, getNumberValue(txtDnsServer3));
        newData.set(CFG_DNS_SERVER_1 + 3, getNumberValue(txtDnsServer4));
        newData.set(CFG_SERVICER_INDEX, getNumberValue(txtServicerIndex));
        newData.set(CFG_SERVICER_IP_ADDRESS + 0, getNumberValue(txtServicerIpAddress1));
        newData.set(CFG_SERVICER_IP_ADDRESS + 1, getNumberValue(txtServicerIpAddress2));
        newData.set(CFG_SERVICER_IP_ADDRESS + 2, getNumberValue(txtServicerIpAddress3));
        newData.set(CFG_SERVICER_IP_ADDRESS + 3, getNumberValue(txtServicerIpAddress4));
        return newData;
    }

    private void showSmallNotification(String text) {
        // Show a simple toast notification and write to logcat.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        Log.d(tag, text);
    }

    /**
     * Inner class, so getView can read the activity's lastItemIndex and deviceAddresses directly.
     */
    private class ListAdapter extends ArrayAdapter<String> {
        private Context context;

        public ListAdapter(Context aContext, ArrayList<String> strings) {
            // The platform layout simple_expandable_list_item_1 has a TextView as its root, which
            // is why getView can cast the inflated view to TextView.
            super(aContext, android.R.layout.simple_expandable_list_item_1, strings);
            context = aContext;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each redraw
            // starts from a fresh view before its background is set.
            final View view = View.inflate(context, android.R.layout.simple_expandable_list_item_1, null);
            // The row at lastItemIndex gets the highlight color; with lastItemIndex at -1 no row
            // matches, so nothing is highlighted before the first click.
            if (position == lastItemIndex) {
                view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
            } else {
                view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            }
            TextView tv = (TextView) view;
            // Reads the address straight from deviceAddresses, the same list passed to the
            // superclass, so the text always matches the row's position.
            tv.setText(deviceAddresses.get(position));
            return view;
        }
    }
}
