/*
 * Turns the device's Wi-Fi hotspot on and off through the WifiManager methods isWifiApEnabled and
 * setWifiApEnabled, found by name through reflection. enableHotspot switches Wi-Fi client mode off
 * first, then starts an open access point named "pcc-" plus the account name. disableHotspot stops
 * it with a configuration built from savedSsid, which enableHotspot fills. On failure both show a
 * toast, and enableHotspot also opens the wireless settings screen.
 */
package com.example.om.pccontroller.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.example.om.pccontroller.account.AccountUtils;

import java.lang.reflect.Method;

/**
 * this class is used to setup Wifi Hotspot
 * "no wifi required just setup software Hotspot for establishing connection instead"
 */
public class WifiSetup {
    /**
     * Written by enableHotspot and read by disableHotspot, so its value depends on enableHotspot
     * having run earlier in the same process.
     */
    public static String savedSsid = "";
    public static String defaultSsid = "";

    /**
     * Enable the Wifi Hotspot
     * @param context The context where Hotspot has to Enable
     */
    public static void enableHotspot(Context context) {

        // enables wifi hotspot
        // Start Hotspot
        WifiManager wifi;
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getDeclaredMethods lists the methods declared on the runtime class itself, including
        // non-public ones.
        Method[] wmMethods = wifi.getClass().getDeclaredMethods();

        WifiConfiguration netConfig = new WifiConfiguration();

        // save original SSID to restore
        savedSsid = netConfig.SSID;

        //changing the HOTSPOT name to "pcc"
        netConfig.SSID = "pcc-" + AccountUtils.getAccountName(context);

        //set to open connection , no security
        netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // invokes system method to set the changed configuration in base Class automatically
        wifi.saveConfiguration();
        // Wi-Fi is switched off first because the hotspot start below is done with client mode
        // off.
        try {

            //if already on cancel it ...if not gives error and doesn't start hotspot
            if (wifi.isWifiEnabled())
                wifi.setWifiEnabled(false);

            // check the system method invoking which is not allowed to use in present class
            boolean apstatus = false;
            // apstatus is set when isWifiApEnabled is reached and read when setWifiApEnabled is
            // reached, so what it holds at that point follows the order in which the methods are
            // returned.
            for (Method wmMethod : wmMethods) {
                if (wmMethod.getName().equals("isWifiApEnabled")) {

                    //check is hotspot enable or not
                    apstatus = (Boolean) wmMethod.invoke(wifi);
                }
                else if (wmMethod.getName().equals("setWifiApEnabled")) {

                    //if not enable and also not enable with custom configuration then
                    if (!apstatus
                            && !((Boolean) wmMethod.invoke(wifi, netConfig, true))) {
                        // A false return from setWifiApEnabled means the start was refused.
                        Toast.makeText(context, "Sorry!! unable to start Wifi Hotspot!!! \nManually " +
                                "connect to device", Toast.LENGTH_SHORT).show();
                        context.startActivity(new Intent(Settings.
                                ACTION_WIRELESS_SETTINGS));
                    }
                }
            }
        } catch (Exception e) {
            // Reflection errors, such as a failed invoke or a bad cast of its result, land here.
            Toast.makeText(context, "Sorry!! unable to start Wifi Hotspot!!! \nManually " +
                    "connect to device" + e, Toast.LENGTH_SHORT).show();
            context.startActivity(new Intent(
                    Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * stops the Hotspot and restore its old Settings
     * @param context the Context where Hotspot is Running
     */
    public static void disableHotspot(Context context) {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method[] wmMethods = wifi.getClass().getDeclaredMethods();

        // initialize class object
        WifiConfiguration netConfig = new WifiConfiguration();

        //set the SSID saved when the Hotspot was enabled, in quotes
        netConfig.SSID = "\"" + savedSsid + "\"";

        // invokes system method to set the changed configuration in base Class automatically
        wifi.saveConfiguration();

        try {

            // check the system method invoking which is not allowed to use in present class
            boolean apstatus = false;
            for (Method wmMethod : wmMethods) {
                if (wmMethod.getName().equals("isWifiApEnabled")) {
                    apstatus = (Boolean) wmMethod.invoke(wifi);
                } else if (wmMethod.getName().equals("setWifiApEnabled")) {
                    // The stop call is made only when isWifiApEnabled reported the hotspot on.
                    if (apstatus) {
                        wmMethod.invoke(wifi, netConfig, false);

                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Sorry!!! Unable to stop Wifi Hotspot \nManually stop Hotspot",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
