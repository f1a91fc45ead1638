/*
 * Publishes the network section of a settings provider: Wi-Fi, Ethernet and Bluetooth fields, each
 * group registered in onCreate only when persistence storage reports that radio as enabled.
 * Broadcast receivers, the WifiSettingsHelper listener callbacks, the scaler-board option listener
 * and the cable-event receiver change field flags and summaries, then call notifyFieldChanged or
 * notifyFieldValueChanged so the screen reads them again. Reads go through getFieldValue and
 * getFieldOptions, and writes through setFieldValue and executeAction; all four dispatch on the
 * field or action ID string. Ethernet IP and proxy settings are cached in mInetAddrSettings and
 * mProxySettings and pushed to EthernetManager by setEthernetConfiguration. EthSyncConfigRunnable
 * syncs them again on the "statusUpdater" thread two seconds after start-up or after a link
 * change, so that thread must exist before initWifi and initEthernet run.
 */
package com.norletor.networksettingsprovider;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.INetworkManagementService;
import android.os.ISMARTNetworkService;
import android.os.RemoteException;
import android.os.SMARTBuild;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.settingslib.wifi.AccessPoint;
import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.EcoDesignSettings;
import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.hardware.Hardware;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.settingsprovider.network.InetAddrSettings;
import com.norletor.settingsprovider.network.ProxySettings;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also receives callbacks from WifiSettingsHelper, which initWifi creates with this instance as
 * its listener.
 */
public class NetworkStatusSettingsProvider extends BaseSMARTSettingProvider implements WifiSettingsHelper.WifiStateListener
{
    /**
     * Last known Ethernet link state. onCreate and updateEthernetLinkState write it, and
     * EthSyncConfigRunnable reads it on the background looper, so it is held in an AtomicBoolean.
     * It starts false.
     */
    private AtomicBoolean mHasEthConnection = new AtomicBoolean();
    /**
     * Holds the inverse of the last value passed to setEthernetFieldsAccessible. It is true while
     * the link is down, and its value is copied into the Disabled flag of the Ethernet mode and
     * proxy fields.
     */
    private AtomicBoolean mEthConfigReadonly = new AtomicBoolean();

    /**
     * Null when the Wi-Fi radio is disabled, so every Wi-Fi path either checks it for null or is
     * reached only when mWifiRadioEnabled is true.
     */
    private WifiSettingsHelper wifiHelper;
    private FieldInfoResource wifiEnabledField;
    private FieldInfoResource wifiFieldInfo;
    /**
     * Shown only while Wi-Fi is on; onWifiEnabled and onWifiIntermediateState toggle its Invisible
     * flag.
     */
    private FieldInfoResource wifiFieldConnect;
    /**
     * Created only on the 995 platform for an admin user; every use repeats that same check before
     * touching it.
     */
    private FieldInfoResource wifiFieldTether;
    /**
     * Starts hidden and disabled; updateWifiRoamingField reveals it only when the hardware reports
     * roaming as available.
     */
    private FieldInfoResource wifiRoamingField;

    /**
     * ethFieldAdvanced, ethFieldMode and ethFieldProxy are created together, only for the owner
     * user on a non-Legacy module or a BSq board, so a null ethFieldMode means all three are
     * absent.
     */
    private FieldInfoResource ethFieldAdvanced;
    private FieldInfoResource ethFieldInfo;
    private FieldInfoResource ethFieldMode;
    private FieldInfoResource ethFieldProxy;
    /**
     * Created only on the Dragon and Casper models; updateWOLEnabledSummary relies on it, so the
     * wol_enable_status field exists only there.
     */
    private FieldInfoResource wolEnabledField;

    /**
     * Used on boards that are not scaler boards, where it replaces the toggle and connect fields
     * below.
     */
    private FieldInfoResource btFieldInfo;
    /**
     * btFieldConnect and btEnabledField are created only on scaler boards.
     */
    private FieldInfoResource btFieldConnect;
    private FieldInfoResource btEnabledField;

    /**
     * NetworkInfo from the most recent NETWORK_STATE_CHANGED broadcast. It stays null until the
     * first such broadcast, which postWiFiUpdate and getFieldOptions both allow for.
     */
    private NetworkInfo lastNetworkInfo;
    /**
     * Single background looper shared by wifiHelper, mWorkHandler and mBgHandler.
     */
    private HandlerThread handlerThread;
    private UserManager mUserManager;
    private Handler mWorkHandler;

    private SharedPreferences lockDownPref;
    /**
     * Created only by initEthernet. getEthernetIfaceName and hasEthernetLink dereference it, so
     * they may run only after Ethernet was initialised.
     */
    private ScalerSettings mScalerSettings;

    /**
     * Non-null only after initBluetooth, so the Bluetooth branches of getFieldValue and
     * setFieldValue need the Bluetooth radio to be enabled.
     */
    private BluetoothSettingsHelper mBluetoothHelper;
    /**
     * Present only on AMx and 811 models for the owner user. When present, IP and proxy edits made
     * while the cable is unplugged are stored through it instead of being applied.
     */
    private EthernetSettingsHelper ethHelper;
    /**
     * Binder proxy used for the Ethernet interface name and link state; remote failures are caught
     * and replaced by defaults.
     */
    private ISMARTNetworkService mNetworkService;
    private EthernetManager mEthManager;
    private BroadcastReceiver mSleepReceiver;

    /**
     * Cached Ethernet IP and proxy settings. The save methods and EthSyncConfigRunnable replace
     * them, and setEthernetConfiguration always receives both together.
     */
    private InetAddrSettings mInetAddrSettings;
    private ProxySettings mProxySettings;

    /**
     * Created in onCreate whenever any radio is enabled, before mReceiver is registered, so the
     * receiver and the sync runnable can call it.
     */
    private MixpanelNetworkStatistic mxpStatistic;

    /**
     * Exists only for the owner user. When it is null, updateEthernetLinkState skips the delayed
     * configuration sync.
     */
    private Handler mBgHandler;
    /**
     * Set in initWifi, so it stays false when the Wi-Fi radio is disabled and the tether code
     * paths are skipped.
     */
    private boolean mIsAdminUser;
    private EthSyncConfigRunnable mEthSyncAction;

    public NetworkStatusSettingsProvider()
    {
        // Passes the section's display-name resource to the base provider.
        super(R.string.display_name_network_status_section);
    }

    /**
     * These default to true. onCreate overwrites them only when persistence storage can be
     * created, so if it is null all three radios are treated as enabled.
     */
    private boolean mBluetoothRadioEnabled = true;
    private boolean mWifiRadioEnabled = true;
    private boolean mEthernetEnabled = true;

    /**
     * Refreshes Bluetooth field visibility as a side effect, then reports the section as disabled
     * only when all three radios are off. Example: Wi-Fi off, Ethernet off, Bluetooth on gives
     * false.
     */
    @Override
    protected boolean isDisabledSection()
    {
        if (mBluetoothRadioEnabled)
        {
            updateBluetoothVisibility();
        }

        return !(mWifiRadioEnabled || mEthernetEnabled || mBluetoothRadioEnabled);
    }

