package com.belnozo.dxusdk;

import android.content.Context;
import android.content.Intent;

import com.belnozo.dxusdk.model.ConfigData;
import com.belnozo.dxusdk.model.WifiConfig;
import com.google.gson.Gson;

/**
 * Pairing requests to DXU, sent like {@link Component}'s messages.
 */
public class PairingConfig {

    /**
     * DXU action: Update Wi-Fi. DXU answers with the broadcast
     * [Package].UPDATE_WIFI to the sender's package, carrying the current network
     * as ConfigData JSON in {@link #DXU_EXTRA_PAIRING_DATA}.
     */
    public static final String DXU_ACTION_UPDATE_WIFI = "UPDATE_WIFI";

    /**
     * DXU action: Pair, with the ConfigData JSON in {@link #DXU_EXTRA_PAIRING_DATA}.
     */
    public static final String DXU_ACTION_PAIR = "PAIR";

    // intent extra
    public static final String DXU_EXTRA_PAIRING_DATA = "PairingData";

    /**
     * Ask DXU for the current Wi-Fi network.
     * @param context current context
     */
    public static void tap2DeployUpdateWifi(Context context) {
        context.sendBroadcast(newIntent(context, DXU_ACTION_UPDATE_WIFI));
    }

    /**
     * Hand pairing data to DXU.
     * @param context current context
     * @param data DXU endpoint and/or Wi-Fi network, a missing part is left null
     */
    public static void pair(Context context, ConfigData data) {
        Intent intent = newIntent(context, DXU_ACTION_PAIR);
        intent.putExtra(DXU_EXTRA_PAIRING_DATA, new Gson().toJson(data));
        context.sendBroadcast(intent);
    }

    /**
     * Hand a Wi-Fi network to DXU.
     * @param context current context
     * @param wifi network to join
     */
    public static void pair(Context context, WifiConfig wifi) {
        ConfigData data = new ConfigData();
        data.wifi = wifi;
        pair(context, data);
    }

    private static Intent newIntent(Context context, String action) {
        Intent intent = new Intent(Component.DXU_BROADCAST_RECEIVER_ACTION);
        intent.setPackage(Component.DXU_PACKAGE);
        intent.putExtra(Component.DXU_EXTRA_ACTION, action);
        intent.putExtra(Component.DXU_EXTRA_PACKAGE, context.getPackageName());
        return intent;
    }

}
