package com.belnozo.dxusdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxusdk.utility.EncryptorDecryptor;

import java.util.UUID;

public class Component {

    //
    // Constants
    //

    /**
     * Version number.
     */
    public static final int VERSION = 0;

    /**
     * Device Utility package name.
     */
    public static final String DXU_PACKAGE = "com.belnozo.dxu";

    /**
     * Registration broadcast action.
     */
    public static final String DXU_BROADCAST_REGISTER_ACTION = DXU_PACKAGE + ".plugin.Registration";

    /**
     * Broadcast action used to send a message to DXU.
     */
    public static final String DXU_BROADCAST_RECEIVER_ACTION = DXU_PACKAGE + ".plugin.Initiator";

    /**
     * Broadcast action to update the deployment status.
     */
    public static final String DXU_ACTION_DEPLOY_STATUS = "com.belnozo.dxu.ACTION_DEPLOY_STATUS";

    /**
     * Registration action: Unregister an intent receiver to DXU.
     */
    public static final String DXU_ACTION_UNREGISTER = "UNREGISTER";

    /**
     * Registration action: Register an intent receiver to DXU.
     */
    public static final String DXU_ACTION_REGISTER = "REGISTER";

    /**
     * DXU action: Apply Settings.
     */
    public static final String DXU_ACTION_APPLY_SETTINGS = "APPLY_SETTINGS";

    /**
     * DXU action: Get Settings.
     */
    public static final String DXU_ACTION_GET_SETTINGS = "GET_SETTINGS";

    /**
     * DXU action: Get Template.
     */
    public static final String DXU_ACTION_GET_TEMPLATE = "GET_TEMPLATE";

    /**
     * DXU action: Get Settings To XML.
     */
    public static final String DXU_ACTION_GET_SETTINGS_XML = "GET_SETTINGS_XML";


    /**
     * Deployment status value: Configuration deployment.
     */
    public static final int DEPLOY_CONFIG = 0;

    /**
     * Deployment status value: Pairing deployment.
     */
    public static final int DEPLOY_PAIRING = 1;

    /**
     * Deployment status value: Update deployment.
     */
    public static final int DEPLOY_UPDATE = 2;

    /**
     * Deployment status value: Plugin deployment.
     */
    public static final int DEPLOY_PLUGIN = 3;

    /**
     * Deployment status value: Installation deployment.
     */
    public static final int DEPLOY_INSTALL = 4;

    // intent extra
    public static final String DXU_EXTRA_ACTION = "Action";
    // intent extra
    public static final String DXU_EXTRA_RECEIVER = "Receiver";
    // intent extra
    public static final String DXU_EXTRA_TEMPLATE = "XML";
    // intent extra
    public static final String DXU_EXTRA_SETTINGS = "XML";
    // intent extra
    public static final String DXU_EXTRA_TASK = "Task";
    // intent extra
    public static final String DXU_EXTRA_TASK_COUNT = "TaskCount";
    // intent extra
    public static final String DXU_EXTRA_PACKAGE = "Package";
    // intent extra
    public static final String DXU_EXTRA_LOCALE = "Locale";
    // intent extra
    public static final String DXU_EXTRA_CIPHER = "EncryptionKey";
    // intent extra
    public static final String DXU_EXTRA_PROGRESS = "Progress";
    // intent extra
    public static final String DXU_EXTRA_MESSAGE = "Message";
    // intent extra
    public static final String DXU_EXTRA_VALUESONLY = "ValuesOnly";

    //
    // Static methods
    //

    public static void sendSettings(Context context, Configuration settings) {

        Intent intent = new Intent(DXU_BROADCAST_RECEIVER_ACTION);
        intent.setPackage(DXU_PACKAGE);

        intent.putExtra(DXU_EXTRA_ACTION, DXU_ACTION_GET_SETTINGS_XML);
        intent.putExtra(DXU_EXTRA_PACKAGE, context.getPackageName());

        String setParamsXML = Serialization.fromConfig(settings);
        String cipher = getEncryptionKey(context);
        setParamsXML = EncryptorDecryptor.encrypt(setParamsXML, cipher);
        intent.putExtra(DXU_EXTRA_SETTINGS, setParamsXML);

        context.sendBroadcast(intent);
    }

    public static void sendTemplate(Context context, Configuration template) {

        Intent intent = new Intent(DXU_BROADCAST_RECEIVER_ACTION);
        intent.setPackage(DXU_PACKAGE);

        intent.putExtra(DXU_EXTRA_ACTION, DXU_ACTION_GET_TEMPLATE);
        intent.putExtra(DXU_EXTRA_PACKAGE, context.getPackageName());

        String templateXML = Serialization.fromConfig(template);
        String cipher = getEncryptionKey(context);
        templateXML = EncryptorDecryptor.encrypt(templateXML, cipher);
        intent.putExtra(DXU_EXTRA_TEMPLATE, templateXML);

        context.sendBroadcast(intent);
    }

