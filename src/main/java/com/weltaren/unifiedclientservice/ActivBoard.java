/*
 * Loads a table of board descriptions from app resources, then checks each currently attached USB
 * device against it by vendor and product id and logs that device's ids and serial. The
 * constructor fixes the order. It builds the table first because the device scan looks entries up
 * in it, then prepares the permission action string and the attach/detach receiver. The inner
 * type's parser fills each table entry from a string array of "key:value" lines. The table is a
 * static field shared by every instance and replaced each time one is constructed.
 */
package com.weltaren.unifiedclientservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ActivBoard {

    public static final int Vendor_Id_Promethean = 0xD48;
    public static final int Vendor_Id_AP7_TimeLink = 0x12;

    /**
     * One board description. Each numeric field stays 0 unless a matching key line sets it.
     */
    private class ActivboardType {
        public String name;
        public int vid;
        public int pid;
        public int interface_number;
        public int feature_rpt_id;
        public int feature_rpt_size;
        public int output_rpt_id;
        public int output_rpt_size;
        public int input_rpt_id;
        public int input_rpt_size;

        /**
         * Parses one "key:value" line into a field and returns whether it was recognised. A line
         * with no colon, or with more than one colon such as "name:a:b", does not split into
         * exactly two parts and returns false with nothing changed; an unknown key also returns
         * false.
         */
        public boolean setKeyValue(String keyValue)
        {
            boolean result = true;
            String[] fields = keyValue.split(":");
            if (fields.length != 2)
                return false;
            String key = fields[0];
            String value = fields[1];
            switch (key) {
                case "name":     // string
                    this.name = value;
                    break;
                case "vid":      // decimal or hex string to number
                    // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal, so "0x12"
                    // sets 18 and "012" sets 10. Text that is not a number throws
                    // NumberFormatException, which is not caught anywhere in this class.
                    this.vid = Integer.decode(value);
                    break;
                case "pid":      // decimal or hex string to number
                    this.pid = Integer.decode(value);
                    break;
                case "interface": // decimal or hex string to number
                    this.interface_number = Integer.decode(value);
                    break;
                case "feature_rpt_id": // decimal or hex string to number
                    this.feature_rpt_id = Integer.decode(value);
                    break;
                case "feature_rpt_size": // decimal or hex string to number
                    this.feature_rpt_size = Integer.decode(value);
                    break;
                case "output_rpt_id": // decimal or hex string to number
                    this.output_rpt_id = Integer.decode(value);
                    break;
                case "output_rpt_size": // decimal or hex string to number
                    this.output_rpt_size = Integer.decode(value);
                    break;
                case "input_rpt_id": // decimal or hex string to number
                    this.input_rpt_id = Integer.decode(value);
                    break;
                case "input_rpt_size": // decimal or hex string to number
                    this.input_rpt_size = Integer.decode(value);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    }

    /**
     * Static, so every instance sees the table most recently loaded by any constructor.
     */
    private static Vector<ActivboardType> m_boardTypes;

    private Context mCtx = null;
    private String m_actionUsbPermission;
    private UsbReceiver m_usbReceiver;
    private ActivboardType m_boardType;

    public ActivBoard(Context context) {
        mCtx = context;
        // Must run before getDetail, which iterates m_boardTypes; on a first construction the
        // vector would otherwise still be null.
        loadActivboardTypes();
        getDetail();
        m_actionUsbPermission = mCtx.getPackageName() + ".USB_PERMISSION";
        m_usbReceiver = new UsbReceiver();
    }

    /**
     * Linear scan in resource order. The first entry whose vid and pid both equal the device's
     * wins, so a duplicate pair later in the table is never returned; null comes back when nothing
     * matches or the table is empty.
     */
    private ActivboardType matchUsbDeviceToActivboardType(UsbDevice usbDevice) {
        ActivboardType product = null;
        Iterator<ActivboardType> it = m_boardTypes.iterator();
        while (it.hasNext()) {
            product = it.next();
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            if (product.vid == vid && product.pid == pid) return product;
        }
        return null;
    }

    private void loadActivboardTypes() {
        m_boardTypes = new Vector<ActivboardType>();

        Resources rs = mCtx.getResources();
        // Each item of this typed array refers to a separate string array holding one board's
        // "key:value" lines.
        TypedArray products = rs.obtainTypedArray(R.array.activboards);
        for (int row = 0; row < products.length(); ++row) {
            ActivboardType activBoard = new ActivboardType();
            int resource = products.getResourceId(row, 0);
            String[] arr = rs.getStringArray(resource);
            for (int index = 0; index < arr.length; ++index)
                activBoard.setKeyValue(arr[index]);
            m_boardTypes.add(activBoard);
        }
        // Returns the TypedArray to the framework; it must not be read after this.
        products.recycle();
    }

    public void getDetail() {
        UsbManager usbMgr = (UsbManager) mCtx.getSystemService(Context.USB_SERVICE);
        // Lists only devices attached at call time; later changes reach UsbReceiver as broadcasts
        // instead.
        HashMap<String, UsbDevice> deviceList = usbMgr.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();

            ActivboardType product = matchUsbDeviceToActivboardType(usbDevice);

            Log.i("Usb", " vendor = " + Integer.toString(usbDevice.getVendorId()));
            Log.i("Usb", " prodid = " + Integer.toString(usbDevice.getProductId()));
            Log.i("Usb", " serial = " + usbDevice.getSerialNumber());
        }
    }

    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the attach and detach actions yield a device; any other action leaves usbDevice
            // null and nothing is logged.
            String action = intent.getAction();
            UsbDevice usbDevice = null;
            boolean detached = false;

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                detached = true;
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }
            if (usbDevice != null) {
                if (detached)
                    Log.d("usb", " detached");
                else {
                    Log.d("usb", " attached");
                }
                Log.d("Usb", " prodname = " + usbDevice.getProductName());
                Log.d("Usb", " name = " + usbDevice.getDeviceName());
                Log.d("Usb", " serial = " + usbDevice.getSerialNumber());
            }
        }
    }
}