    /**
     * Order matters here: the handler thread is started before the init methods that use its
     * looper, radio flags are read before fields are registered, and receivers are registered last
     * so their callbacks find the fields and mxpStatistic in place. It always returns true.
     */
    @Override
    public boolean onCreate()
    {
        super.onCreate();

        final Context context = getContext();

        // Runs before MixpanelNetworkStatistic is created further down.
        MixPanelWrapper.initializeCommonData(context);

        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // The thread is started before getLooper is called, so the looper exists for the handler
        // and the helpers built below.
        handlerThread = new HandlerThread("statusUpdater");
        handlerThread.start();
        mWorkHandler = new Handler(handlerThread.getLooper());

        // The provider as a whole stays accessible under lockdown; individual fields choose their
        // own lockdown behaviour.
        setProviderLockdownBehavior(LockdownBehavior.Accessible);
        lockDownPref = getContext().getSharedPreferences("wifi lockdown pref", Context.MODE_PRIVATE);

        // These checks only log; nothing below depends on their outcome.
        if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0))
        {
            Log.d("NetworkStatusProvider", "This is a system application");
        }
        else
        {
            Log.d("NetworkStatusProvider", "This is not a system application");
        }

        Context applicationContext = context.getApplicationContext();
        int permissionCheck = applicationContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("NetworkStatusProvider", "I have android.permission.ACCESS_COARSE_LOCATION");
        }
        else
        {
            Log.d("NetworkStatusProvider", "I do not have android.permission.ACCESS_COARSE_LOCATION");
        }

        // The name is looked up through ServiceManager; every later call through the proxy catches
        // RemoteException.
        mNetworkService = ISMARTNetworkService.Stub.asInterface(ServiceManager.getService("SMARTNetworkService"));

        SMARTPersistenceStorage persistenceStorageService = SMARTPersistenceStorage.create(context);
        if (persistenceStorageService != null)
        {
            mBluetoothRadioEnabled = persistenceStorageService.isBluetoothRadioEnabled();
            mWifiRadioEnabled = persistenceStorageService.isWifiRadioEnabled();
            mEthernetEnabled = persistenceStorageService.isEthernetEnabled();
        }
        else
        {
            Log.d("NetworkStatusProvider", "SMARTPersistenceStorage service is null");
        }

        if (mWifiRadioEnabled)
        {
            initWifi();
        }

        if (mEthernetEnabled)
        {
            initEthernet();
            // The link state is read only after initEthernet returns, because hasEthernetLink
            // needs mScalerSettings. During initEthernet the flag is still false, so the Ethernet
            // config fields start read-only until an update or the sync runnable corrects them.
            mHasEthConnection.set(hasEthernetLink());
        }

        if (mBluetoothRadioEnabled)
        {
            initBluetooth();
        }

        setIconResource(R.drawable.ic_assessment_white);

        // mReceiver is registered only when at least one radio is enabled, and its filter holds
        // only the actions of the enabled radios.
        if (mWifiRadioEnabled || mEthernetEnabled || mBluetoothRadioEnabled)
        {
            final IntentFilter filter = new IntentFilter();
            if (mWifiRadioEnabled)
            {
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            }

            if (mEthernetEnabled)
            {
                // Ethernet listens to the general connectivity broadcast; mReceiver keeps only
                // events whose network type is Ethernet.
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }

            if (mBluetoothRadioEnabled)
            {
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            }

            // Only the Wi-Fi and Bluetooth toggles take lockdown behaviour from shared lockdown
            // data. The immediate call applies the current state without waiting for the first
            // broadcast.
            if (mWifiRadioEnabled || mBluetoothRadioEnabled)
            {
                registerLockdownObserver();
                onLockdownUpdate();
            }

            mxpStatistic = new MixpanelNetworkStatistic(context);

            getContext().registerReceiver(mReceiver, filter);
        }

        // This second receiver is registered only when the Wi-Fi radio is enabled; it handles
        // screen-on and the Wi-Fi toggle state.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        if (mWifiRadioEnabled)
        {
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            mSleepReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    final String action = intent.getAction();
                    if (action.equals(Intent.ACTION_SCREEN_ON))
                    {
                        // Five seconds after the screen turns on, the Wi-Fi toggle is refreshed
                        // from the real radio state on every model except iQM995.
                        mSleepHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(SMARTBuild.MODEL != ModelType.iQM995)
                                {
                                    onWifiEnabled(wifiHelper.isWifiEnabled());
                                }
                            }
                        }, 5000);
                    }


                    // Both receivers get this action: this one drives the toggle's Disabled flag,
                    // while mReceiver drives the status field.
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
                    {
                        if (wifiHelper.isWifiScanStarted())
                        {
                            // Skip UI updates while a Wi-Fi scan is in progress.
                            return;
                        }

                        final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                        Log.d("NetworkStatusProvider", "Wifi scan is not started: state = " + state);
                        // Only the settled states call onWifiEnabled with the helper's actual
                        // state. Enabling, disabling or unknown go to onWifiIntermediateState,
                        // which disables the toggle until a settled state arrives.
                        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED)
                        {
                            onWifiEnabled(wifiHelper.isWifiEnabled());
                        }
                        else
                        {
                            onWifiIntermediateState();
                        }
                    }
                }
            };

            getContext().registerReceiver(mSleepReceiver, intentFilter);
        }

        return true;
    }

    /**
     * Creates the helper on the shared background looper with this provider as listener, then
     * registers the visible fields and the hidden data fields. The visibility flags set at the end
     * depend on whether Wi-Fi is on right now.
     */
    private void initWifi()
    {
        wifiHelper = new WifiSettingsHelper(getContext(), handlerThread.getLooper(), this);

        mIsAdminUser = mUserManager.isAdminUser();
        
        wifiEnabledField = addField(FieldInfo.Type.Boolean, "WifiEnabled", R.string.network_status_wifi_category,
            R.string.network_status_wifi_category).withDisplayType("wifistatus").withLockdownBehavior(LockdownBehavior.Accessible);

        // The title resource is 0, so this status row has no title of its own.
        wifiFieldInfo = addField(FieldInfo.Type.Action, "CurrentWifiStatus", 0, R.string.network_status_wifi_category).withDisplayType("accesspointstatus");

        wifiFieldConnect = addField(FieldInfo.Type.Action, "ConnectToWireless", R.string.wifi_connect_to, R.string.network_status_wifi_category)
            .withDisplayType("wificonnectto").withLockdownBehavior(LockdownBehavior.Accessible);

        // The tether field exists only on the 995 platform for admin users; later code checks the
        // same pair of conditions before using wifiFieldTether.
        boolean isPlatform995 = SMARTBuild.MODEL.isPlatform995();

        if (isPlatform995 && mIsAdminUser)
        {
            wifiFieldTether = addField(FieldInfo.Type.Action, "WifiHotspot", R.string.wifi_hotspot, R.string.network_status_wifi_category);
        }

        // These hidden fields carry no UI. They are IDs that getFieldOptions, getFieldValue,
        // setFieldValue and executeAction answer to, so the screen can fetch lists and run Wi-Fi
        // actions through the provider.
        addField(FieldInfo.Type.Choice, "WifiAccessPoints", 0).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Boolean, "allowedProxyAutoConfig", 0).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Choice, "WifiConfiguredNetworks", 0).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Number, "WifiState", R.string.wifi_state).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Action, "ConnectWifiConfig", R.string.connect_action).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Action, "SaveWifiConfig", R.string.save_action).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Action, "ForgetWifiConfig", R.string.forget_action).setFlag(SettingsContract.FieldFlag.Invisible, true);
        addField(FieldInfo.Type.Boolean, "WifiScanEnabled", 0).setFlag(SettingsContract.FieldFlag.Invisible, true);

        // Added only when the hardware property names an activity to launch.
        if (shouldShowAdvancedWifiSettings())
        {
            addField(FieldInfo.Type.Action, "AdvancedWifiSettings", R.string.advanced_wifi_action);
        }

        // Starts hidden and disabled. updateToggleSummary below calls updateWifiRoamingField,
        // which can reveal the field, so wifiRoamingField must be set up first.
        wifiRoamingField = addField(FieldInfo.Type.Boolean, "WifiRoaming", R.string.wifi_roaming)
                .withLockdownBehavior(LockdownBehavior.Disabled);
        wifiRoamingField.setFlag(SettingsContract.FieldFlag.Invisible, true);
        wifiRoamingField.setFlag(SettingsContract.FieldFlag.Disabled, true);

        // The info row starts hidden while Wi-Fi is on, and the connect row is shown only while
        // Wi-Fi is on. updateWifiStatusFields later sets the info row from the connection state.
        wifiFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, wifiHelper.isWifiEnabled());
        wifiFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, !wifiHelper.isWifiEnabled());

        if (isPlatform995 && mIsAdminUser)
        {
            wifiFieldTether.setFlag(SettingsContract.FieldFlag.Invisible, !wifiHelper.isWifiEnabled());
        }

        // Must run after wifiEnabledField and wifiRoamingField are created, since it changes both.
        updateToggleSummary();

        Log.d("NetworkStatusProvider", "initWifi()");
    }

    private Hardware.Status getWifiRoamingStatus()
    {
        return Hardware.statusValue("wifi.roaming");
    }

    /**
     * The persisted system property wins over the hardware default. Example: property unset and
     * hardware default on gives true; property "false" gives false whatever the default.
     */
    private boolean isRoamingAllowed()
    {
        Hardware.Status roaming = getWifiRoamingStatus();
        boolean result = SystemProperties.getBoolean("persist.wifi.roaming",
                                                     roaming.isDefaultOn());
        Log.i("NetworkStatusProvider", "WiFi-Roaming is: " + 
              (result ? "ON" : "OFF") +
              ", hardware default: " +
              roaming.toString());
        return result;
    }

    private void updateWifiRoamingField()
    {
        // Null-safe form: with no helper, Wi-Fi counts as off and the roaming field is hidden.
        updateWifiRoamingField(wifiHelper != null && wifiHelper.isWifiEnabled());
    }

    /**
     * Acts only when the hardware reports roaming as available; otherwise the field keeps its
     * initial hidden and disabled flags. When available, it is visible while Wi-Fi is on and
     * disabled when the hardware says the user may not change it.
     */
    private void updateWifiRoamingField(boolean wifiIsEnabled)
    {
        Hardware.Status roaming = getWifiRoamingStatus();
        if(roaming.isAvailable())
        {
            wifiRoamingField.setFlag(SettingsContract.FieldFlag.Invisible,
                                     !wifiIsEnabled);
            wifiRoamingField.setFlag(SettingsContract.FieldFlag.Disabled, 
                                     !roaming.isUserChangeable());
            notifyFieldChanged(wifiRoamingField.getID(), VariableFieldAttr.Flags);
        }
    }

    private void registerLockdownObserver()
    {
        // Each lockdown-change broadcast reapplies the current lockdown choices to the Wi-Fi and
        // Bluetooth toggles.
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onLockdownUpdate();
            }
        };

        getContext().registerReceiver(receiver, new IntentFilter("norletor.action.common_settings_ui.lockdown_change"));
    }

    /**
     * When not locked it returns at once and leaves the current lockdown behaviours as they are.
     * When locked, each toggle becomes Accessible or Disabled according to shared lockdown data.
     * The null checks are needed because each toggle exists only for its radio, and the Bluetooth
     * toggle only on scaler boards.
     */
    private void onLockdownUpdate()
    {
        Boolean isLocked = LockdownSharedData.isLocked(getContext());
        Log.d("NetworkStatusProvider", "Updating lockdown UI " + isLocked.toString());

        if (!isLocked)
        {
            return;
        }
        else
        {
            if (wifiEnabledField != null)
            {
                if (LockdownSharedData.getLockdownWifiEnabled(getContext()))
                {
                    wifiEnabledField.withLockdownBehavior(LockdownBehavior.Accessible);
                }
                else
                {
                    wifiEnabledField.withLockdownBehavior(LockdownBehavior.Disabled);
                }
            }

            if (btEnabledField != null)
            {
                if (LockdownSharedData.getLockdownBluetoothEnabled(getContext()))
                {
                    btEnabledField.withLockdownBehavior(LockdownBehavior.Accessible);
                }
                else
                {
                    btEnabledField.withLockdownBehavior(LockdownBehavior.Disabled);
                }
            }
        }
    }

    /**
     * Creates and subscribes the scaler settings first, because the interface-name and link
     * queries used by later steps depend on them. It then reads the current IP and proxy config,
     * schedules the owner-only sync, and registers fields according to module type and model.
     */
    private void initEthernet()
    {
        mScalerSettings = new ScalerSettings();
        mScalerSettings.subscribe();

        mEthManager = (EthernetManager) getContext().getSystemService(Context.ETHERNET_SERVICE);
        // With this helper present, unplugged-cable edits are stored for later instead of being
        // applied straight away.
        if ((SMARTBuild.MODEL.isAMx() || SMARTBuild.MODEL.isPlatform811()) && SMARTUserHandle.isOwnerUser())
        {
            ethHelper = new EthernetSettingsHelper(getContext());
        }

        // Both getters fall back when mEthManager is null: IP to DHCP and proxy to null.
        mProxySettings = getEthernetProxyConfiguration();
        mInetAddrSettings = getEthernetIpConfiguration();

        final boolean configSyncAllowed = SMARTUserHandle.isOwnerUser();
        if (configSyncAllowed)
        {
            mEthSyncAction = new EthSyncConfigRunnable(this);
            mBgHandler = new Handler(handlerThread.getLooper());
            // The first sync runs two seconds after start-up on the background looper.
            mBgHandler.postDelayed(mEthSyncAction, 2000L);

            // On 811 the interface is reset to DHCP with no proxy at start-up. The pending sync
            // then restores saved settings if a link is present.
            if (SMARTBuild.MODEL.isPlatform811())
            {
                setEthernetConfiguration(InetAddrSettings.createDHCP(), ProxySettings.createNoProxy());
            }
        }

        // Still false here, because onCreate stores the real link state only after this method
        // returns.
        boolean ethernetConnected = mHasEthConnection.get();

        // Status fields exist for every non-Legacy module and for BSq boards; the editable mode
        // and proxy fields also require the owner user.
        if (SMARTPersistenceStorage.getModuleType(getContext())!= ModuleType.Legacy || mScalerSettings.isBSq())
        {
            if (configSyncAllowed)
            {
            ethFieldAdvanced = addField(FieldInfo.Type.Action, "ethernetadvanced",
                    R.string.network_ethernet_advanced_title, R.string.network_status_ethernet_category)
                    .withDisplayType("advancednetwork");

            // Mode and proxy start hidden; their summaries come from the cached settings read
            // above.
            ethFieldMode = addField(FieldInfo.Type.Action, "ethernetmode",
                    R.string.network_status_ethernet_mode, R.string.network_status_ethernet_category)
                    .withSummary(getHumanReadableEthernetMode())
                    .withDisplayType("ethernetmode")
                    .withFlags(SettingsContract.FieldFlag.Invisible);

            ethFieldProxy = addField(FieldInfo.Type.Action, "ethernetproxy",
                    R.string.network_status_ethernet_proxy, R.string.network_status_ethernet_category)
                    .withSummary(getHumanReadableEthernetProxy())
                    .withDisplayType("ethernetproxy")
                    .withFlags(SettingsContract.FieldFlag.Invisible);
            }

            ethFieldInfo = addField(FieldInfo.Type.Action, "ethernetstatus", 0, R.string.network_status_ethernet_category)
                    .withIconResource(R.drawable.ic_settings_ethernet).withDisplayType("multilinestatus");
        }

        // Dragon shows the Wake-on-LAN toggle and status, while Casper registers the same IDs as
        // invisible. Both take their default from the country code.
        if (mScalerSettings.isDragon())
        {
            wolEnabledField = addField(FieldInfo.Type.Boolean, "wol_enable_status",
                    R.string.network_status_wol_category, R.string.network_status_wol_ethernet_category)
                    .withDefault(EcoDesignSettings.isWakeOnLanDefaultSetToEnableWithCountryOf(EcoDesignSettings.getCountryCode()));

            addField(FieldInfo.Type.Action, "wolethernetstatus", 0, R.string.network_status_wol_ethernet_category)
                    .withIconResource(R.drawable.ic_settings_ethernet).withDisplayType("multilinestatus");
        }

        if (mScalerSettings.isCasper())
        {
            wolEnabledField = addField(FieldInfo.Type.Boolean, "wol_enable_status",
                    R.string.network_status_wol_category, R.string.network_status_wol_ethernet_category)
                    .withDefault(EcoDesignSettings.isWakeOnLanDefaultSetToEnableWithCountryOf(EcoDesignSettings.getCountryCode()))
                    .withFlags(SettingsContract.FieldFlag.Invisible);
            addField(FieldInfo.Type.Action, "wolethernetstatus", 0, R.string.network_status_wol_ethernet_category)
                    .withIconResource(R.drawable.ic_settings_ethernet).withDisplayType("multilinestatus")
                    .withFlags(SettingsContract.FieldFlag.Invisible);
        }

        // BSq boards also show the panel's own address, which ScalerSettings provides.
        if (mScalerSettings.isBSq())
        {
            addField(FieldInfo.Type.Action, "panelethernetstatus", 0, R.string.network_status_panel_ethernet_category)
                    .withIconResource(R.drawable.ic_settings_ethernet).withDisplayType("multilinestatus");
        }

        // Cable events come only for BSq boards or scaler boards, and only for the owner user;
        // each one makes updateEthernetLinkState query the link again.
        if (SMARTUserHandle.isOwnerUser() && (mScalerSettings.isBSq() || SMARTBuild.MODEL.isScalerBoard()))
        {
            final IntentFilter ethFilter = new IntentFilter();
            ethFilter.addAction("com.android.server.smartnetwork.BSQ_ETH_CABLE_CONNECTED");
            ethFilter.addAction("com.android.server.smartnetwork.BSQ_ETH_CABLE_DISCONNECTED");
            getContext().registerReceiver(mEthLinkReceiver, ethFilter);
        }

        // Disables the mode and proxy fields at first, since ethernetConnected is false at this
        // point.
        setEthernetFieldsAccessible(ethernetConnected);

        Log.d("NetworkStatusProvider", "initEthernet()");
    }

    /**
     * The helper is created only once. Scaler boards get a toggle and a connect entry; other
     * boards get a read-only status row that is visible only while Bluetooth is on.
     */
    private void initBluetooth()
    {
        if (mBluetoothHelper == null)
        {
            mBluetoothHelper = new BluetoothSettingsHelper();
        }

        if (SMARTBuild.MODEL.isScalerBoard())
        {
            btEnabledField = addField(FieldInfo.Type.Boolean, "BluetoothEnabled", R.string.network_status_bluetooth_category,
                    R.string.network_status_bluetooth_category)
                .withDisplayType("bluetoothstatus").withIconResource(R.drawable.ic_bluetooth_white)
                .withLockdownBehavior(LockdownBehavior.Accessible);

            btFieldConnect = addField(FieldInfo.Type.Action, "ConnectToBtDevice", R.string.bt_connect_to, R.string.network_status_bluetooth_category)
                .withDisplayType("bluetoothconnectto").withLockdownBehavior(LockdownBehavior.Accessible);

            // Applies NoIQ mode at once so the fields start hidden if it is on.
            updateBluetoothVisibility();

        }
        else
        {
            btFieldInfo = addField(FieldInfo.Type.Action, "bluetoothstatus", 0,
                    R.string.network_status_bluetooth_category).withIconResource(R.drawable.ic_bluetooth_white)
                    .withDisplayType("multilinestatus");

            btFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, !mBluetoothHelper.isBluetoothEnable());
        }

        Log.d("NetworkStatusProvider", "initBluetooth()");
    }

    /**
     * Does anything only on scaler boards, the only boards that have these two fields.
     * isDisabledSection calls it on every section check, so changes to NoIQ mode are picked up
     * there.
     */
    private void updateBluetoothVisibility()
    {
        if (SMARTBuild.MODEL.isScalerBoard())
        {
            boolean isNoIqMode = CommonFrameworkUtils.isNoIqEnabled(getContext());
            // Hiding "Bluetooth" section and "Connect To..." title if NoIQ mode is switched on.
            btEnabledField.setFlag(SettingsContract.FieldFlag.Invisible, isNoIqMode);
            btFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, isNoIqMode);
        }
    }

    @Override
    protected int getPriorityInCategory()
    {
        // Order of this section within the "network" category.
        return 200;
    }

    @Override
    protected String getCategoryID()
    {
        return "network";
    }

    /**
     * Returns an empty list for unknown IDs. The access-point, configured-network and certificate
     * branches return the helper's list directly, or null when there is no Wi-Fi helper.
     */
    @Override
    public List<SettingsExtendedOption> getFieldOptions(String field)
    {
        List<SettingsExtendedOption> result = new ArrayList<>();
        // Short-circuit: hasEthernetLink, which needs mScalerSettings, is called only when
        // Ethernet was initialised. It is a binder call made on every options request.
        boolean conn = mEthernetEnabled && hasEthernetLink();

        Resources res = getContext().getResources();

        if (field.equals("CurrentWifiStatus"))
        {
            // The current access point is looked up from the last NetworkInfo broadcast, which may
            // still be null.
            AccessPoint ap = wifiHelper != null ? wifiHelper.getCurrentAccessPoint(lastNetworkInfo) : null;
            if (ap != null)
            {
                boolean isReachable = ap.isReachable();
                // An access point that is not reachable yields an empty list instead of a partial
                // entry.
                if (!isReachable)
                {
                    Log.w("NetworkStatusProvider", "unable to determine signal level");
                    return result;
                }

                AccessPointInfo option = new AccessPointInfo(ap, wifiHelper.getNetworkCapabilities());
                result.add(option);
            }
            else
            {
                // With no current access point, the info row is hidden and the screen is told, but
                // only if it was visible, to avoid repeated notifications.
                if(wifiFieldInfo != null && !wifiFieldInfo.isInvisible())
                {
                    Log.d("NetworkStatusProvider", "Wi-Fi change UI invisible");
                    wifiFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, true);
                    notifyFieldChanged(wifiFieldInfo.getID(), VariableFieldAttr.Flags);
                }
            }
        }
        else if (field.equals("WifiAccessPoints"))
        {
            return (wifiHelper != null ? wifiHelper.getAccessPointList() : null);
        }
        else if (field.equals("WifiConfiguredNetworks"))
        {
            return (wifiHelper != null ? wifiHelper.getNetworkList() : null);
        }
        else if (field.startsWith("CertsByPrefix_"))
        {
            // The rest of the ID is the certificate prefix; "CertsByPrefix_ABC" asks for
            // certificates with prefix "ABC".
            String prefix = field.substring("CertsByPrefix_".length());
            return (wifiHelper != null ? wifiHelper.getCertsByPrefix(prefix) : null);
        }
        else if (field.equals("ethernetstatus"))
        {
            // The MAC is always listed; the IP row is added only while the link is up.
            result.add(new BasicSettingOption(res.getString(R.string.mac_address), getEthernetMacAddress(getEthernetIfaceName())));

            if (conn)
                result.add(new BasicSettingOption(res.getString(R.string.ip_address), getEthernetIPAddress(getEthernetIfaceName())));
        }
        else if (field.equals("panelethernetstatus"))
        {
            result.add(new BasicSettingOption(res.getString(R.string.mac_address), mScalerSettings.getScalerMAC()));
            result.add(new BasicSettingOption(res.getString(R.string.ip_address), mScalerSettings.getScalerIP()));
        }
        else if (field.equals("wolethernetstatus"))
        {
            // Wake-on-LAN status always reports the MAC of eth1, whatever getEthernetIfaceName
            // returns.
            result.add(new BasicSettingOption(res.getString(R.string.mac_address), getEthernetMacAddress("eth1")));
        }
        else if (field.equals("bluetoothstatus"))
        {
            result.add(new BasicSettingOption(res.getString(R.string.bluetooth_address), getBluetoothAddress()));
        }
        else if (field.equals("ethernetmode"))
        {
            // With the helper and no link, the saved config is shown instead of the live platform
            // config, the same split that executeAction uses when storing edits. The proxy branch
            // below works the same way.
            if (ethHelper != null && !conn)
            {
                result.add(ethHelper.restoreIpSettings());
            }
            else
            {
                result.add(getEthernetIpConfiguration());
            }

        }
        else if (field.equals("ethernetproxy"))
        {
            if (ethHelper != null && !conn)
            {
                result.add(ethHelper.restoreProxySettings());
            }
            else
            {
                result.add(getEthernetProxyConfiguration());
            }
        }

        return result;
    }

    /**
     * Returns null for IDs it does not handle, including action fields. Any ID that does not
     * return early falls through to a Wi-Fi status refresh, so reading such fields also refreshes
     * the status row.
     */
    @Override
    public Object getFieldValue(String field)
    {
        Log.d("NetworkStatusProvider", "getFieldValue(" + field + ")");
        if (field.equals("WifiState"))
        {
            return wifiHelper != null ? wifiHelper.getWifiState() : null;
        }
        else if (field.equals("WifiEnabled"))
        {
            if (wifiHelper == null)
            {
                return null;
            }

            // The helper's last recorded state is returned. If it differs from the physical state,
            // a switch is still in progress, so the toggle is disabled until onWifiEnabled clears
            // the flag.
            boolean isEnabled = wifiHelper.isWifiEnabledLastTime();
            boolean isEnabledPhysically = wifiHelper.isWifiEnabled();

            if (isEnabledPhysically != isEnabled)
            {
                Log.d("NetworkStatusProvider", "getFieldValue. update wifi enabled field attribute "
                        + SettingsContract.FieldFlag.Disabled + " " + wifiEnabledField.isDisabled());

                wifiEnabledField.setFlag(SettingsContract.FieldFlag.Disabled, true);
                notifyFieldChanged(wifiEnabledField.getID(), VariableFieldAttr.Flags);
            }
            updateToggleSummary();
            return isEnabled;
        }
        else if (field.equals("allowedProxyAutoConfig"))
        {
            return true;
        }
        else if (field.equals("BluetoothEnabled"))
        {
            // Reading the Bluetooth toggle also re-enables it and updates its summary and connect
            // row; mBluetoothHelper is non-null only when the Bluetooth radio was initialised.
            updateBluetoothStatusFields(mBluetoothHelper.isBluetoothEnable());
            return mBluetoothHelper.isBluetoothEnable();
        }
        else if (field.equals("ConnectToBtDevice"))
        {
            // Refreshes the Bluetooth rows, then falls through to the Wi-Fi refresh and returns
            // null.
            updateBluetoothStatusFields(mBluetoothHelper.isBluetoothEnable());
        }
        else if (field.equals("wol_enable_status"))
        {
            final ContentResolver resolver = getContext().getContentResolver();
            // The stored integer 1 means on. Example: with nothing stored and a country default of
            // on, the default 1 is read and true is returned.
            final int defaultValue = EcoDesignSettings.isWakeOnLanDefaultSetToEnableWithCountryOf(
                    EcoDesignSettings.getCountryCode()) ? 1 : 0;
            final int wolEnabled = Settings.System.getInt(resolver, "wol_enable_status", defaultValue);
            updateWOLEnabledSummary(wolEnabled == 1);

            return (wolEnabled == 1);
        }
        else if(field.equals("WifiRoaming"))
        {
            return isRoamingAllowed();
        }

        if (wifiHelper != null)
        {
            updateWifiStatusFields(wifiHelper.isConnected());
        }
        return null;
    }

    private void openStockBluetoothSettings()
    {
        Log.d("NetworkStatusProvider", "Bluetooth stock settings opening");
        // Explicit component for the stock Bluetooth settings screen, started in a new task
        // because the caller is not an activity.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starts nothing when no installed activity matches, which avoids
        // ActivityNotFoundException.
        if (intent.resolveActivityInfo(getContext().getPackageManager(), 0) != null)
        {
            getContext().startActivity(intent);
        }
    }

    private void openStockWiFiHotspotSettings()
    {
        Log.d("NetworkStatusProvider", "Wi-Fi hotspot settings opening");
        Intent intent = new Intent("com.android.settings.WIFI_TETHER_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // As with Bluetooth, the hotspot screen is launched only if an activity resolves the
        // action.
        if (intent.resolveActivity(getContext().getPackageManager()) != null)
        {
            getContext().startActivity(intent);
        }
    }

    /**
     * Dispatches on the action ID; unknown IDs are ignored. The Wi-Fi actions need the helper, and
     * the Ethernet actions need initEthernet to have run, because hasEthernetLink uses
     * mScalerSettings.
     */
    @Override
    protected void executeAction(String action, ContentValues bundle)
    {
        // Parameters may carry Wi-Fi credentials, so they are not logged.
        Log.d("NetworkStatusProvider", "executeAction() actionID: " + action);

        if (action.equals("ethernetmode"))
        {
            // With the helper and no link, the edit is only stored in the helper and the cache.
            // Otherwise it is stored and then applied together with the current proxy settings.
            // The proxy branch below does the same.
            if (ethHelper != null && !hasEthernetLink())
            {
                saveEthernetIpConfiguration(bundle);
            }
            else
            {
                setEthernetIpConfiguration(bundle);
            }
        }
        else if (action.equals("ethernetproxy"))
        {
            if (ethHelper != null && !hasEthernetLink())
            {
                saveEthernetProxyConfiguration(bundle);
            }
            else
            {
                setEthernetProxyConfiguration(bundle);
            }
        }
        else if (action.equals("SaveWifiConfig"))
        {
            if (wifiHelper != null)
            {
                wifiHelper.save(bundle);
            }
        }
        else if (action.equals("ForgetWifiConfig"))
        {
            if (wifiHelper != null)
            {
                wifiHelper.forget(bundle);
            }
        }
        else if (action.equals("ConnectWifiConfig"))
        {
            if (wifiHelper != null)
            {
                wifiHelper.connect(bundle);
            }
        }
        else if (action.equals("ConnectToBtDevice"))
        {
            openStockBluetoothSettings();
        }
        else if (action.equals("AdvancedWifiSettings"))
        {
            launchAdvancedWifiSettings();
        }
        else if (action.equals("WifiHotspot"))
        {
            openStockWiFiHotspotSettings();
        }
    }

    /**
     * The branches use separate ifs, but the IDs differ, so at most one runs. The flag is true
     * only for WifiEnabled, when a helper exists, and for WifiRoaming, and is returned to the
     * caller as the signal that dependent fields changed.
     */
    @Override
    public boolean setFieldValue(String field, Object newValue)
    {
        Log.d("NetworkStatusProvider", "setFieldValue: " + field + " --> " + newValue);

        boolean updateDependedFields = false;

        if (field.equals("WifiEnabled"))
        {
            // Casts without a null check, so the caller must pass a Boolean for the toggle fields.
            final Boolean enable = (Boolean) newValue;
            if (wifiHelper != null)
            {
                Log.d("NetworkStatusProvider", "Updating Wifi enabled state: " + enable);
                wifiHelper.setWifiEnabled(enable);
                updateDependedFields = true;
            }
        }
        if (field.equals("BluetoothEnabled"))
        {
            final Boolean enable = (Boolean) newValue;

            // The toggle is disabled at once while the radio switches. Reading BluetoothEnabled
            // again calls updateBluetoothStatusFields, which clears the flag; the state broadcast
            // requests that read on scaler boards.
            btEnabledField.setFlag(SettingsContract.FieldFlag.Disabled, true);
            notifyFieldChanged("BluetoothEnabled", VariableFieldAttr.Flags);

            Log.d("NetworkStatusProvider", "Updating Bluetooth enabled state: " + enable);
            mBluetoothHelper.switchBluetoothEnable(enable);
        }
        if (field.equals("wol_enable_status"))
        {
            Boolean enable = (Boolean) newValue;
            final ContentResolver resolver = getContext().getContentResolver();
            // Stored as 1 or 0 so that getFieldValue's getInt reads it back.
            Settings.System.putInt(resolver, "wol_enable_status", enable ? 1 : 0);
            updateWOLEnabledSummary(enable);
        }
        if (field.equals("WifiRoaming"))
        {
            boolean enable = (boolean) newValue;
            // Stored as the string "true" or "false", which isRoamingAllowed parses with
            // SystemProperties.getBoolean.
            SystemProperties.set("persist.wifi.roaming", enable ? "true" : "false");
            Log.i("NetworkStatusProvider", "WiFi-Roaming: set to " +
                  (enable ? "ON" : "OFF"));
            updateDependedFields = true;
        }
        if (field.equals("WifiScanEnabled"))
        {
            // A null value or a missing helper leaves scanning unchanged; true starts and false
            // stops access-point observation.
            if (null != newValue && null != wifiHelper)
            {
                boolean enable = (boolean) newValue;
                Log.i("NetworkStatusProvider", "WiFi-scan: set to " +
                      (enable ? "ON" : "OFF"));
                if (enable)
                    wifiHelper.startObservingAccessPoints();
                else
                    wifiHelper.stopObservingAccessPoints();
            }
        }

        return updateDependedFields;
    }

    /**
     * Helper callback: debounces a status refresh, then tells the screen to fetch the access-point
     * list again.
     */
    @Override
    public void onAccessPointsUpdated(List<AccessPoint> aps)
    {
        if (!mWifiRadioEnabled)
        {
            return;
        }

        postWiFiUpdate();

        notifyFieldValueChanged("WifiAccessPoints");
    }

    /**
     * Helper callback for a settled state: re-enables the toggle, refreshes its summary, shows the
     * connect and tether rows only when Wi-Fi is on, and notifies both flags and values.
     */
    @Override
    public void onWifiEnabled(boolean isEnabled)
    {
        if (!mWifiRadioEnabled)
        {
            return;
        }

        Log.d("NetworkStatusProvider", "onWifiEnabled " + isEnabled);

        wifiEnabledField.setFlag(SettingsContract.FieldFlag.Disabled, false);
        updateToggleSummary();
        wifiFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, !isEnabled);

        if (SMARTBuild.MODEL.isPlatform995() && mIsAdminUser)
        {
            wifiFieldTether.setFlag(SettingsContract.FieldFlag.Invisible, !isEnabled);
            notifyFieldChanged(wifiFieldTether.getID(), VariableFieldAttr.Flags);
        }

        notifyFieldChanged(wifiEnabledField.getID(), VariableFieldAttr.Flags);
        notifyFieldChanged(wifiFieldConnect.getID(), VariableFieldAttr.Flags);

        notifyFieldValueChanged("WifiEnabled");
        notifyFieldValueChanged("WifiState");
    }

    /**
     * Helper callback while Wi-Fi is switching: the toggle is disabled and the connect and tether
     * rows hidden. Only WifiState is notified, because the enabled value is not final yet.
     */
    @Override
    public void onWifiIntermediateState()
    {
        if (!mWifiRadioEnabled)
        {
            return;
        }

        Log.d("NetworkStatusProvider", "onWifiIntermediateState");

        wifiEnabledField.setFlag(SettingsContract.FieldFlag.Disabled, true);
        wifiFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, true);

        if (SMARTBuild.MODEL.isPlatform995() && mIsAdminUser)
        {
            wifiFieldTether.setFlag(SettingsContract.FieldFlag.Invisible, true);
            notifyFieldChanged(wifiFieldTether.getID(), VariableFieldAttr.Flags);
        }

        notifyFieldChanged(wifiEnabledField.getID(), VariableFieldAttr.Flags);
        notifyFieldChanged(wifiFieldConnect.getID(), VariableFieldAttr.Flags);

        notifyFieldValueChanged("WifiState");
    }

    /**
     * Created during construction, so it is bound to the looper of the constructing thread; the
     * delayed screen-on refresh runs there.
     */
    private final Handler mSleepHandler = new Handler();

    /**
     * An empty summary when Wi-Fi is on, and the "turn on" prompt otherwise. It also refreshes the
     * roaming field, which follows the Wi-Fi state.
     */
    private void updateToggleSummary()
    {
        if (wifiHelper == null)
        {
            return;
        }

        boolean isEnabled = wifiHelper.isWifiEnabled();
        wifiEnabledField.withSummary(isEnabled ? "" : getContext().getString(R.string.wifi_turn_on));
        notifyFieldChanged(wifiEnabledField.getID(), VariableFieldAttr.Summary);
        updateWifiRoamingField();
    }

    /**
     * Same summary pattern as Wi-Fi; wolEnabledField exists only on Dragon and Casper, the only
     * models that register this field.
     */
    private void updateWOLEnabledSummary(boolean bOn) {
        wolEnabledField.withSummary(bOn ? ""
                : getContext().getString(R.string.wol_turn_on));
        notifyFieldChanged(wolEnabledField.getID(), VariableFieldAttr.Summary);
    }

    /**
     * Falls back to "eth0" when the remote call fails; BSq boards are asked for their own
     * interface.
     */
    private String getEthernetIfaceName()
    {
        String iface = "eth0";
        try
        {
            iface = mNetworkService.getEthernetInterface(mScalerSettings.isBSq());
        }
        catch (RemoteException e)
        {
            Log.e("NetworkStatusProvider", "Failed get ethernet interface:", e);
        }
        return iface;
    }

    /**
     * A failed remote call counts as no link.
     */
    private boolean hasEthernetLink()
    {
        boolean hasLink = false;
        try
        {
            hasLink = mNetworkService.hasEthernetLink(mScalerSettings.isBSq());
        }
        catch (RemoteException e)
        {
            Log.e("NetworkStatusProvider", "Failed get ethernet link state", e);
        }

        return hasLink;
    }

    private String getEthernetMacAddress(String iface)
    {
        // A missing MAC becomes an empty string so option values are never null.
        String addr = PlatformWrapper.getMacAddressItf(mEthManager, iface);
        return (addr == null) ? "" : addr;
    }

    private String getEthernetIPAddress(String iface)
    {
        return NetworkStatusSettingsProvider.getIPAddress(iface, true);
    }

    /**
     * Parses the values into settings, stores them through the helper when present, and replaces
     * the cache. It does not touch the platform configuration.
     */
    private InetAddrSettings saveEthernetIpConfiguration(ContentValues values)
    {
        final InetAddrSettings ipSettings = InetAddrSettings.createFromContentValues(values);

        if (ethHelper != null)
        {
            ethHelper.saveIpConfig(ipSettings);
        }

        mInetAddrSettings = ipSettings;
        return ipSettings;
    }

    private void setEthernetIpConfiguration(ContentValues values)
    {
        // Save first, so the cache holds the new IP settings. The apply step then sends them
        // together with the unchanged cached proxy, and the proxy setter below does the reverse.
        saveEthernetIpConfiguration(values);
        setEthernetConfiguration(mInetAddrSettings, mProxySettings);
    }

    private ProxySettings saveEthernetProxyConfiguration(ContentValues values)
    {
        final ProxySettings proxySettings = ProxySettings.createFromContentValues(values);

        if (ethHelper != null)
        {
            ethHelper.saveProxyConfig(proxySettings);
        }

        mProxySettings = proxySettings;
        return proxySettings;
    }

    private void setEthernetProxyConfiguration(ContentValues values)
    {
        saveEthernetProxyConfiguration(values);
        setEthernetConfiguration(mInetAddrSettings, mProxySettings);
    }

    /**
     * Asks the network management service for the interface's configured address. Any exception,
     * such as a missing interface or config, yields an empty string. IPv4 is recognised by the
     * absence of ':'; an address of the other family than the one requested also yields "".
     */
    public static String getIPAddress(String interfaceName, boolean useIpv4)
    {
        try
        {
            final INetworkManagementService networkManagement = INetworkManagementService.Stub.asInterface(
                                                                    ServiceManager.getService("network_management"));

            String sAddr = networkManagement.getInterfaceConfig(interfaceName).getLinkAddress().getAddress().getHostAddress();
            boolean isIPv4 = sAddr.indexOf(':') < 0;

            if (useIpv4)
            {
                if (isIPv4)
                {
                    return sAddr;
                }
            }
            else
            {
                if (!isIPv4)
                {
                    // IPv6 results have any "%zone" suffix removed and are upper-cased, so a
                    // link-local address with a zone suffix comes back bare in capitals.
                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                }
            }
        }
        catch (Exception e)
        {
        }

        return "";
    }

    private String getBluetoothAddress()
    {
        // Empty string when there is no adapter, it is off, or it reports an empty address.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        if ((bluetooth != null) && (bluetooth.isEnabled()))
        {
            String addr = bluetooth.getAddress();
            if (!(TextUtils.isEmpty(addr)))
            {
                return addr;
            }
        }

        return "";
    }

    private String getHumanReadableEthernetMode()
    {
        // Starts as the "none" text, which is kept when nothing is cached or the assignment is
        // neither DHCP nor STATIC.
        String mode = getContext().getString(R.string.network_using_mode_none);

        if (mInetAddrSettings == null)
        {
            return mode;
        }

        if (mInetAddrSettings.getIpAssignment() == InetAddrSettings.IpAssignment.DHCP)
        {
            mode = getContext().getString(R.string.network_using_mode_dhcp);
        }
        else if (mInetAddrSettings.getIpAssignment() == InetAddrSettings.IpAssignment.STATIC)
        {
            mode = getContext().getString(R.string.network_using_mode_static);
        }

        return mode;
    }

    /**
     * PAC shows its URL, which is kept in the host slot. STATIC shows host and port, so host
     * "proxy" with port 8080 gives "proxy:8080". A null cache or no proxy gives the generic text.
     */
    private String getHumanReadableEthernetProxy()
    {
        if (mProxySettings == null)
        {
            return getContext().getString(R.string.network_using_proxy);
        }

        switch (mProxySettings.getType())
        {
            case PAC:
                return mProxySettings.getHost();

            case STATIC:
                return mProxySettings.getHost() + ":" + mProxySettings.getPort();

            default:
                return getContext().getString(R.string.network_using_proxy);
        }
    }

    private void setEthernetFieldsAccessible(final boolean accessible)
    {
        // The mode and proxy fields exist together, so checking ethFieldMode alone is enough
        // before using ethFieldProxy.
        mEthConfigReadonly.set(!accessible);
        // The config fields follow the flag, so the screen sees whether they can be edited.
        if (ethFieldMode != null)
        {
            ethFieldMode.setFlag(SettingsContract.FieldFlag.Disabled, mEthConfigReadonly.get());
            ethFieldProxy.setFlag(SettingsContract.FieldFlag.Disabled, mEthConfigReadonly.get());
            notifyFieldChanged(ethFieldMode.getID(), VariableFieldAttr.Flags);
            notifyFieldChanged(ethFieldProxy.getID(), VariableFieldAttr.Flags);
        }
    }

    /**
     * The info row is visible only while connected. The options notification makes the screen read
     * CurrentWifiStatus again.
     */
    private void updateWifiStatusFields(boolean isConnected)
    {
        if (wifiFieldInfo == null)
        {
            return;
        }

        wifiFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, !isConnected);
        notifyFieldChanged(wifiFieldInfo.getID(), VariableFieldAttr.Flags);
        notifyFieldChanged("CurrentWifiStatus", VariableFieldAttr.Options);
    }

    /**
     * btFieldConnect and btEnabledField exist only on scaler boards, and the only callers are
     * getFieldValue branches for fields registered there. It also clears the Disabled flag set by
     * setFieldValue.
     */
    private void updateBluetoothStatusFields(boolean isBluetoothEnabled)
    {
        // Bluetooth fields are left untouched on scaler boards while NoIQ mode is on.
        boolean isNoIqEnabled = CommonFrameworkUtils.isNoIqEnabled(getContext());
        Log.d("NetworkStatusProvider", "updateBluetoothStatusFields " + isBluetoothEnabled + ", isNoIqEnabled " + isNoIqEnabled);

        if (!(SMARTBuild.MODEL.isScalerBoard() && isNoIqEnabled))
        {
            btFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, !isBluetoothEnabled);
            notifyFieldChanged(btFieldConnect.getID(), VariableFieldAttr.Flags);

            btEnabledField.setFlag(SettingsContract.FieldFlag.Disabled, false);
            btEnabledField.withSummary(isBluetoothEnabled ? "" : getContext().getString(R.string.bt_turn_on));
            notifyFieldChanged(btEnabledField.getID(), VariableFieldAttr.Flags);
            notifyFieldChanged(btEnabledField.getID(), VariableFieldAttr.Summary);
        }
    }

    /**
     * Debounces status refreshes: pending work on mWorkHandler is dropped and one update is posted
     * 250 ms later. Example: three RSSI broadcasts 100 ms apart give one refresh, 250 ms after the
     * last. Wi-Fi counts as connected if the last NetworkInfo is connected or connecting, or if
     * the helper reports a connection.
     */
    private void postWiFiUpdate()
    {
        if (!mWifiRadioEnabled)
        {
            return;
        }

        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isConnected = (lastNetworkInfo != null && lastNetworkInfo.isConnectedOrConnecting()) || wifiHelper.isConnected();
                updateWifiStatusFields(isConnected);
            }
        }, 250);
    }

    /**
     * Always refreshes the Ethernet status rows. BSq boards refresh the panel rows; other boards
     * reapply editability from the stored link state.
     */
    private void postEthernetUpdate()
    {
        notifyFieldChanged("ethernetstatus", VariableFieldAttr.Options);

        if (mScalerSettings.isBSq())
        {
            notifyFieldChanged("panelethernetstatus", VariableFieldAttr.Options);
        }
        else
        {
            setEthernetFieldsAccessible(mHasEthConnection.get());
        }
    }

    /**
     * Registered in onCreate with only the actions of the enabled radios, so each branch runs only
     * when its radio's fields exist.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                Log.d("NetworkStatusProvider", "Wi-Fi state changed: state = " + state);

                // Enabled leads to a debounced refresh. Every other state hides the info row at
                // once, and only the fully disabled state is recorded in the statistics.
                if (state == WifiManager.WIFI_STATE_ENABLED)
                {
                    postWiFiUpdate();
                }
                else
                {
                    if (state == WifiManager.WIFI_STATE_DISABLED)
                    {
                        mxpStatistic.manuallyDisabled();
                    }
                    updateWifiStatusFields(false);
                }
            }
            else if (WifiManager.RSSI_CHANGED_ACTION.equals(action))
            {
                Log.d("NetworkStatusProvider", "Wi-Fi signal strength changed");
                postWiFiUpdate();
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                // Cached for getFieldOptions and postWiFiUpdate. A disconnect is recorded before
                // the refresh and a connection after it.
                lastNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.d("NetworkStatusProvider", "Wi-Fi Network state changed: " + lastNetworkInfo.getDetailedState());

                if (lastNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    mxpStatistic.disconnected();
                }

                postWiFiUpdate();

                if (lastNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                {
                    mxpStatistic.connectedWiFi(lastNetworkInfo, wifiHelper);
                }
            }
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                // Only Ethernet connectivity changes matter here; they re-query the link and, if
                // Wi-Fi is on, refresh Wi-Fi status as well.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                {
                    Log.d("NetworkStatusProvider", "ConnectivityManager.CONNECTIVITY_ACTION: networkInfo=" + networkInfo);
                    updateEthernetLinkState();

                    if (mWifiRadioEnabled)
                    {
                        postWiFiUpdate();
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d("NetworkStatusProvider", "Bluetooth state changed: " + state);

                if (SMARTBuild.MODEL.isScalerBoard())
                {
                    // On scaler boards only the settled on and off states update the connect row
                    // and trigger a re-read of the toggle.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)
                    {
                        btFieldConnect.setFlag(SettingsContract.FieldFlag.Invisible, !mBluetoothHelper.isBluetoothEnable());
                        notifyFieldChanged(btFieldConnect.getID(), VariableFieldAttr.Flags);
                        notifyFieldValueChanged("BluetoothEnabled");
                    }
                }
                else
                {
                    // On other boards the status row is shown only in STATE_ON; any other state,
                    // including turning on, hides it.
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_ON:
                            btFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, false);
                            break;
                        default:
                            btFieldInfo.setFlag(SettingsContract.FieldFlag.Invisible, true);
                            break;
                    }

                    notifyFieldChanged("bluetoothstatus", VariableFieldAttr.Flags);
                }
            }
        }
    };

    /**
     * Converts the platform IP config into InetAddrSettings. It falls back to DHCP when the
     * manager is missing or the assignment is neither STATIC nor DHCP.
     */
    private InetAddrSettings getEthernetIpConfiguration()
    {
        if (mEthManager == null)
        {
            Log.e("NetworkStatusProvider", "get ethernet manager failed");
        }
        else
        {
            IpConfiguration ipConfig = PlatformWrapper.getEthernetIpConfiguration(mEthManager, getEthernetIfaceName());

            Log.d("NetworkStatusProvider", "ipConfig.ipAssignment=" + ipConfig.ipAssignment);

            if (ipConfig.ipAssignment == IpConfiguration.IpAssignment.STATIC)
            {
                final StaticIpConfiguration staticConfig = ipConfig.getStaticIpConfiguration();
                // Only the first two DNS servers are kept. With a single server, dns1 is set and
                // dns2 is null; extra servers are dropped.
                final InetAddress dns1 = staticConfig.dnsServers.size() > 0 ? staticConfig.dnsServers.get(0) : null;
                final InetAddress dns2 = staticConfig.dnsServers.size() > 1 ? staticConfig.dnsServers.get(1) : null;

                return InetAddrSettings.createStaticIP(staticConfig.ipAddress.getAddress(),
                                                       staticConfig.ipAddress.getNetworkPrefixLength(),
                                                       staticConfig.gateway,
                                                       dns1, dns2);
            }
            else if (ipConfig.ipAssignment == IpConfiguration.IpAssignment.DHCP)
            {
                return InetAddrSettings.createDHCP();
            }
        }

        return InetAddrSettings.createDHCP();
    }

    /**
     * Returns null when the manager is missing; getHumanReadableEthernetProxy and
     * setEthernetConfiguration both accept null. STATIC becomes a manual proxy and PAC a PAC
     * proxy, and any other type yields no proxy.
     */
    private ProxySettings getEthernetProxyConfiguration()
    {
        if (mEthManager == null)
        {
            Log.e("NetworkStatusProvider", "get ethernet manager failed");
            return null;
        }
        else
        {
            IpConfiguration ipConfig = PlatformWrapper.getEthernetIpConfiguration(mEthManager, getEthernetIfaceName());
            if (ipConfig.proxySettings == IpConfiguration.ProxySettings.STATIC)
            {
                return ProxySettings.createManual(ipConfig.getHttpProxy().getHost(),
                                               ipConfig.getHttpProxy().getPort(),
                                               ipConfig.getHttpProxy().getExclusionList());
            }
            else if (ipConfig.proxySettings == IpConfiguration.ProxySettings.PAC)
            {
                return ProxySettings.createPac(ipConfig.getHttpProxy().getPacFileUrl().toString());
            }
        }

        return ProxySettings.createNoProxy();
    }

    /**
     * Builds a platform IpConfiguration from the two settings and writes it only when it differs
     * from the current one. Repeated syncs with unchanged settings therefore do nothing, and they
     * never reconnect the 811 interface.
     */
    private void setEthernetConfiguration(InetAddrSettings inetAddrSettings, ProxySettings proxySettings)
    {
        // The interface name is resolved before the null check, so the remote lookup runs even
        // when the manager is missing.
        final String iface = getEthernetIfaceName();
        if (mEthManager == null)
        {
            Log.e("NetworkStatusProvider", "get ethernet manager failed");
        }
        else
        {
            IpConfiguration.IpAssignment ipAssignment = IpConfiguration.IpAssignment.DHCP;
            StaticIpConfiguration staticIpConfiguration = null;

            if (inetAddrSettings.getIpAssignment() == InetAddrSettings.IpAssignment.STATIC)
            {
                ipAssignment = IpConfiguration.IpAssignment.STATIC;
                staticIpConfiguration = new StaticIpConfiguration();
                staticIpConfiguration.ipAddress = new LinkAddress(inetAddrSettings.getAddress(), inetAddrSettings.getPrefixLen());
                staticIpConfiguration.gateway = inetAddrSettings.getGateway();

                if (inetAddrSettings.getDNS1() != null)
                {
                    staticIpConfiguration.dnsServers.add(inetAddrSettings.getDNS1());
                }
                if (inetAddrSettings.getDNS2() != null)
                {
                    staticIpConfiguration.dnsServers.add(inetAddrSettings.getDNS2());
                }
            }

            IpConfiguration.ProxySettings proxySettingsEnum = IpConfiguration.ProxySettings.NONE;
            ProxyInfo httpProxy = null;

            if (proxySettings != null)
            {
                if (proxySettings.getType() == ProxySettings.Type.STATIC)
                {
                    proxySettingsEnum = IpConfiguration.ProxySettings.STATIC;
                    // A null exclusion list is passed to buildDirectProxy as an empty list.
                    String[] exclude = proxySettings.getExclusionList();

                    httpProxy = ProxyInfo.buildDirectProxy(proxySettings.getHost(),
                                                           proxySettings.getPort(),
                                                           exclude != null ? Arrays.asList(exclude) : new ArrayList<String>());
                }
                else if (proxySettings.getType() == ProxySettings.Type.PAC)
                {
                    proxySettingsEnum = IpConfiguration.ProxySettings.PAC;
                    // The PAC URL is kept in the host slot, the same slot
                    // getEthernetProxyConfiguration filled when reading a PAC config.
                    httpProxy = ProxyInfo.buildPacProxy(Uri.parse(proxySettings.getHost()));
                }
            }

            final IpConfiguration oldCfg = PlatformWrapper.getEthernetIpConfiguration(mEthManager, iface);
            final IpConfiguration newCfg = new IpConfiguration(ipAssignment, proxySettingsEnum, staticIpConfiguration, httpProxy);

            if (!oldCfg.equals(newCfg))
            {
                PlatformWrapper.setEthernetIpConfiguration(mEthManager, iface, newCfg);
                // On the 811 platform the interface is reconnected to apply the new settings.
                if (SMARTBuild.MODEL.isPlatform811())
                {
                    Log.i("NetworkStatusProvider", "Restart '" + iface + "' interface to apply new config:\n" + newCfg.toString());
                    PlatformWrapper.reconnectEthernet(mEthManager, iface);
                }
            }
        }
    }

    private String getAdvancedWifiSettingsActivityName()
    {
        // The non-null accessor lets both callers test isEmpty directly; an empty value means the
        // feature is off.
        return Hardware.nonNullStringValue("wireless.wifi.adv_settings_app");
    }

    private boolean shouldShowAdvancedWifiSettings()
    {
        String activityName = getAdvancedWifiSettingsActivityName();
        return !activityName.isEmpty();
    }

    private boolean launchAdvancedWifiSettings()
    {
        String activityName = getAdvancedWifiSettingsActivityName();
        // Returns false when no activity is configured; otherwise it returns whether the wrapper
        // managed to launch it.
        if (activityName.isEmpty())
            return false;

        return PlatformWrapper.tryLaunchActivityByName(getContext(), activityName);
    }

    /**
     * Stores the new link state, restarts the two-second sync and refreshes the UI. Example:
     * plugging and then unplugging the cable one second apart runs a single sync, two seconds
     * after the unplug, with the link state false.
     */
    private void updateEthernetLinkState()
    {
        final boolean hasEthernetLink = hasEthernetLink();

        mHasEthConnection.set(hasEthernetLink);

        Log.i("NetworkStatusProvider", "Set Ethernet port link state: " + hasEthernetLink);

        if (mBgHandler != null)
        {
            // Clearing all callbacks first means bursts of link events collapse into one sync.
            mBgHandler.removeCallbacksAndMessages(null);
            mBgHandler.postDelayed(mEthSyncAction, 2000L);
        }

        postEthernetUpdate();
    }

    /**
     * Syncs the Ethernet configuration with the current cable link state.
     */
    private static class EthSyncConfigRunnable implements Runnable
    {
        /**
         * A weak reference, so a runnable still queued on the handler does not keep the provider
         * alive; run returns early once it has been collected.
         */
        private WeakReference<NetworkStatusSettingsProvider> mWeakRef;

        EthSyncConfigRunnable(NetworkStatusSettingsProvider instance)
        {
            mWeakRef = new WeakReference<>(instance);
        }

        /**
         * Works from the stored link state, not a fresh query. With the helper, a present link
         * restores the saved settings and a missing link forces DHCP with no proxy; either way the
         * result is applied. Without the helper, only statistics and field editability change.
         */
        @Override
        public void run()
        {
            NetworkStatusSettingsProvider instance = mWeakRef.get();
            if (instance == null)
            {
                return;
            }

            final boolean hasEthLink = instance.mHasEthConnection.get();

            if (instance.ethHelper != null)
            {
                if (hasEthLink)
                {
                    // Read saved ip config.
                    instance.mInetAddrSettings = instance.ethHelper.restoreIpSettings();
                    instance.mProxySettings = instance.ethHelper.restoreProxySettings();
                    Log.d("NetworkStatusProvider", "Eth. connected. Restore Proxy/Ip config");
                }
                else
                {
                    // Use NoProxy & DHCP settings.
                    instance.mInetAddrSettings = InetAddrSettings.createDHCP();
                    instance.mProxySettings = ProxySettings.createNoProxy();
                    Log.d("NetworkStatusProvider", "Eth. disconnected. Use NoProxy/DHCP");
                }

                instance.setEthernetConfiguration(instance.mInetAddrSettings, instance.mProxySettings);
            }

            if (hasEthLink)
            {
                // mxpStatistic exists here because Ethernet being enabled means onCreate created
                // it.
                instance.mxpStatistic.connectedEth(instance.getEthernetIfaceName());
            }

            // Ethernet config is editable only while the cable is connected.
            instance.setEthernetFieldsAccessible(hasEthLink);
        }
    }

    /**
     * Wraps the board settings service. When it cannot be created, isBSq gives false and the
     * scaler getters return their zero defaults. It also reacts to scaler option changes.
     */
    private class ScalerSettings extends SMARTBoardSettings.OnSettingChangedListener
    {
        private final SMARTBoardSettings mSettings;

        public ScalerSettings()
        {
            mSettings = SMARTBoardSettings.create(getContext());
        }

        public boolean isBSq()
        {
            if (mSettings == null)
                return false;
            // Constant-first comparison, so a null device type gives false.
            return "BSq".equals(mSettings.getDeviceType());
        }

        public boolean isCasper()
        {
            return SMARTBuild.MODEL == ModelType.iQH811;
        }

        public boolean isDragon()
        {
            return SMARTBuild.MODEL == ModelType.iQV811;
        }

        /**
         * Subscribes first, then requests a sysinfo update, so the listener receives the current
         * IP, MAC and product values.
         */
        public void subscribe()
        {
            if (mSettings == null)
                return;
            mSettings.subscribe(this);
            mSettings.setOption("SMART_SYSINFO_UPDATE_REQ", "");
        }

        public String getScalerIP()
        {
            if (mSettings == null)
                return "0.0.0.0";
            return (String) mSettings.getOption("SMART_SYSINFO_SCALER_IP_ADDR", "0.0.0.0");
        }

        public String getScalerMAC()
        {
            if (mSettings == null)
                return "00:00:00:00:00:00";
            return (String) mSettings.getOption("SMART_SYSINFO_SCALER_MAC_ADDR", "00:00:00:00:00:00");
        }

        /**
         * An IP or MAC change refreshes the Ethernet rows; a product ID change reapplies
         * editability from the stored link state.
         */
        @Override
        public void onSettingChanged(String option, Object value)
        {
            if ("SMART_SYSINFO_SCALER_IP_ADDR".equals(option) || "SMART_SYSINFO_SCALER_MAC_ADDR".equals(option))
            {
                Log.d("NetworkStatusProvider", "Panel ethernet state changed: " + option + "=" + value);
                postEthernetUpdate();
            }
            else if ("SMART_SYSINFO_BOARD_PRODUCT_ID".equals(option))
            {
                Log.d("NetworkStatusProvider", "Panel type changed. PID: " + option);
                setEthernetFieldsAccessible(mHasEthConnection.get());
            }
        }
    }

    /**
     * Both cable events are handled the same way: the link is queried again instead of trusting
     * which action arrived.
     */
    private final BroadcastReceiver mEthLinkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.android.server.smartnetwork.BSQ_ETH_CABLE_CONNECTED".equals(action) ||
                    "com.android.server.smartnetwork.BSQ_ETH_CABLE_DISCONNECTED".equals(action))
            {
                Log.d("NetworkStatusProvider", "Ethernet cable link state event: " + action);
                updateEthernetLinkState();
            }
        }
    };
}
