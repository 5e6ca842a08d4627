/*
 * Turns one finished wifi scan into a tappable list inside the notice container. Networks whose
 * SSID starts with "pcc-" become entries, and tapping one joins that open network. A background
 * thread then probes the network's gateway on port 5678 until a connection succeeds, and the main
 * thread hands that gateway address to MobSend.startSending. setNoticeContainer must be called
 * before a scan result arrives, because onReceive and join both write to that container; when no
 * matching network is found, a single entry offers a new scan through the activity.
 */
package com.example.om.pccontroller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.om.pccontroller.mob2mob.MobSend;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Lists the receiving phones' hotspots ("pcc-" networks) found by a wifi scan; picking one joins
 * it and sends the selected files to the hotspot's address.
 */
public class WifiScanResultReceiver extends BroadcastReceiver {
    private final MobSend activity;
    private FrameLayout noticeContainer;
    /**
     * Created on the thread that builds the receiver; join's worker thread posts through it, so
     * MobSend.startSending runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    public WifiScanResultReceiver(MobSend activity) {
        this.activity = activity;
    }

    public void setNoticeContainer(FrameLayout noticeContainer) {
        this.noticeContainer = noticeContainer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // one scan, one list: a rescan registers a new receiver
        context.unregisterReceiver(this);
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Results come from the last scan the system finished, and only the prefix check decides
        // what is listed, so duplicate SSIDs give duplicate entries.
        for (ScanResult result : wifi.getScanResults()) {
            final String ssid = result.SSID;
            if (ssid.startsWith("pcc-")) {
                addEntry(list, ssid, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        join(wifi, ssid);
                    }
                });
            }
        }
        // Zero children means no "pcc-" network was seen, so the list gets only the rescan entry.
        if (list.getChildCount() == 0) {
            addEntry(list, "No receiving phone found. Tap to scan again", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showScanDialog();
                }
            });
        }
        // Clearing first keeps a rescan from stacking a second list under the first one.
        noticeContainer.removeAllViews();
        noticeContainer.addView(list);
        noticeContainer.setVisibility(View.VISIBLE);
    }

    private void addEntry(LinearLayout list, String text, View.OnClickListener listener) {
        TextView entry = line(text);
        entry.setOnClickListener(listener);
        list.addView(entry);
    }

    private TextView line(String text) {
        TextView line = new TextView(activity);
        line.setText(text);
        line.setTextColor(Color.WHITE);
        line.setPadding(15, 15, 15, 15);
        return line;
    }

    /**
     * joins the open hotspot, waits until its receiver answers, then sends to it
     */
    void join(final WifiManager wifi, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes; KeyMgmt.NONE marks the
        // network as open, with no password.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifi.addNetwork(config);
        // Dropping the current network before enabling the new one with disableOthers set to true
        // makes the device switch to the hotspot.
        wifi.disconnect();
        wifi.enableNetwork(networkId, true);
        noticeContainer.removeAllViews();
        noticeContainer.addView(line("Connecting to " + ssid));
        new Thread() {
            @Override
            public void run() {
                String ip = "";
                // Up to ten tries, each allowing up to one second to connect plus half a second of
                // sleep, so about 15 seconds at most. The gateway is read again on every try
                // because the address may not be assigned yet on the first ones.
                for (int attempt = 0; attempt < 10; attempt++) {
                    ip = Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(ip, 5678), 1000);
                        new PrintWriter(socket.getOutputStream(), true).println("Testing");
                        socket.close();
                        // A successful connect and test line end the loop early; after ten
                        // failures the loop simply ends, and the last address read is still passed
                        // on.
                        break;
                    } catch (Exception e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            // An interrupted wait abandons the join without posting anything.
                            return;
                        }
                    }
                }
                final String receiverIp = ip;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MobSend.startSending(activity, receiverIp);
                    }
                });
            }
        }.start();
    }
}