    public static Configuration getConfigData(Context context, String intentData) {

        String data = EncryptorDecryptor.decrypt(intentData, getEncryptionKey(context));
        return Serialization.toConfig(data);
    }

    public static void register(Context context, String action) {

        String encryptionKey = getEncryptionKey(context);
        storeEncryptionKey(context, encryptionKey);

        Intent intent = new Intent(DXU_BROADCAST_RECEIVER_ACTION);
        intent.setPackage(DXU_PACKAGE);
        intent.putExtra(DXU_EXTRA_ACTION, DXU_ACTION_REGISTER);
        intent.putExtra(DXU_EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(DXU_EXTRA_RECEIVER, action);
        intent.putExtra(DXU_EXTRA_CIPHER, encryptionKey);
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context, String action) {

        Intent intent = new Intent(DXU_BROADCAST_RECEIVER_ACTION);
        intent.putExtra(DXU_EXTRA_ACTION, DXU_ACTION_UNREGISTER);
        intent.putExtra(DXU_EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(DXU_EXTRA_RECEIVER, action);
        context.sendBroadcast(intent);
    }


    static private void storeEncryptionKey(Context context, String key) {

        SharedPreferences settings = context.getSharedPreferences("DXU_Key", Context.MODE_PRIVATE);
        settings.edit()
            .putString(context.getPackageName() + ":KEY", key)
            .commit();
    }

    static private String getEncryptionKey(Context context) {

        SharedPreferences settings = context.getSharedPreferences("DXU_Key", Context.MODE_PRIVATE);
        return settings.getString(context.getPackageName() + ":KEY", UUID.randomUUID().toString());
    }


    public static boolean isActionReceiveSettings(Intent intent) {
        return isAction(intent, DXU_ACTION_APPLY_SETTINGS);
    }

    public static boolean isActionSendSettings(Intent intent) {
        return isAction(intent, DXU_ACTION_GET_SETTINGS);
    }

    public static boolean isActionSendTemplate(Intent intent) {
        return isAction(intent, DXU_ACTION_GET_TEMPLATE);
    }


    private static boolean isAction(Intent intent, String action) {

        String intentAction = null;

        if ((intent != null) && (action != null)) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
                intentAction = extras.getString(Component.DXU_EXTRA_ACTION);
            }
        }

        return intentAction != null && intentAction.equals(action);
    }


    /**
     * Signal DXU a deployment state has changed.
     * @param context current context
     * @param action one of {@link #DEPLOY_CONFIG}, {@link #DEPLOY_PAIRING}, {@link #DEPLOY_UPDATE}, {@link #DEPLOY_PLUGIN}, {@link #DEPLOY_INSTALL}
     * @param progress progress value
     * @param task index of current task
     * @param taskCount total number of tasks
     */
    public static void deployStatus(Context context, int action, int progress, int task, int taskCount) {
        Intent intent = new Intent(DXU_ACTION_DEPLOY_STATUS);
        intent.setComponent(new ComponentName(DXU_PACKAGE, DXU_PACKAGE + ".DeployStatus"));
        intent.putExtra(DXU_EXTRA_ACTION, action);
        intent.putExtra(DXU_EXTRA_PROGRESS, progress);
        intent.putExtra(DXU_EXTRA_TASK, task);
        intent.putExtra(DXU_EXTRA_TASK_COUNT, taskCount);
        int flags = intent.getFlags();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

        // also send the status as a broadcast intent
        try {
            intent.setFlags(flags);
            intent.setComponent(null);
        } catch(NullPointerException ex) {}
        context.sendBroadcast(intent, DXU_PACKAGE + ".PLUGIN");
    }

    /**
     * Signal DXU a deployment state has changed.
     * @param context current context
     * @param action one of {@link #DEPLOY_CONFIG}, {@link #DEPLOY_PAIRING}, {@link #DEPLOY_UPDATE}, {@link #DEPLOY_PLUGIN}, {@link #DEPLOY_INSTALL}
     * @param progress progress value
     * @param task index of current task
     * @param taskCount total number of tasks
     * @param message extra message
     */
    public static void deployStatus(Context context, int action, int progress, int task, int taskCount, String message) {
        Intent intent = new Intent(DXU_ACTION_DEPLOY_STATUS);
        intent.setComponent(new ComponentName(DXU_PACKAGE, DXU_PACKAGE + ".DeployStatus"));
        intent.putExtra(DXU_EXTRA_ACTION, action);
        intent.putExtra(DXU_EXTRA_PROGRESS, progress);
        intent.putExtra(DXU_EXTRA_TASK, task);
        intent.putExtra(DXU_EXTRA_TASK_COUNT, taskCount);
        intent.putExtra(DXU_EXTRA_MESSAGE, message);
        int flags = intent.getFlags();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

        // also send the status as a broadcast intent
        try {
            intent.setFlags(flags);
            intent.setComponent(null);
        } catch(NullPointerException ex) {}
        context.sendBroadcast(intent, DXU_PACKAGE + ".PLUGIN");
    }

}
