/*
 * Bridges an Android app to a PKCS#11 hardware token through a JNA binding and answers slot,
 * information, certificate, sign, verify, encrypt, decrypt and certificate-check requests with
 * JSON receipts. The static do_activate extracts the native libraries, sets up either the vendor
 * integration app or the in-process PC/SC bridge on the UI thread, and gets the shared PKCS#11
 * library. The instance activate then runs C_Initialize and starts token watching: a
 * C_WaitForSlotEvent thread in vendor-app mode, or a reader observer plus NFC receivers in bridge
 * mode. The entry points SlotsList through CheckCertificates reply with an error when not ready,
 * queue the request and show a waiting dialog when no slot holds a token, and otherwise run the
 * matching sync method. processPendingOperations drains that queue on a slot event or a reader
 * being added. Each sync method opens at most one session, tracked by the m_rtSession and
 * m_rtLogon flags, and ends with nLogOut in a finally block.
 */
package com.e1c.edmsrutoken;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_CLASS;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_GOSTR3411_PARAMS;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_ID;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_SUBJECT;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_VALUE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKF_OS_LOCKING_OK;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKF_RW_SESSION;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKF_SERIAL_SESSION;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_CERTIFICATE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_PRIVATE_KEY;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_PUBLIC_KEY;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKU_USER;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CK_FALSE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CK_TRUE;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.e1c.edms.Certificate;
import com.e1c.edms.GostOids;
import com.e1c.edms.MechanismsNamesResolver;
import com.e1c.edms.Receipt;
import com.e1c.edms.Utility;
import com.e1c.edms.WaitForTokenDialog;
import com.e1c.edmsrutoken.cmsoperations.CmsOperations;
import com.e1c.edmsrutoken.pkcs11utils.Pkcs11Operations;
import com.e1c.edmsrutoken.pkcs11utils.RtPkcs11Library;
import com.e1c.edmsrutoken.pkcs11utils.SignAlgorithm;
import com.e1c.edmsrutoken.utils.Util;
import com.e1c.player.PException;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PUtilities;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.CK_MECHANISM_INFO;
import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11;
import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.ralvitor.rtpcsc.RtPcsc;
import ru.ralvitor.rtpcscbridge.RtPcscBridge;
import ru.ralvitor.rttransport.RtTransport;

/**
 * Ralvitor backend. It activates the PKCS#11 stack either through the vendor app or through
 * RtPcscBridge, and answers slot, information, certificate, sign, verify, encrypt and decrypt
 * requests with JSON receipts. Requests that arrive while no token is present are queued and
 * resumed on a token event.
 */
public class Ralvitor implements RtTransport.PcscReaderObserver, Application.ActivityLifecycleCallbacks
{
    /**
     * Written as the backend field of every receipt built here. The vendor-mode lookup thread also
     * puts it in m_currentTokenId so that a queue pass does not stop at once.
     */
    public static final String BACKEND_NAME = "ralvitor";
    /**
     * Package name checked with PUtilities.isApplInstalled when the settings do not force
     * vendor-app mode.
     */
    public static final String PACKAGE_NAME = "ru.ralvitor";
    
    /**
     * Chosen once in do_activate. It selects RtPcsc or RtPcscBridge, the slot-event thread or the
     * reader observer in activate, the waiting-dialog text, and it is reported as
     * vendor_app_is_installed in the env topic.
     */
    public static boolean g_useVendorApp;
    /**
     * Set true only after the UI-thread setup succeeded and the library instance was obtained.
     * throwOnNotActivated tests it before any PKCS#11 call.
     */
    private static  boolean g_activated;
    /**
     * One library instance shared by every Ralvitor object. It is assigned in do_activate and used
     * by all n-methods and by the lookup thread.
     */
    protected static  RtPkcs11 g_pkcs11Library;
    /**
     * Built on the first activation and kept afterwards. CKF_OS_LOCKING_OK tells the library it
     * may use native OS locking, because the lookup thread and request threads both call into it.
     */
    protected static CK_C_INITIALIZE_ARGS g_initializeArgs; 

    /**
     * Self reference handed to observers, dialogs and lifecycle registration from inside anonymous
     * Runnables, where this would mean the Runnable.
     */
    private Ralvitor m_me = null;
    /**
     * Native call handle passed to every Utility.SendReceipt call. Receipts for queued or
     * cancelled requests go through it too.
     */
    protected long m_CallObject = 0;
    protected Activity m_Activity = null;
    /**
     * Gates NFC dispatch in the lifecycle callbacks and in processNFC. It is assigned only in the
     * bridge branch of activate, so it stays false in vendor-app mode.
     */
    protected boolean m_NFCPresent = false;
    /**
     * Static transport of the PC/SC bridge. It is set only in bridge mode, and the NFC code paths
     * dereference it only while m_NFCPresent is true.
     */
    protected static RtTransport m_rtTransport = null;
    /**
     * Static, so once one instance has run C_Initialize any other instance skips it. It is cleared
     * only by nFinilize, and it is also the loop condition of the slot-event thread.
     */
    protected static boolean m_rtInitialize = false;
    /**
     * True while m_session holds an open handle. nOpenSession returns that handle unchanged while
     * this is set, so the slot id of a later call is ignored until nLogOut clears the flag.
     */
    protected boolean m_rtSession = false;
    /**
     * Set only after C_Login succeeds. nLogOut calls C_Logout only when it is true and then clears
     * it together with m_rtSession.
     */
    protected boolean m_rtLogon = false;
    /**
     * Readiness signal in bridge mode. It is set on the UI thread once the observer is added, and
     * activate copies it into m_readyToWork.
     */
    protected boolean m_observerInstalled = false;
    /**
     * Holder of the single open session handle. It is replaced on each fresh nOpenSession and read
     * by nLogOut to log out and close.
     */
    protected NativeLongByReference m_session;
    protected NativeLong m_slotId;



    //for vendor app integration 
    String m_currentTokenId = "";
    /**
     * Default NFC adapter, looked up only when the device has one in bridge mode.
     */
    NfcAdapter m_nfcAdapter = null;
    /**
     * One receiver registered for the NDEF filter, the TECH filter and every filter the transport
     * reports.
     */
    RtNFCBroadcastReceaver m_nfcReceaver = null;
    /**
     * Thread that blocks in C_WaitForSlotEvent in vendor-app mode. It is never joined, and
     * clearing m_tokenLookupThreadRunning stops it after its current wait returns.
     */
    Thread m_tokenEventsLookupThread = null;
    /**
     * Set by the thread itself before activate stops waiting, and read by activate as the
     * vendor-mode readiness. It is cleared on a thread failure, on any activation failure and in
     * onActivityDestroyed.
     */
    boolean m_tokenLookupThreadRunning = false;
    /**
     * Requests parked while no token is present, kept in arrival order. Entry points add to it and
     * processPendingOperations removes entries after each attempt, all under the object lock.
     * cancelPendingOperations empties it.
     */
    List<OperationData> m_pendingOperations = new ArrayList<OperationData>();
    /**
     * Created in activate for either mode. Every parked request shows it, and
     * processPendingOperations and cancelPendingOperations dismiss it.
     */
    WaitForTokenDialog m_waitForTokenDialog = null;


    /**
     * True only after activate reaches its end with the chosen readiness signal set. It is cleared
     * by any activation failure, a slot-event thread failure, nFinilize and onActivityDestroyed,
     * and throwIfNotReady rejects requests while it is false.
     */
    boolean m_readyToWork = false;

    //constructor
    public Ralvitor(Activity activity, long callObject)
    {
        
        // The constructor does no native or token work. activate(String) must run first; until
        // then m_readyToWork is false, so every request gets a "not ready" receipt.
        PLogger.write("Ralvitor");
        try
        {
            m_Activity = activity;
            m_CallObject = callObject;
            m_me = this;
            m_readyToWork = false;
        }
        catch(Throwable t)
        {
            PLogger.write("Ralvitor:" + t);
        }
    }

    ////
    //static access
    ///

    //static 
    protected static void throwOnNotActivated() throws PException
    {        
        // Static gate used before PKCS#11 calls. It throws code 1 until do_activate has fully
        // succeeded, for example when the UI-thread setup failed.
        if(!g_activated)
        {
            String message = "Ralvitor not activated";
            PLogger.write(message);
            throw new PException(1, message);
        }
    }

    //do activation activity dependent part
    private static boolean g_partiallyActivated = false;
    /**
     * Returns the default-constructed PException on success and on a repeat call after success,
     * and callers treat its code 0 as success. A failure comes back as the returned exception
     * instead of being thrown. Steps run in order: engine wait, library extraction, mode choice,
     * UI-thread context setup, library instance, initialize args, and then the BouncyCastle
     * provider.
     */
    public static PException do_activate(final Activity activity, final String settings)
    {
        PLogger.write("do_activate:" + settings);

        PException result = new PException();
        
        // Activation is process-wide. A second call, even with different settings, does not
        // re-evaluate vendor-app mode.
        if(g_activated)
        {
            return result;
        }

        if (activity == null)
        {
            PLogger.write("activation failed activity not set");
            return new PException(com.e1c.edms.Error.ActivityNotSet.code(), com.e1c.edms.Error.ActivityNotSet.title());
        }

        // Waits for the engine library first, because the environment properties and extraction
        // helpers below rely on it.
        PLibLoader.loadDelayed();//wait for engine library init

        PLogger.write("activate step [0]");
        //extract native libraries
        String[] libraries =
        {
            "librtconnection.so",
            "librtpkcs11ecp.so",
            "libjnidispatch.so",
            "librtpcsc.so" 
        };
        // The APK path, native directory and CPU architecture from the engine environment select
        // which copies of the four libraries above are extracted before JNA loads them.
        Properties properties = PUtilities.GetEnvironment();
        String apkLibraryPath = properties.getProperty("APKLibraryPath");
        String nativeLibraryPath = properties.getProperty("NativeLibraryDirectories");
        String arch = properties.getProperty("Arch");
        PUtilities.extractNativeLibs(apkLibraryPath, nativeLibraryPath, arch, libraries);
        PUtilities.logPathsContent(activity.getFilesDir(), true);

        PLogger.write("activate step [1]");

        
        //init vendor app activation        
        boolean forceVendorApp = false; 
        // Reads force_use_vendor_app from the settings. Malformed JSON or a missing key is only
        // logged and leaves it false; for example settings of {} fall through to the
        // installed-package check.
        try
        {
            JSONObject joSettings = new JSONObject(settings);
            forceVendorApp = joSettings.getBoolean("force_use_vendor_app");
        }
        catch(Throwable t)
        {
            PLogger.write("activate:" + t + " for settings:" + settings );
        }

        if(forceVendorApp)
        {
            PLogger.write("Force use of vendor app");
            g_useVendorApp = true;
        }
        else
        {
            PLogger.write("check if vendor integration app is installed");
            // Without the forcing flag, vendor-app mode is used exactly when the vendor package is
            // installed on the device.
            g_useVendorApp = PUtilities.isApplInstalled(activity, PACKAGE_NAME);
            PLogger.write("Vendor integration app is availible = " + g_useVendorApp);
        }

        PLogger.write("Use vendor app = " + g_useVendorApp );

        try
        {
            // Cleared again here so that a failure in any later step leaves the backend not
            // activated.
            g_activated = false;

            
            PLogger.write("try activate");

            // The latch holds this thread until the UI-thread Runnable finishes, so
            // g_partiallyActivated is read only after the UI work has either completed or thrown.
            final CountDownLatch latch = new CountDownLatch(1);
            g_partiallyActivated = false;

            //vendor api context has to be set on ui thread
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        PLogger.write("ST activate step [0]");
                
                        if(g_useVendorApp) //Установка ralvitor вспомогательной программы
                        {
                            PLogger.write("Try activate vendor app integration");
                            // In vendor-app mode only the context is handed to RtPcsc. No
                            // transport is initialized here.
                            RtPcsc.setAppContext(activity);
                        }
                        else
                        {
                            PLogger.write("Try activate inner token integration");
                            // Bridge mode enables the bridge's debug logging, sets its context and
                            // then initializes its transport with the activity, all on the UI
                            // thread.
                            RtPcscBridge.enableDebugLogs();
                            RtPcscBridge.setAppContext(activity);

                            PLogger.write("ST activate step [1]");
                            //init internal communication
                            RtPcscBridge.getTransport().initialize(activity);
                        }
                        

                        // Reached only when every UI-thread step above returned normally. The
                        // countDown after the catch runs either way, so the waiting thread is
                        // always released.
                        g_partiallyActivated = true;
                        PLogger.write("ST activate done");
                    } 
                    catch(Throwable t)
                    {
                        PLogger.write("ST activate:" + t);
                    }
                    latch.countDown();
                }
            });
            latch.await();
            // UI-thread failure is reported as code 1 with the sub-code 101, the same pair
            // activate uses when cryptoki initialization fails.
            if (g_partiallyActivated == false)
            {
                String message = "Failed to initialize vendor integration API";
                throw new PException(1, 101L, message);
            }


            PLogger.write("activate step [2]");


            //instance library
            g_pkcs11Library = RtPkcs11Library.getInstance();
            PLogger.write("activate step [3]");
            //init initialize args
            if(g_initializeArgs == null)
            {
                g_initializeArgs = new CK_C_INITIALIZE_ARGS(null, null, null, null, new NativeLong(CKF_OS_LOCKING_OK), null);
            }
            PLogger.write("activate step [4]");

            g_activated = true;
            PLogger.write("enable bc provider:");

            //re-add security provider
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        }
        catch(PException pe)
        {
            result = pe;
            PLogger.write("activate:" + result);
        }
        catch(Throwable t)
        {
            PLogger.write("activate:" + t);
            result = new PException(1, t.toString());
        }


        return result;       
    }

    /**
     * Boolean form of do_activate: true only when the returned exception has code 0.
     */
    public static boolean activate(final Activity activity, final String settings)
    {
        PLogger.write("static Ralvitor activate:" + settings);

        PException result = do_activate(activity, settings);

        return (result.getCode()==0);
    }


    ///
    //object access
    ///

    //assertion
    protected void throwIfNotReady() throws PException
    {

        // Requests need both the static activation and this instance's readiness. Either check
        // throws PException code 1.
        throwOnNotActivated();

        if(!m_readyToWork)
        {
            String message = "Ralvitor not ready";
            PLogger.write(message);
            throw new PException(1, message);
        }   
    }
    //activation

    synchronized public String activate(String settings) 
    {
        PLogger.write("Ralvitor::activate:" + settings);
        PException result = new PException();
        try
        {

            PLogger.write("try api activation");
            //activate static part            
            result = do_activate(m_Activity, settings);
            // A failed static activation is thrown so the catch below records it and resets the
            // readiness flags.
            if(result.getCode() != 0) throw result;


            PLogger.write("try register activity lifecycle");
            //lifecycle
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                m_Activity.registerActivityLifecycleCallbacks(m_me);
                PLogger.write("activity lifecycle registred");

            }


            PLogger.write("try initialize cryptoky");
            //initialize token communication cryptoki
            if(!nInitialize())
            {
                nFinilize();
                throw new PException(1, 101L, "");
            }

         

            if(g_useVendorApp)
            {
                //start watchfor token event thread
                PLogger.write("Integrating via vendor app. Try start token lookup thread");


                // The waiting-dialog text in vendor-app mode names both USB and NFC as ways to
                // present the token.
                final String message = "Нет доступных токенов. Вставьте токен в USB-порт или приложите к задней крышке телефона для обмена по NFC.";

                // Released by the new thread once it has set m_tokenLookupThreadRunning, so the
                // readiness test at the end of activate sees the flag already true.
                final CountDownLatch latch = new CountDownLatch(1);

                m_tokenEventsLookupThread = new Thread(new Runnable() 
                {
                    public void run() 
                    {
                        PLogger.write("token event lookup thread is started");
                        try
                        {
                            // Set before countDown so activate cannot read a stale false and
                            // wrongly report a failed start.
                            m_tokenLookupThreadRunning = true;
                            
                            latch.countDown();

                            // The loop keeps going while this object wants it and cryptoki is
                            // initialized. nFinilize clears m_rtInitialize and onActivityDestroyed
                            // clears the running flag.
                            while(m_tokenLookupThreadRunning && m_rtInitialize)
                            {
                                NativeLong ulReserved = new NativeLong(0);
                                NativeLongByReference slotId = new NativeLongByReference();
                                // A flags value of 0 makes the call block until any slot changes.
                                // The returned code is only logged, so every return, whatever its
                                // code, leads to one queue pass.
                                NativeLong nRes = g_pkcs11Library.C_WaitForSlotEvent(ulReserved, slotId, null);
                                PLogger.write("C_WaitForSlotEvent returned " + nRes);

                                // processPendingOperations stops at once on an empty token id, so
                                // a non-empty id is set for the pass and cleared after it. The
                                // pass runs on this thread and waits for the object lock.
                                m_currentTokenId = BACKEND_NAME;
                                processPendingOperations();
                                m_currentTokenId = "";
                            }
                        } 
                        catch (Throwable t)
                        {
                            // A throwable ends the thread. If the backend was ready, one
                            // C_WaitForSlotEvent receipt with code 1, sub-code 101 and the
                            // throwable text is sent, and the backend is marked not ready so later
                            // requests fail fast.
                            PLogger.write("" + t);
                            //assume token event thread fatally interrupted and send message to frontend
                            if(m_readyToWork)
                            {
                                PException ex = new PException(1, 101L, "" + t);
                                HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
                                String receiptBody = Utility.makeReceiptEx(BACKEND_NAME, "C_WaitForSlotEvent","0", (int)ex.getCode(), ex.getMessage(), sectionsHashMap, ex);
                                Utility.SendReceipt(m_CallObject, receiptBody);
                            }
                            m_readyToWork = false;
                        }
                        // Cleared on every exit path, normal or failed.
                        m_tokenLookupThreadRunning = false;
                        PLogger.write("token event lookup thread is finished");
                    }        
                });

                m_tokenEventsLookupThread.start();
                // Waits for the thread to reach its loop before the readiness test below.
                latch.await();

                //show waiting waitForToken dialog
                m_waitForTokenDialog = WaitForTokenDialog.newInstance(m_Activity, m_me, "Ожидание токена", message);
            }
            else
            {
                // The bridge-mode waiting text names only the USB port.
                final String message = "Нет доступных токенов. Вставьте токен в USB-порт.";
                //show waiting waitForToken dialog
                m_waitForTokenDialog = WaitForTokenDialog.newInstance(m_Activity, m_me, "Ожидание токена", message);

                //get ralvitor transport and observe for pcsc readers
                PLogger.write("Integrating via RtPcscBridge. Try install PcscReaderObserver");
                // The bridge transport initialized in do_activate. It is kept in a static field
                // for the NFC and observer calls here and in the lifecycle handlers.
                m_rtTransport = RtPcscBridge.getTransport();

                // Set before the observer is installed, from whether the device has an NFC
                // adapter. NFC dispatch and filter registration below run only if it does.
                m_NFCPresent = NfcAdapter.getDefaultAdapter(m_Activity) != null;

                //install observer on ui thread
                PLogger.write("Ralvitor: try install observer");
                
                // The observer and NFC foreground dispatch are installed on the UI thread, and
                // this thread waits for the result.
                final CountDownLatch latch = new CountDownLatch(1);
                m_Activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            PLogger.write("Ralvitor: [0] try to install observer");
                    
                            // Once added, the transport calls onReaderAdded and onReaderRemoved on
                            // this object. The return value is only logged.
                            PLogger.write("Ralvitor: [0] observer installed " + m_rtTransport.addPcscReaderObserver(m_me));

                            // Set only when adding the observer did not throw. On a throw the
                            // catch clears it, and activate then reports not ready.
                            m_observerInstalled = true;
                    
                            if(m_NFCPresent)
                            {
                                PLogger.write("NFC is present. Try install intent filters");

                                // Foreground dispatch for the current activity. onActivityPaused
                                // and onActivityResumed later disable and re-enable it.
                                PLogger.write("rtTransport.enableNfcForegroundDispatch " + m_rtTransport.enableNfcForegroundDispatch(m_Activity));
                            }
                        }
                        catch(Throwable t)
                        {
                            PLogger.write("Ralvitor:[0] Fail to install observer:" + t);
                            m_readyToWork = false;
                            m_observerInstalled = false;
                        }
                        latch.countDown();
                    }                    
                });
        
                latch.await();


                // NFC setup runs only when the device has an adapter. Each filter is first logged
                // and then registered below with the same receiver.
                if(m_NFCPresent)
                {   
                    PLogger.write("m_rtTransport.getNfcIntentFilters:");
                    // The transport's own filters are kept here so the loop further down can
                    // register them after the two local filters.
                    IntentFilter[] intentFilters = m_rtTransport.getNfcIntentFilters();
                    for (IntentFilter filter: intentFilters)
                    {
                        PLogger.write("" + filter);
                    }

                    PLogger.write("m_rtTransport.getNfcTagTechLists:");
                    // Tech lists are only logged and are not used for registration.
                    String[][] techLists = m_rtTransport.getNfcTagTechLists();

                    for (String[] techList: techLists)
                    {
                        for(String tech: techList)
                        {
                            PLogger.write("tech " + tech);
                        }
                    }

                    //init our nfc intent processing
                    m_nfcAdapter  = NfcAdapter.getDefaultAdapter(m_Activity);
                    // A single receiver instance is shared by all the registrations below.
                    m_nfcReceaver = new RtNFCBroadcastReceaver(m_Activity, m_me);
                    PLogger.write("RtNFCBroadcastReceaver created");

                    PLogger.write("Registring NDEF filter");
                    // The scheme, authority and path together match an NFC external-type record
                    // for one fixed domain and type. Any of these calls can throw, which is
                    // logged, and the filter is registered anyway with whatever parts were set.
                    IntentFilter iFilter1 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    try 
                    {
                        iFilter1.addDataType("*/*");
                        iFilter1.addDataScheme("vnd.android.nfc");
                        iFilter1.addDataAuthority("ext", null);
                        iFilter1.addDataPath("/ralvitor.ru:service", 0);
                    } 
                    catch(Throwable t)
                    {
                        PLogger.write("" + t);
                    }
                    // registerReceiver with the same receiver and several filters adds each
                    // filter; any one of them can deliver to the receiver.
                    m_Activity.registerReceiver(m_nfcReceaver, iFilter1);
                    PLogger.write("NDEF filter registred");
                    
                    
                    PLogger.write("Registring TECH filter");
                    // The TECH filter carries only a wildcard MIME type. A
                    // MalformedMimeTypeException is logged and registration continues.
                    IntentFilter iFilter2 = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                    try
                    {
                        iFilter2.addDataType("*/*");
                    }
                    catch (IntentFilter.MalformedMimeTypeException e2)
                    {
                        PLogger.write("Bad MIME type 2" + e2);
                    }
                    m_Activity.registerReceiver(m_nfcReceaver, iFilter2);
                    PLogger.write("Tech filter installed");
                    
                    // The transport's own NFC filters are added after the two local ones, all
                    // pointing at the same receiver.
                    for(IntentFilter filter: intentFilters)
                    {
                        m_Activity.registerReceiver(m_nfcReceaver, filter);                    
                    }

                    PLogger.write("NFC filters installed");

                }




            }

            // Readiness follows the mode. Vendor-app mode needs the running slot-event thread,
            // while bridge mode needs the installed observer. For example, a throw while adding
            // the observer leaves m_observerInstalled false, and activate fails with code 1.
            boolean readyToWork = (g_useVendorApp) ? m_tokenLookupThreadRunning: m_observerInstalled;

            m_readyToWork = readyToWork;

            if(!readyToWork)
            {
                throw new PException(1, "Some initialization failed. Not ready to work.");
            }

            PLogger.write("Ready to work " + readyToWork);
        }
        catch(PException pe)
        {
            result = pe;
            m_readyToWork = false;

            m_observerInstalled = false;
            m_tokenLookupThreadRunning = false;
        }
        catch(Throwable t)
        {
            result = new PException(1, t.toString());
            m_readyToWork = false;

            m_observerInstalled = false;
            m_tokenLookupThreadRunning = false;
        }

        // The receipt is returned to the caller rather than sent through m_CallObject.
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
        return Utility.makeReceiptEx(BACKEND_NAME, "Initialize","0", (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
    }

    

    
    /**
     * Answers every parked request with a UserDismissOperation receipt, then empties the queue and
     * hides the waiting dialog. It holds the object lock, so no queue pass can run at the same
     * moment.
     */
    synchronized public void cancelPendingOperations()
    {
        PLogger.write("cancelPendingOperations ");
        for(OperationData opData: m_pendingOperations)
        {
            try
            {
                // Entries whose metadata cannot be parsed are logged and get no receipt, but they
                // are still dropped by the clear below.
                JSONObject jOpData = new JSONObject(opData.jOpMetadata);
                
                String operation = jOpData.getString("operation");
                String operationId = jOpData.getString("operationId");

                PException ex = new PException(com.e1c.edms.Error.UserDismissOperation.code(), "user cancel operation");
                HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
                String receiptBody = Utility.makeReceiptSectioned(BACKEND_NAME, operation, operationId, (int)ex.getCode(), ex.getMessage(), sectionsHashMap);
                Utility.SendReceipt(m_CallObject, receiptBody);
            }
            catch(Throwable t)
            {
                PLogger.write("cancelPendingOperations:" + opData.jOpMetadata + ":" + t);
            }
        }
        // Clearing after the loop means no entry is answered twice, even when a receipt failed to
        // send.
        m_pendingOperations.clear();

        m_waitForTokenDialog.dismiss();
    }

    /** workflows **/

    synchronized public void processPendingOperations()
    {        
        // Runs each parked request through its sync method in arrival order and sends the receipt.
        // It is called from the slot-event thread and from onReaderAdded, and holds the object
        // lock for the whole pass.
        PLogger.write("processPendingOperations " + m_currentTokenId);

        // The dialog is dismissed before any work starts. A dismiss failure is logged and does not
        // stop the pass.
        try
        {          
            m_waitForTokenDialog.dismiss();
        }
        catch(Throwable t)
        {
            PLogger.write("processPendingOperations: dialog dismiss failed:" + t);
        }


        Iterator<OperationData> iterator = m_pendingOperations.iterator();
        while(iterator.hasNext())
        {
            OperationData opData = iterator.next();
            // An empty id stops the pass and leaves the current and later entries queued.
            // onReaderRemoved is not synchronized, so it can clear the id from another thread in
            // the middle of a pass.
            if(m_currentTokenId.isEmpty()) break;
            try
            {

                // The operation name in the metadata picks the sync method, and the queued pin,
                // data and signature or ciphertext fields are passed in the same order the entry
                // points use.
                JSONObject jOpData = new JSONObject(opData.jOpMetadata);

                String operation = jOpData.getString("operation");
                if(operation.equals("SlotsList"))
                {
                    Receipt receipt  = syncSlotList(opData.jOpMetadata, opData.jSettings);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("Information"))
                {
                    Receipt receipt  = syncInformation(opData.jOpMetadata, opData.jSettings);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("CertificatesList"))
                {
                    Receipt receipt  = syncCertificatesList(opData.jOpMetadata, opData.jSettings);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("Sign"))
                {
                    Receipt receipt  = syncSign(opData.jOpMetadata, opData.jSettings, opData.pincode, opData.data);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("VerifySign"))
                {
                    Receipt receipt  = syncVerifySign(opData.jOpMetadata, opData.jSettings, opData.sdata, opData.data);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("Encrypt"))
                {
                    Receipt receipt  = syncEncrypt(opData.jOpMetadata, opData.jSettings, opData.pincode, opData.data);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("Decrypt"))
                {
                    Receipt receipt  = syncDecrypt(opData.jOpMetadata, opData.jSettings, opData.sdata, opData.pincode);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else if(operation.equals("CheckCertificates"))
                {
                    Receipt receipt  = syncCheckCertificates(opData.jOpMetadata, opData.jSettings);
                    Utility.SendReceipt(m_CallObject, receipt.body);
                }
                else
                {
                    // Unknown operation names reach the catch below and are logged. No receipt is
                    // sent for them.
                    throw new PException(1, "unknown operation:" + opData.jOpMetadata);
                }

            }
            catch(Throwable t)
            {
                PLogger.write("processPendingOperations: " + opData.jOpMetadata + ":" + t);
            }
            // The entry is removed after one attempt, whatever happened. Sync methods report their
            // own errors in receipts, so only metadata parse failures and unknown names are
            // dropped without a reply.
            iterator.remove();
        }
    }

    /**
     * Reports whether any slot currently holds a token. Any failure, including not being ready,
     * yields false, so the caller parks the request.
     */
    synchronized public boolean checkIfSlotsAvailible()
    {
        PLogger.write("checkIfSlotsAvailible:");
        boolean result = false;
        try
        {
            throwIfNotReady();

            PLogger.write("checkIfSlotsAvailible:try init and find present slots");

            // Asks only for slots with a token present. For example, one reader with a token
            // inserted gives a length of 1 and a result of true.
            NativeLong[] slots = nGetSlots(true);
            result = (slots.length > 0);

            PLogger.write("checkIfSlotsAvailible: slots " + slots.length + " availible " + result);
        }
        catch(Throwable t)
        {
            PLogger.write("checkIfSlotAvailible:" + t);
        }
        finally
        {
            // nLogOut runs even though no session was opened here. It resets the session and login
            // flags so the following sync call starts clean.
            nLogOut();
        }
        return result;
    }

    /**
     * One certificate reference from a request's certificates array. Source comes from the type
     * key and is token or data, and value_type tells how a token certificate is matched.
     */
    static class CertificateRef 
    {
        String source;
        String value_type;
        String value;
    }

    /**
     * Lists slot ids as ints in the slots section. On success the receipt carries the initial code
     * -1 with an empty message, because no step replaces result.
     */
    synchronized public Receipt syncSlotList(String jOpMetadata, String jSettings) 
    {
        PLogger.write("syncSlotList:" + jOpMetadata + jSettings);

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");

        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");

            JSONObject joSettings = new JSONObject(jSettings);               
            // token_preset is parsed with Boolean.parseBoolean, which is true only for the text
            // true in any letter case. Any other text lists all slots, not only those holding a
            // token.
            String tokenPresetStr = joSettings.getString("token_preset");
            boolean tokenPresent = Boolean.parseBoolean(tokenPresetStr);

            // Metadata and settings are parsed before the readiness check, so even a not-ready
            // error receipt carries the right operation and id.
            throwIfNotReady();

            NativeLong[] slots = nGetSlots(tokenPresent);
            
            PLogger.write("GetSlotsList:" + slots.length + " slots detected:");
            JSONArray jSlots = new JSONArray();
            for(int i = 0; i < slots.length; ++i)
            {
                jSlots.put(slots[i].intValue());    
            }
            sectionsHashMap.put("slots", jSlots);

        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            // Every sync method ends this way, so a request never leaves a session or login open
            // for the next one.
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);

        return new Receipt(receiptBody, result);
    }


    /**
     * Gathers the requested topics into one JSON object and puts it, wrapped in an array, under
     * the information section. Topics not recognised below are skipped without error.
     */
    public synchronized Receipt syncInformation(String jOpMetadata, String jSettings) 
    {
        PLogger.write("syncInformation:" + jOpMetadata + jSettings);

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");
        try
        {

            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject jAllInfo = new JSONObject();

            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");

            // When topics is absent, the default is slot, token, mechs and env, in that order.
            JSONArray topics = joSettings.optJSONArray("topics");
            if(topics == null)
            {                
                topics = new JSONArray(new JSONTokener("[\"slot\",\"token\",\"mechs\",\"env\"]"));
            }

            throwIfNotReady();

            // The loop runs one step past the last topic to store jAllInfo and stop. For example,
            // topics of ["token"] fill token when i is 0 and store the result when i is 1. An
            // exception on any topic means the information section is never stored.
            for(int i = 0; i < topics.length()+1; ++i)
            {
         
                if(i == topics.length())
                {
                    sectionsHashMap.put("information", new JSONArray().put(jAllInfo));
                    break;
                }
                String topic = topics.getString(i);

                if(topic.equals("slot"))
                {
                    JSONObject jSlotInfo = new JSONObject();

                    // The description and manufacturer fields are fixed-width byte arrays that
                    // PKCS#11 pads with blanks, so the decoded strings keep their trailing spaces.
                    CK_SLOT_INFO slotInfo = nGetSlotInfo(new NativeLong(slotId));

                    jSlotInfo.put("firmwareVersion", "" + slotInfo.firmwareVersion);
                    jSlotInfo.put("hardwareVersion", "" + slotInfo.hardwareVersion);

                    jSlotInfo.put("slotDescription", "" + new String(slotInfo.slotDescription, StandardCharsets.UTF_8));
                    jSlotInfo.put("manufacturerID", "" + new String(slotInfo.manufacturerID, StandardCharsets.UTF_8));
                    jSlotInfo.put("flags", "" + slotInfo.flags);

                    // Each topic is nested under its own name twice, for example
                    // {"slot":{"slot":{...}}}.
                    jAllInfo.put(topic, new JSONObject().put(topic, jSlotInfo));
                }
                else if(topic.equals("token"))
                {
                    JSONObject jTokenInfo = new JSONObject();

                    CK_TOKEN_INFO tokenInfo = nGetTokenInfo(new NativeLong(slotId));

                    jTokenInfo.put("serialNumber", "" + new String(tokenInfo.serialNumber, StandardCharsets.UTF_8));
                    jTokenInfo.put("model", "" + new String(tokenInfo.model, StandardCharsets.UTF_8));
                    jTokenInfo.put("manufacturerID", "" + new String(tokenInfo.manufacturerID, StandardCharsets.UTF_8));
                    jTokenInfo.put("label", "" + new String(tokenInfo.label, StandardCharsets.UTF_8));

                    // Versions, memory sizes, PIN limits and session counts are all stored as
                    // strings, the version structures through their toString.
                    jTokenInfo.put("firmwareVersion", "" + tokenInfo.firmwareVersion);
                    jTokenInfo.put("hardwareVersion", "" + tokenInfo.hardwareVersion);
                    jTokenInfo.put("ulFreePrivateMemory", "" + tokenInfo.ulFreePrivateMemory);
                    jTokenInfo.put("ulTotalPrivateMemory", "" + tokenInfo.ulTotalPrivateMemory);
                    jTokenInfo.put("ulFreePublicMemory", "" + tokenInfo.ulFreePublicMemory);
                    jTokenInfo.put("ulTotalPublicMemory", "" + tokenInfo.ulTotalPublicMemory);


                    jTokenInfo.put("ulMinPinLen", "" + tokenInfo.ulMinPinLen); 
                    jTokenInfo.put("ulMaxPinLen", "" + tokenInfo.ulMaxPinLen);

                    jTokenInfo.put("ulRwSessionCount", "" + tokenInfo.ulRwSessionCount);
                    jTokenInfo.put("ulMaxRwSessionCount", "" + tokenInfo.ulMaxRwSessionCount);
                    jTokenInfo.put("ulSessionCount", "" + tokenInfo.ulSessionCount); 
                    jTokenInfo.put("ulMaxSessionCount", "" + tokenInfo.ulMaxSessionCount); 

                    jTokenInfo.put("flags", "" + tokenInfo.flags);

                    jAllInfo.put(topic, new JSONObject().put(topic, jTokenInfo));

                }
                else if(topic.equals("mechs"))
                {
                    // Only the mechanism id and its resolved name are written out, not the flags
                    // or key sizes from CK_MECHANISM_INFO.
                    List<Pair<NativeLong, CK_MECHANISM_INFO>> mechInfoList = nGetSupportedMechanismsList(new NativeLong(slotId));
                    JSONArray mechsInfo =  new JSONArray();
                    for(Pair<NativeLong, CK_MECHANISM_INFO> mechInfoPair : mechInfoList)
                    {
                        JSONObject jMechInfo = new JSONObject();
                        jMechInfo.put("CK_MECHANISM", "" + mechInfoPair.first);
                        jMechInfo.put("name", MechanismsNamesResolver.getMechanismNameBy(mechInfoPair.first.longValue()));

                        mechsInfo.put(jMechInfo);
                    }   

                    // The mechanisms object is stored under the key mechanisms, not under the
                    // topic name mechs.
                    jAllInfo.put("mechanisms", new JSONObject().put("mechanisms", mechsInfo));
                }
                else if(topic.equals("env"))
                {
                    JSONObject jEnv = new JSONObject();

                    // Every engine environment property is copied as a string. These are the same
                    // properties do_activate used to find the native libraries.
                    Properties properties = PUtilities.GetEnvironment();
                    Enumeration<Object> keys = properties.keys();
                    while(keys.hasMoreElements())
                    {
                        Object name = keys.nextElement();

                        jEnv.put("" + name, properties.getProperty(name.toString()));  
                    }


                    JSONArray ciphers = new JSONArray();

                    // Lists the cipher names known to Utility.g_algByName, in that map's iteration
                    // order.
                    for (Map.Entry<String, ASN1ObjectIdentifier> entry : Utility.g_algByName.entrySet()) 
                    {
                        ciphers.put(entry.getKey());
                    }
                    jEnv.put("ciphers", ciphers);

                    jEnv.put("vendor_app_is_installed", g_useVendorApp);

                    jAllInfo.put(topic, new JSONObject().put(topic, jEnv));
                }

            }

        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);

        return new Receipt(receiptBody, result);
    }



    /**
     * Lists the certificates on the given slot without logging in. PKCS#11 then shows only public
     * objects, so only certificates stored as public objects are listed.
     */
    public synchronized Receipt syncCertificatesList(String jOpMetadata, String jSettings) 
    {
        PLogger.write("syncCertificatesList:" + jOpMetadata + jSettings);

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");
        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");


            throwIfNotReady();
            // The slot list itself is discarded. The call only makes the request fail when the
            // library is not activated or C_GetSlotList fails.
            nGetSlots(false);
            // A read-only session is enough, because only objects are searched and read.
            NativeLongByReference session = nOpenSession(new NativeLong(slotId), false);

            List<Certificate> certificateList = nGetCertificates(session);
            JSONArray jCertList = new JSONArray();
            for(Certificate cert : certificateList)
            {
                JSONObject jCertificate = new JSONObject();
                
                jCertificate.put("public_key", "" + cert.PublicKey);
                jCertificate.put("fingerprint", "" + cert.Fingerprint);

                jCertificate.put("sign_algorithm", "" + cert.SignAlgorithm);
                jCertificate.put("serial", "" + cert.Serial);


                jCertificate.put("source", "token");
                // Android's Base64.DEFAULT wraps lines at 76 characters and ends with a newline. A
                // client that later refers to this certificate by data must send back exactly this
                // text, since formSignCertificatesList compares the whole string.
                jCertificate.put("value", "" + Base64.encodeToString(cert.Content, Base64.DEFAULT));

                jCertList.put(jCertificate);
            }

            sectionsHashMap.put("certificates", jCertList);

        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result);
    }


    /**
     * Logs in with the pin, resolves the signer certificates, finds the private key that matches
     * the first one and produces a CMS or CAdES-BES signature, attached or detached. The signature
     * goes base64-encoded into the sign section.
     */
    public synchronized Receipt syncSign(String jOpMetadata, String jSettings, String pincode, byte[] data) 
    {
        PLogger.write("syncSign" + jOpMetadata + jSettings + "|" + "***" + "|" + new String(data, StandardCharsets.UTF_8));

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");

        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");
            // sign_type must be cms or cadesbes. Anything else fails with "unknown sign type", but
            // only after the login and the certificate lookup.
            String signTypeStr = joSettings.getString("sign_type");

            boolean detachedSign = false;

            // detached is optional and defaults to an attached signature that includes the data.
            if(joSettings.has("detached"))
            {
                detachedSign = joSettings.getBoolean("detached");
            }


            throwIfNotReady();
            
            PLogger.write("try to init and logon to token");

            // The slot list is read only for its checks. A read-only session is opened and then
            // logged in as the user, so the private key becomes reachable.
            nGetSlots(false);
            NativeLongByReference session = nOpenSession(new NativeLong(slotId), false);
            nLogon(session, pincode);


            PLogger.write("token online");

            //get certs
            JSONArray jCertList = joSettings.getJSONArray("certificates");
            // Only the first resolved certificate is used below. Further entries are resolved but
            // have no effect on the signature.
            List<Certificate> certificateList = formSignCertificatesList(jCertList, session);

            if(certificateList.size() == 0) 
            {
                throw new PException(1, "Sign: no certs specified");
            }


            byte[] rawSign = new byte[0];
            // Each of the four signing calls passes GOSTR3410_2012_256 together with the session
            // and key handles as raw longs, whatever SignAlgorithm the certificate reports.
            if(signTypeStr.equals("cms"))
            {
                PLogger.write("signing cms");
                byte[] certContent = certificateList.get(0).Content;
                NativeLong hPrivateKey = Pkcs11Operations.findPrivateKeyByCertificateValue(g_pkcs11Library, session.getValue(), certContent);
                X509CertificateHolder x509 = new X509CertificateHolder(certContent);
                if(!detachedSign)
                {
                    PLogger.write("signing cms attached");
                    rawSign = CmsOperations.signAttached(
                        data, 
                        session.getValue().longValue(), 
                        hPrivateKey.longValue(), 
                        SignAlgorithm.GOSTR3410_2012_256,
                        x509);
                }
                else
                {

                    PLogger.write("signing cms detached");
                    rawSign = CmsOperations.signDetached(
                        data, 
                        session.getValue().longValue(), 
                        hPrivateKey.longValue(), 
                        SignAlgorithm.GOSTR3410_2012_256,
                        x509);
                }
            }
            else if(signTypeStr.equals("cadesbes"))
            {
                PLogger.write("signing cadesbes");
                byte[] certContent = certificateList.get(0).Content;
                NativeLong hPrivateKey = Pkcs11Operations.findPrivateKeyByCertificateValue(g_pkcs11Library, session.getValue(), certContent);
                X509CertificateHolder x509 = new X509CertificateHolder(certContent);

                if(detachedSign)
                {
                    PLogger.write("signing cadesbes detached");
                    rawSign = CmsOperations.signCadesBesDetached(
                        data, 
                        session.getValue().longValue(), 
                        hPrivateKey.longValue(), 
                        SignAlgorithm.GOSTR3410_2012_256,
                        x509);
                }
                else
                {
                    PLogger.write("signing cadesbes attached");
                    rawSign = CmsOperations.signCadesBesAttached(
                        data, 
                        session.getValue().longValue(), 
                        hPrivateKey.longValue(), 
                        SignAlgorithm.GOSTR3410_2012_256, 
                        x509);
                }
            }
            else
            {
                throw new PException(1, "unknown sign type");
            }

            // A null or empty signature from CmsOperations is turned into a code 1 failure, so the
            // sign section is set only with real output.
            if (rawSign == null || rawSign.length == 0)
            {
                throw new PException(1, "failed to sign or some error oqured");
            }

            PLogger.write("sign detached =" + detachedSign + "|raw sign data size = " + rawSign.length + "|signature fingerprint = " + Utility.makeFingerprint(rawSign));
    

            JSONArray jSignArray = new JSONArray();
            JSONObject jSign = new JSONObject();
            jSign.put("type", signTypeStr);
            jSign.put("value", Base64.encodeToString(rawSign, Base64.DEFAULT));
            jSignArray.put(jSign);
            sectionsHashMap.put("sign", jSignArray);
        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result);     
    }


    /**
     * Checks an attached or detached CMS signature in software and reports the status with the
     * certificates collected from the signature. The token session opened here is not used by the
     * check itself.
     */
    public synchronized Receipt syncVerifySign(String jOpMetadata, String jSettings, String signatureBase64, byte[] data) 
    {
        PLogger.write("syncVerifySign:" + jOpMetadata + jSettings + "|" + signatureBase64 + "|" + new String(data, StandardCharsets.UTF_8));

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");

        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");

            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");
            // sign_type is read only so that a missing key fails the request; its value does not
            // steer the check.
            joSettings.getString("sign_type");

            boolean detachedSign = false;
            if(joSettings.has("detached"))
            {
                detachedSign = joSettings.getBoolean("detached");
            }
            // Non-empty data forces the detached check whatever the flag says. For example,
            // detached set to false with data of three bytes is still checked as detached.
            if(data != null && data.length > 0)
            {
                detachedSign = true;
            }

            
            throwIfNotReady();
            
            PLogger.write("try to init and logon to token");

            // Listing slots and opening the session make the request fail when the slot cannot be
            // used, even though the verification runs in CmsOperations without them.
            nGetSlots(false);
            nOpenSession(new NativeLong(slotId), false);


            PLogger.write("try transform data from base64");
            
            //strip whitespace and backslashes before decoding
            signatureBase64 = signatureBase64.replaceAll("\\s","").replace("\\", "");

            // Android's Base64.decode throws IllegalArgumentException on bad input, which the
            // generic catch turns into code 1.
            byte[] signature = Base64.decode(signatureBase64, Base64.DEFAULT);


            PLogger.write("sign detached =" + detachedSign + "|raw sign data size = " + signature.length + "|signature fingerprint = " + Utility.makeFingerprint(signature));

            // Starts empty. Whatever certificates CmsOperations adds to it are reported with
            // source sign in the verification section.
            List<X509CertificateHolder> signerList = new ArrayList<X509CertificateHolder>();

            boolean status = false;
            if(!detachedSign)
            {
                PLogger.write("try verify attached sign");

                status = CmsOperations.verifyAttachedSimplified(
                    signature,
                    signerList);
            }
            else
            {
                PLogger.write("try verify detached sign");

                status = CmsOperations.verifyDetachedSimplified(
                    data,
                    signature,
                    signerList);
            }

            JSONArray jResultArray = new JSONArray();
            JSONObject jSignCheckContainer = new JSONObject();
            // The status is reported as given, even when false. A failed check still returns the
            // verification section, not an error code.
            jSignCheckContainer.put("status", status);

            JSONArray jCertList = new JSONArray();
            for(X509CertificateHolder certHolder : signerList)
            {
                byte[] certEncoded = certHolder.getEncoded();
                JSONObject jCertificate = new JSONObject();                
                jCertificate.put("fingerprint", "" + Utility.makeFingerprint(certEncoded));
                jCertificate.put("serial", "" + certHolder.getSerialNumber());
                jCertificate.put("source", "sign");
                jCertificate.put("value", "" + Base64.encodeToString(certEncoded, Base64.DEFAULT));
                
                jCertList.put(jCertificate);
            }

            jSignCheckContainer.put("certificates", jCertList);
            jResultArray.put(jSignCheckContainer);

            sectionsHashMap.put("verification", jResultArray);
        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }


        String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result); 
    }


    /**
     * Encrypts the data for every resolved certificate with the requested CMS content cipher. The
     * pin is optional, because only certificates are needed.
     */
    public synchronized Receipt syncEncrypt(String jOpMetadata, String jSettings, String pincode, byte[] data) 
    {
        PLogger.write("syncEncrypt:" + jOpMetadata + jSettings + "***" + new String(data, StandardCharsets.UTF_8));

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");
        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");
            // encrypt_type is required and is echoed in the result, but it does not change how the
            // data is encrypted.
            joSettings.getString("encrypt_type");
            String requestedCipherAlgorithm = joSettings.getString("cypher");

            throwIfNotReady();

            PLogger.write("initialize session and logon");
            nGetSlots(false);
            NativeLongByReference session = nOpenSession(new NativeLong(slotId), false);


            // With an empty pin no login is done. Only public token certificates and certificates
            // sent as data can then be recipients.
            if(!pincode.isEmpty()) nLogon(session, pincode);



            //get certs
            PLogger.write("try get certificate list");
            JSONArray jCertList = joSettings.getJSONArray("certificates");
            List<Certificate> certificateList = formSignCertificatesList(jCertList, session);

            if(certificateList.size() == 0)
            {
                throw new PException(1, "no certs found or specified");
            }




            PLogger.write("try form ecrypted data generator");

            PLogger.write("Now use GOST28147_GCFB content encryption algorithm");
            // A name unknown to Utility.cmsAlgorithmByName falls back to GOST28147_GCFB. For
            // example, a cypher of XYZ is logged and replaced, and actual_cypher then reports
            // GOST28147_GCFB while cypher still echoes XYZ.
            ASN1ObjectIdentifier cipherAlgorithm = Utility.cmsAlgorithmByName(requestedCipherAlgorithm);
            
            if(cipherAlgorithm == null)
            {
                PLogger.write("failed to find " + requestedCipherAlgorithm + " use " + "GOST28147_GCFB");
                requestedCipherAlgorithm = "GOST28147_GCFB";
                cipherAlgorithm = Utility.cmsAlgorithmByName(requestedCipherAlgorithm);
            }

            List<X509Certificate> x509CertList = new ArrayList<X509Certificate>();
            // Each resolved certificate becomes a recipient. Both token and data certificates have
            // X509 set by the code that resolves them.
            for(Certificate certificate: certificateList)
            {
                x509CertList.add(certificate.X509);
            }

            byte[] encryptedData = CmsOperations.encryptByKeyTransportProtocol(data, x509CertList, cipherAlgorithm);

            PLogger.write("sucessefully encrypted");
            PLogger.write("encrypt data size " + encryptedData.length + ": initial data size " + data.length);

            PLogger.write("encrypt data fingerprint " + Utility.makeFingerprint(encryptedData));




            PLogger.write("form result");

            JSONArray jResultArray = new JSONArray();
            JSONObject jRawDataObject = new JSONObject();

            // The result echoes encrypt_type and the requested cypher, and reports the cipher
            // actually used as actual_cypher.
            jRawDataObject.put("data", Base64.encodeToString(encryptedData, Base64.DEFAULT));
            jRawDataObject.put("encrypt_type", joSettings.getString("encrypt_type"));
            jRawDataObject.put("cypher", joSettings.getString("cypher"));
            jRawDataObject.put("actual_cypher", requestedCipherAlgorithm);

            jResultArray.put(jRawDataObject);
            sectionsHashMap.put("encrypted", jResultArray);
        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result);
    }

    
    /**
     * Logs in, finds the private key of the first resolved certificate and decrypts the base64 CMS
     * envelope with it on the token, returning the plaintext base64-encoded.
     */
    public synchronized Receipt syncDecrypt(String jOpMetadata, String jSettings, String encryptedBase64, String pincode) 
    {
        PLogger.write("syncDecrypt:" + jOpMetadata + jSettings + "***" + "|" + encryptedBase64);

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();

        PException result = new PException(-1, "");
        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");

            throwIfNotReady();

            PLogger.write("initialize session and logon");
            nGetSlots(false);
            NativeLongByReference session = nOpenSession(new NativeLong(slotId), false);
            // Unlike encryption, decryption always logs in, because the private key is needed.
            nLogon(session, pincode);

    
      
            PLogger.write("try form certificates list");

            //get certs
            JSONArray jCertList = joSettings.getJSONArray("certificates");
            // The first resolved certificate picks both the private key and the single recipient
            // passed to decrypt. Further entries are ignored.
            List<Certificate> certificateList = formSignCertificatesList(jCertList, session);

            if(certificateList.size() == 0)
            {
                throw new PException(1, "no certs found or specified");
            }


            //strip whitespace and backslashes before decoding
            encryptedBase64 = encryptedBase64.replaceAll("\\s","").replace("\\", "");


            PLogger.write("try transform data from base64");
            // Invalid base64 throws from Android's decoder and becomes code 1 through the generic
            // catch.
            byte[] encryptedData = Base64.decode(encryptedBase64, Base64.DEFAULT);
            
            PLogger.write("encrypted data lenght " + encryptedData.length + " | encrypt data fingerprint " + Utility.makeFingerprint(encryptedData));

            byte[] certContent = certificateList.get(0).Content;
            PLogger.write("try find private key");
            // The key is located through Pkcs11Operations by the certificate's DER content, not by
            // the handle nGetCertificates recorded.
            NativeLong hPrivateKey = Pkcs11Operations.findPrivateKeyByCertificateValue(g_pkcs11Library, session.getValue(), certContent);
            
            //recipient certificate list
            List<X509Certificate> x509CertList = new ArrayList<X509Certificate>();
            // The recipient list holds just this one certificate, converted through its holder to
            // a JCA X509Certificate.
            X509CertificateHolder certificateHolder = new X509CertificateHolder(certContent);
            X509Certificate x509Cert = Util.getX509Certificate(certificateHolder);
            x509CertList.add(x509Cert);

            PLogger.write("try decrypt");
            // A null result is reported as "failed to decode data". Any exception from decrypt
            // becomes code 1 through the generic catch.
            byte[] rawDecryptedData = CmsOperations.decrypt(encryptedData, session.getValue().longValue(), hPrivateKey.longValue(), x509CertList);
            if(rawDecryptedData == null) 
            {
                throw new PException(1, "failed to decode data");
            }

            JSONArray jDecryptedResultArray = new JSONArray();
            JSONObject jDecryptedRawDataObject = new JSONObject();

            jDecryptedRawDataObject.put("data", Base64.encodeToString(rawDecryptedData, Base64.DEFAULT));
            // The plaintext is always returned as base64 and labelled with an explicit encoding
            // field.
            jDecryptedRawDataObject.put("encoding", "base64");

            jDecryptedResultArray.put(jDecryptedRawDataObject);
            sectionsHashMap.put("decrypted", jDecryptedResultArray);


        }
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }

        String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result);
    }


    /**
     * In simplified mode the certificates are only resolved, and each is reported with status 1
     * and the message from its check status. Any other mode is rejected with code 2.
     */
    public synchronized Receipt syncCheckCertificates(String jOpMetadata, String jSettings) 
    {
        PLogger.write("syncCheckCertificates:" + jOpMetadata + jSettings);

        String operation = "";
        String operationId = "";
        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
        PException result = new PException(-1, "");

        try
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");


            JSONObject joSettings = new JSONObject(jSettings);               
            int slotId = joSettings.getInt("slot");

            // simplified_check is optional and defaults to true. Passing false returns the code 2
            // "not under support" error.
            boolean simplified = true;
            if(joSettings.has("simplified_check"))
            {
                simplified = joSettings.getBoolean("simplified_check");
            }

            throwIfNotReady();


            JSONArray jResultArray = new JSONArray();
            List<Utility.CertificateCheckStatus> certCheckStatuses = new ArrayList<Utility.CertificateCheckStatus>();



            if(simplified)
            {

                PLogger.write("initialize session and logon");
                // No login is done, so token certificates must be readable as public objects to be
                // found.
                nGetSlots(false);
                NativeLongByReference session = nOpenSession(new NativeLong(slotId), false);



                PLogger.write("token online. try find certificates");



                //get certs
                JSONArray jCertList = joSettings.getJSONArray("certificates");
                List<Certificate> certificateList = formSignCertificatesList(jCertList, session);

                if(certificateList.size() == 0)
                {
                    throw new PException(1, "no certs found or specified");
                }

                for(Certificate certificate : certificateList)
                {
                    // Status 1 is assigned to each resolved certificate; no further check is made
                    // on it in this method.
                    certCheckStatuses.add(new Utility.CertificateCheckStatus(certificate, 1L));
                }
            }
            else
            {
                throw new PException(2, "Full certificate check currently is not under support");
            }


            for(Utility.CertificateCheckStatus certCheckStatus : certCheckStatuses)
            {
                JSONObject jElement = new JSONObject();

                JSONObject jCert = new JSONObject();
                // Each result entry identifies its certificate only by fingerprint, next to the
                // status and message.
                jCert.put("fingerprint", Utility.makeFingerprint(certCheckStatus.cert.Content));

                jElement.put("certificate", jCert);
                jElement.put("status", certCheckStatus.status);
                jElement.put("message", certCheckStatus.ex.getMessage());

                jResultArray.put(jElement);
            }

            sectionsHashMap.put("check", jResultArray);
        }
        catch(PException pe)
        {
            result = pe;
            PLogger.write("" + result); 
        }
        catch(Throwable t)
        {
            PLogger.write("" + t);
            result = new PException(1, "" + t);
        }
        finally
        {
            nLogOut();
        }


        String receiptBody = Utility.makeReceiptEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        return new Receipt(receiptBody, result);
    }




    /// receipts

    void Initialize(String jOpMetadata, String jSettings)
    {
        // Always replies with code 2 "Method unsupported" and empty operation and id, sent
        // straight through m_CallObject. The real initialization is activate.
        PLogger.write("Initialize:" + jOpMetadata + jSettings);

        HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
        PException result = new PException();

        try 
        {
            throw new PException(2, "Method unsupported");
        }
        catch(PException pe)
        {
           result = pe;
        }
        catch(Throwable t)
        {
           result = new PException(1, "" + t);
        }


        String receiptBody = Utility.makeReceiptEx(BACKEND_NAME, "", "", (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
        Utility.SendReceipt(m_CallObject, receiptBody);
        PLogger.write("Initialize:" + receiptBody);
    }

    // returns true if operation is finished because of not ready status
    boolean finishOperationAndReturnIfNotReady(String jOpMetadata, String jSettings)
    {        
        //operation metadata
        String operation = "";
        String operationId = "";

        // Returns true after sending an error receipt when the metadata cannot be parsed or the
        // backend is not ready. For example, a request before activate gets the "Ralvitor not
        // ready" receipt with its own operation and id, and the entry point returns.
        PLogger.write("finishOperationAndReturnIfNotReady:");
        PException result = new PException();
        
        try 
        {
            JSONObject joOpMetadata = new JSONObject(jOpMetadata);
            operation = joOpMetadata.getString("operation");
            operationId = joOpMetadata.getString("operationId");

            throwIfNotReady();

        } 
        catch(PException pe)
        {
            result = pe;
        }
        catch(Throwable t)
        {
            PLogger.write("finishOperationAndReturnIfNotReady: " + t);
            result = new PException(1, "" + t);
        }

        // The default PException stands for success, so any non-zero code ends the request here.
        boolean finish = result.getCode() != 0;

        if(finish)
        {
            HashMap<String, JSONArray> sectionsHashMap = new HashMap<String, JSONArray>();
            String receiptBody = Utility.makeReceiptSectionedEx(BACKEND_NAME, operation, operationId, (int)result.getCode(), result.getMessage(), sectionsHashMap, result);
            Utility.SendReceipt(m_CallObject, receiptBody);
        }

        PLogger.write("finish because of ready status = " + finish);

        return finish;
    }


    /**
     * Every entry point follows the same pattern. It replies at once when not ready. It queues the
     * request and shows the waiting dialog when no token is present. Otherwise it runs
     * synchronously and sends the receipt. Each holds the object lock, so no queue pass runs
     * between its check for a token and its queueing.
     */
    synchronized void SlotsList(String jOpMetadata, String jSettings)
    {
        PLogger.write("SlotsList:" + jOpMetadata + jSettings);

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }

        //add job to wait for token queue
        if(!checkIfSlotsAvailible())
        {
            //add job to queue
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings));

            //activate dialog
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncSlotList(jOpMetadata, jSettings);
        Utility.SendReceipt(m_CallObject, receipt.body);
        
    }
    synchronized void Information(String jOpMetadata, String jSettings)
    {
        PLogger.write("Information:" + jOpMetadata + jSettings);

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        
        if(!checkIfSlotsAvailible())
        {
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncInformation(jOpMetadata, jSettings);
        Utility.SendReceipt(m_CallObject, receipt.body); 



    }

    synchronized void CertificatesList(String jOpMetadata, String jSettings)
    {
        PLogger.write("CertificatesList:" + jOpMetadata + jSettings);

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        
        if(!checkIfSlotsAvailible())
        {
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncCertificatesList(jOpMetadata, jSettings);
        Utility.SendReceipt(m_CallObject, receipt.body);                
    }

      
    synchronized void Sign(String jOpMetadata, String jSettings, String pincode, byte[] data)
    {
        PLogger.write("Sign" + jOpMetadata + jSettings + "|" + "***" + "|" + new String(data, StandardCharsets.UTF_8));

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        


        if(!checkIfSlotsAvailible())
        {
            // A queued sign keeps its pin and data in memory until the queue is drained or
            // cancelled. The signature slot stays empty.
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings, data, "", pincode));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncSign(jOpMetadata, jSettings, pincode, data);
        Utility.SendReceipt(m_CallObject, receipt.body);  
    }

    synchronized void VerifySign(String jOpMetadata, String jSettings, String signatureBase64, byte[] data)
    {
        PLogger.write("VerifySign:" + jOpMetadata + jSettings + "|" + signatureBase64 + "|" + new String(data, StandardCharsets.UTF_8));
        
        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        
        if(!checkIfSlotsAvailible())
        {
            // For verification the signature travels in the sdata slot and the pin is empty,
            // matching what processPendingOperations passes to syncVerifySign.
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings, data, signatureBase64, ""));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncVerifySign(jOpMetadata, jSettings, signatureBase64, data);
        Utility.SendReceipt(m_CallObject, receipt.body);  

    }

    synchronized void Encrypt(String jOpMetadata, String jSettings, String pincode, byte[] data)
    {
        PLogger.write("Encrypt:" + jOpMetadata + jSettings + "***" + new String(data, StandardCharsets.UTF_8));

        
        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        
        if(!checkIfSlotsAvailible())
        {
            // A queued encryption uses the same layout as a sign: data, an empty sdata and the
            // pin, which may itself be empty.
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings, data, "", pincode));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncEncrypt(jOpMetadata, jSettings, pincode, data);
        Utility.SendReceipt(m_CallObject, receipt.body);  
    }   


    synchronized void Decrypt(String jOpMetadata, String jSettings, String encryptedBase64, String pincode)
    {
        PLogger.write("Dencrypt:" + jOpMetadata + jSettings + "***" + "|" + encryptedBase64);

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }
        
        if(!checkIfSlotsAvailible())
        {
            // For decryption the data slot is an empty array and the ciphertext rides in sdata,
            // matching the argument order syncDecrypt is called with.
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings, new byte[0], encryptedBase64, pincode));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncDecrypt(jOpMetadata, jSettings, encryptedBase64, pincode);
        Utility.SendReceipt(m_CallObject, receipt.body); 
    }
    synchronized void CheckCertificates(String jOpMetadata, String jSettings)
    {
        PLogger.write("CheckCertificates:" + jOpMetadata + jSettings);

        if(finishOperationAndReturnIfNotReady(jOpMetadata, jSettings))
        {
            return;
        }

        if(!checkIfSlotsAvailible())
        {
            // Certificate checks need only metadata and settings, so the short OperationData form
            // is queued.
            m_pendingOperations.add(new OperationData(jOpMetadata, jSettings));
            m_waitForTokenDialog.show(m_Activity.getFragmentManager(), "waitForTokenDialog");
            return;            
        }

        Receipt receipt  = syncCheckCertificates(jOpMetadata, jSettings);
        Utility.SendReceipt(m_CallObject, receipt.body); 
    }

    /* nmethods*/
    //initializes token communication cryptoki
    public boolean nInitialize() throws PException
    {
        // Runs C_Initialize at most once while m_rtInitialize is set. It returns true on success
        // or throws, for example when the library reports an error through throwIfNotOk.
        PLogger.write("nInitialize");
        throwOnNotActivated();
        PLogger.write("check for nInitialize");
        if (!m_rtInitialize)
        {
            PLogger.write("try nInitialize");

            Utility.throwIfNotOk(g_pkcs11Library.C_Initialize(g_initializeArgs));
            
            PLogger.write("nInitialize is done");
            m_rtInitialize = true;
        }
        return m_rtInitialize;
    }

    /**
     * Opens a serial session on the slot, or returns the one already open whatever slot is asked
     * for. Callers rely on nLogOut to close it before a different slot is used.
     */
    public NativeLongByReference nOpenSession(NativeLong slotId, boolean writeable) throws PException
    {
        PLogger.write("nOpenSession");
        if (!m_rtSession)
        {
            m_session = new NativeLongByReference();
            NativeLong nRes = new NativeLong(0);
        
            PLogger.write("try C_OpenSession");            
            if(writeable)
            {
                // PKCS#11 requires the serial flag in every C_OpenSession.
                nRes = g_pkcs11Library.C_OpenSession(slotId, new NativeLong(CKF_SERIAL_SESSION | CKF_RW_SESSION), null, null, m_session);
            }   
            else
            {
                // The serial flag alone gives a read-only session.
                nRes = g_pkcs11Library.C_OpenSession(slotId, new NativeLong(CKF_SERIAL_SESSION), null, null, m_session);
            }

            // The return code is logged in hex before throwIfNotOk turns a failure into a
            // PException, leaving m_rtSession false.
            PLogger.write("C_OpenSession end with " + Long.toHexString(nRes.longValue()));
            Utility.throwIfNotOk(nRes);
            m_rtSession = true;
        }

        return m_session;
    }

    /**
     * Logs in once per session. The pin goes in as platform-default bytes with its char count as
     * length; for an ASCII pin of 12345678 both counts are 8.
     */
    protected void nLogon(NativeLongByReference session, String pincode) throws PException
    {        
        PLogger.write("nLogon");
        if(!m_rtLogon)
        {
            NativeLong res =  g_pkcs11Library.C_Login(session.getValue(), new NativeLong(CKU_USER), pincode.getBytes(), new NativeLong(pincode.length()));
            Utility.throwIfNotOk(res);
        }
        // Reached only after a successful login or when already logged in. A failed C_Login throws
        // first, so nLogOut later skips C_Logout.
        m_rtLogon = true;
    }
    
    /**
     * Logs out and closes the session in two separate tries, so a failed logout still lets the
     * close run. Both are skipped when the backend is not ready, while the flags are still cleared
     * at the end.
     */
    public void nLogOut()
    {
        PLogger.write("nLogOut");

        try
        {
            throwIfNotReady();
            if (m_rtLogon)
            {
                g_pkcs11Library.C_Logout(m_session.getValue());
            }
        }
        catch(Throwable t)
        {
            PLogger.write("" + t);
        }

        try
        {
            throwIfNotReady();
            // A zero handle means no session was ever returned, so closing is skipped.
            if (m_rtSession && m_session.getValue().intValue() != 0)
            {
                g_pkcs11Library.C_CloseSession(m_session.getValue());
            }
        }
        catch(Throwable t)
        {
            PLogger.write("" + t);
        }
        
        
        // Cleared whatever happened above, so the next nOpenSession opens a new handle.
        m_rtLogon = m_rtSession = false;
    }

    /**
     * Ends the whole cryptoki instance for this process: logout and close, then C_Finalize when
     * initialized. Errors are only logged, and the lookup thread's loop condition becomes false
     * afterwards.
     */
    public void nFinilize()
    {
        PLogger.write("nFinilize");

        nLogOut();
        try
        {
            
            throwOnNotActivated();
            if(m_rtInitialize)
            {
                g_pkcs11Library.C_Finalize(Pointer.NULL);
            }
        }
        catch (Exception e)
        {
            PLogger.write(e.getMessage());
        }
        m_rtInitialize = false;
        m_readyToWork = false;
    }

    /**
     * Uses the two-call PKCS#11 pattern. For example, when the first call reports 2 slots, an
     * array of 2 is allocated and the second call fills it.
     */
    public NativeLong[] nGetSlots(boolean tokenPresent) throws PException
    {
        NativeLong[] slots;
        PLogger.write("nGetSlots");

        throwOnNotActivated();
        
        PLogger.write("try get slots count");

        NativeLongByReference pSlots = new NativeLongByReference(new NativeLong(0));
        // The first call passes a null list, so only the count is written to pSlots. CK_TRUE asks
        // for the slots with a token present, CK_FALSE for all slots.
        NativeLong result = g_pkcs11Library.C_GetSlotList(tokenPresent ? CK_TRUE : CK_FALSE, null, pSlots);
        Utility.throwIfNotOk(result);
        
        PLogger.write("slots count is " + pSlots);

        // With no slots the second call is skipped, and an empty array is returned rather than an
        // error.
        if (pSlots.getValue().intValue() == 0) return new NativeLong[0];
        
        slots = new NativeLong[pSlots.getValue().intValue()];
        result = g_pkcs11Library.C_GetSlotList(tokenPresent ? CK_TRUE : CK_FALSE, slots, pSlots);
        Utility.throwIfNotOk(result);

        PLogger.write("slots ids retrived ");
        
        
        return slots;
    }

    /**
     * Returns the slot's info structure as filled by C_GetSlotInfo, or throws on a non-OK code.
     */
    public CK_SLOT_INFO nGetSlotInfo(NativeLong slotId) throws PException
    {
        PLogger.write("nGetSlotInfo");
        CK_SLOT_INFO pSlotInfo = new CK_SLOT_INFO();

        NativeLong result = g_pkcs11Library.C_GetSlotInfo(slotId, pSlotInfo);
        Utility.throwIfNotOk(result);
        return pSlotInfo;  
    }

    /**
     * Returns the token info for the slot; C_GetTokenInfo fails on a slot without a token, which
     * throwIfNotOk reports.
     */
    public CK_TOKEN_INFO nGetTokenInfo(NativeLong slotId) throws PException 
    {

        PLogger.write("nGetTokenInfo");
        CK_TOKEN_INFO pTokenInfo = new CK_TOKEN_INFO();
        NativeLong result = g_pkcs11Library.C_GetTokenInfo(slotId, pTokenInfo);
        Utility.throwIfNotOk(result);

        return pTokenInfo;  
    }
    
    /**
     * Lists the slot's mechanisms with two calls, count and then ids, and then fetches info for
     * each one. A mechanism whose info call fails is logged with its index and left out; for
     * example, 30 ids with one failure give 29 pairs.
     */
    public List<Pair<NativeLong, CK_MECHANISM_INFO>> nGetSupportedMechanismsList(NativeLong slotId) throws PException
    {
        PLogger.write("nGetSupportedMechanismsList");
        List<Pair<NativeLong, CK_MECHANISM_INFO>> result = new ArrayList <Pair<NativeLong, CK_MECHANISM_INFO> >();
        NativeLongByReference pMechs = new NativeLongByReference();
        NativeLong apiResult = g_pkcs11Library.C_GetMechanismList(slotId, null, pMechs);
        Utility.throwIfNotOk(apiResult);

        PLogger.write("C_GetMechanismList mechs count is " + pMechs.getValue());
        if (pMechs.getValue().intValue() <= 0) return result;
        
        NativeLong[] mechs = new NativeLong[pMechs.getValue().intValue()];
        apiResult = g_pkcs11Library.C_GetMechanismList(slotId, mechs, pMechs);
        Utility.throwIfNotOk(apiResult);

        // The second call can rewrite the count, so it is checked again and used as the loop
        // bound.
        if (pMechs.getValue().intValue() <= 0) return result;
        int count = pMechs.getValue().intValue();
        for (int i = 0; i < count ; ++i) 
        {
            try 
            {
                CK_MECHANISM_INFO pInfo = new CK_MECHANISM_INFO();
                apiResult = g_pkcs11Library.C_GetMechanismInfo(slotId, mechs[i], pInfo);
                
                Utility.throwIfNotOk(apiResult);
                result.add(new Pair<NativeLong, CK_MECHANISM_INFO>(mechs[i], pInfo));
                
            } 
            catch (Throwable t) 
            {
                PLogger.write("C_GetMechanismInfo failed to get mechanism info on mech " + i);
            }
        }
        return result;
    }

    //search by public key
    protected NativeLong nFindPubKey(String pubKeyHex, NativeLongByReference session) throws PException
    {
        // Finds a public-key object whose CKA_VALUE equals the hex-encoded key without its DER tag
        // and length header, and returns the first match. An empty result is thrown through
        // throwIfNotOk with code 100.
        PLogger.write("nFindPubKey: " + pubKeyHex);

        PLogger.write("nFindPubKey: try prepare ky value");
        byte[] pubKeyBlob = Hex.decode(pubKeyHex);
        //skip DER tag and length
        int offset = (pubKeyBlob[1] & ~0x7f) != 0 ? (pubKeyBlob[1] & 0x7f) + 2: 2;
        byte[] pubKeyBlobData = Arrays.copyOfRange(pubKeyBlob, offset, pubKeyBlob.length);


        PLogger.write("nFindPubKey: key value prepared, try prepare obj template");
        // Template entry 0 restricts the search to public keys, passing a pointer to a native long
        // and its size.
        CK_ATTRIBUTE[] pTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);
        NativeLongByReference pClass = new NativeLongByReference(new NativeLong(CKO_PUBLIC_KEY));
        pTemplate[0].type = new NativeLong(CKA_CLASS);
        pTemplate[0].pValue = pClass.getPointer();
        pTemplate[0].ulValueLen = new NativeLong(NativeLong.SIZE);

        // JNA's getDirectBufferPointer works only with direct buffers, so the key bytes are copied
        // into one for the CKA_VALUE attribute.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pubKeyBlobData.length);
        byteBuffer.put(pubKeyBlobData);
        pTemplate[1].type = new NativeLong(CKA_VALUE);
        pTemplate[1].pValue = Native.getDirectBufferPointer(byteBuffer);
        pTemplate[1].ulValueLen = new NativeLong(pubKeyBlobData.length);

        PLogger.write("nFindPubKey: template prepared try find objects");
        List<NativeLong> objects = findObjects(g_pkcs11Library, session ,pTemplate);

        PLogger.write("nFindPubKey: found keys count " + objects.size());
        if (objects.isEmpty()) 
        {
            // Code 100 is passed as a failure code so that finding nothing raises a PException
            // instead of returning a null handle.
            Utility.throwIfNotOk(100);
        }

        return objects.get(0);
    }

    //search private key
    protected NativeLong nFindKey(long phCert, NativeLongByReference session) throws PException
    {
        // Reads the certificate's CKA_ID with two calls, size and then value, and then returns the
        // first private key with the same CKA_ID. No match is thrown through throwIfNotOk with
        // code 100.
        PLogger.write("nFindKey: " + phCert);
        
        PLogger.write("nFindKey: try prepare template ");
        CK_ATTRIBUTE[] pTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1); // Set attribute type we want to retrieve
        pTemplate[0].type = new NativeLong(CKA_ID);
        // With pValue left unset, C_GetAttributeValue only writes the attribute length into
        // ulValueLen, which sizes the buffer for the second call.
        NativeLong nRet = g_pkcs11Library.C_GetAttributeValue(session.getValue(), new NativeLong(phCert), pTemplate, new NativeLong(pTemplate.length));
        Utility.throwIfNotOk(nRet);

        // Allocate specified amount of memory to retrieve pTemplate[0] value
        pTemplate[0].pValue = new Memory(pTemplate[0].ulValueLen.longValue());
        nRet = g_pkcs11Library.C_GetAttributeValue(session.getValue(), new NativeLong(phCert), pTemplate, new NativeLong(pTemplate.length));
        Utility.throwIfNotOk(nRet);
        byte[] certHash = pTemplate[0].pValue.getByteArray(0, pTemplate[0].ulValueLen.intValue());
        
        PLogger.write("nFindKey: try prepare template 2");
        pTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);


        // The second template pairs the private-key class with the certificate's CKA_ID, so only a
        // key sharing that id matches.
        NativeLongByReference pClass = new NativeLongByReference(new NativeLong(CKO_PRIVATE_KEY));

        pTemplate[0].type = new NativeLong(CKA_CLASS);
        pTemplate[0].pValue = pClass.getPointer();
        pTemplate[0].ulValueLen = new NativeLong(NativeLong.SIZE);

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(certHash.length);
        byteBuffer.put(certHash);
        pTemplate[1].type = new NativeLong(CKA_ID);
        pTemplate[1].pValue = Native.getDirectBufferPointer(byteBuffer);
        pTemplate[1].ulValueLen = new NativeLong(certHash.length);  


        List<NativeLong> objects = findObjects(g_pkcs11Library, session ,pTemplate);
        PLogger.write("nFindKey: objects found " + objects.size());
        if (objects.isEmpty()) 
        {
            Utility.throwIfNotOk(100);
        }
        return objects.get(0);
    }
     
    /**
     * Maps the key's CKA_GOSTR3411_PARAMS hash OID to a signature algorithm: the 1994 hash to GOST
     * 2001, and the 2012 256 and 512-bit hashes to the 2012 variants. Any other value maps to
     * RSA_SHA256.
     */
    private SignAlgorithm nGetKeyType(long phKey, NativeLongByReference session) throws PException 
    {
        PLogger.write("nGetKeyType:");

        CK_ATTRIBUTE[] pTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1); // Set attribute type we want to retrieve
        pTemplate[0].type = new NativeLong(CKA_GOSTR3411_PARAMS);
        pTemplate[0].pValue = Pointer.NULL;
        pTemplate[0].ulValueLen = new NativeLong(0L);

        // First call with a null pointer and length 0 only reports the attribute size.
        NativeLong nRet = g_pkcs11Library.C_GetAttributeValue(session.getValue(), new NativeLong(phKey), pTemplate, new NativeLong(1L));
        Utility.throwIfNotOk(nRet);
        
        // A direct buffer of exactly the reported size receives the OID bytes on the second call.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pTemplate[0].ulValueLen.intValue());
        pTemplate[0].pValue = Native.getDirectBufferPointer(byteBuffer);
        nRet = g_pkcs11Library.C_GetAttributeValue(session.getValue(), new NativeLong(phKey), pTemplate, new NativeLong(1L));
        Utility.throwIfNotOk(nRet);
        byte[] oid = pTemplate[0].pValue.getByteArray(0, pTemplate[0].ulValueLen.intValue());
        if(Arrays.equals(oid, GostOids.OID_3411_1994))
        {
            return SignAlgorithm.GOSTR3410_2001;
        }
        else if (Arrays.equals(oid, GostOids.OID_3411_2012_256))
        {
            return SignAlgorithm.GOSTR3410_2012_256;
        }
        else if (Arrays.equals(oid, GostOids.OID_3411_2012_512))
        {
            return SignAlgorithm.GOSTR3410_2012_512;
        }
        else
        {            
            return SignAlgorithm.RSA_SHA256;
        }
    }
    
    /**
     * The signature algorithm of a certificate's key, by the key's algorithm OID. Any other OID
     * maps to RSA_SHA256, as in nGetKeyType.
     */
    private static SignAlgorithm signAlgorithmOf(ASN1ObjectIdentifier keyAlgorithm)
    {
        if (keyAlgorithm.equals(CryptoProObjectIdentifiers.gostR3410_2001)) return SignAlgorithm.GOSTR3410_2001;
        if (keyAlgorithm.equals(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256)) return SignAlgorithm.GOSTR3410_2012_256;
        if (keyAlgorithm.equals(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512)) return SignAlgorithm.GOSTR3410_2012_512;
        return SignAlgorithm.RSA_SHA256;
    }

    //helper functions
    protected static List<NativeLong> findObjects(Pkcs11 api, NativeLongByReference pSession, CK_ATTRIBUTE[] pTemplate)
    throws PException
    {
        // Runs one find operation with the template and collects every matching handle, one object
        // per C_FindObjects call. For example, three matches take four calls; the fourth returns a
        // count of 0 and ends the loop.
        PLogger.write("findObjects");
        List<NativeLong> result = new ArrayList<NativeLong>();
        NativeLong session = pSession.getValue();
        PLogger.write("try C_FindObjectsInit");
        NativeLong nRet = api.C_FindObjectsInit(session, pTemplate, new NativeLong(pTemplate.length));
        Utility.throwIfNotOk(nRet);
        
        NativeLong[] pObjects = new NativeLong[1];
        final long MaxPerTry = 1;
        NativeLongByReference pObjectCount = new NativeLongByReference(new NativeLong(MaxPerTry));
        while (true) 
        {
            PLogger.write("try C_FindObjects");
            nRet = api.C_FindObjects(session, pObjects, new NativeLong(MaxPerTry), pObjectCount);
            // A non-OK code stops the loop. It is rethrown only after C_FindObjectsFinal has ended
            // the search.
            if (nRet.longValue() != 0) 
            {
                break;
            }
            // The returned count, 0 or 1, bounds how much of the one-slot array is kept.
            result.addAll(Arrays.asList(pObjects).subList(0, pObjectCount.getValue().intValue()));
            if (pObjectCount.getValue().longValue() != MaxPerTry) 
            {
                break;
            }
        }
        // Final is always called before any error is thrown, so the session is not left with an
        // active search. The find error is reported before the final error.
        NativeLong nRet2 = api.C_FindObjectsFinal(session);
        Utility.throwIfNotOk(nRet);
        Utility.throwIfNotOk(nRet2);
        PLogger.write("Objects found " + result.size());
        return result;
    }

   
    public List<Certificate> nGetCertificates(final NativeLongByReference session) throws PException
    {
        // Finds every certificate object visible in the session and builds a Certificate from its
        // CKA_VALUE. Objects that fail to read or parse are skipped silently, so the list may be
        // shorter than the object count.
        PLogger.write("nGetCertificates");
        List<Certificate> result = new ArrayList<Certificate>();
       
        NativeLong[] objects;
        NativeLong nRet;
       
        // usageCases holds one entry, so the search below runs once.
        int[] usageCases = {0};
        for (int type : usageCases)
        {
            PLogger.write("nGetCertificates: form attributes for search");
           
            CK_ATTRIBUTE[] pTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1); // Set attribute type we want to retrieve
            NativeLongByReference pClass = new NativeLongByReference(new NativeLong(CKO_CERTIFICATE));
            pTemplate[0].type = new NativeLong(CKA_CLASS);
            pTemplate[0].pValue = pClass.getPointer();
            pTemplate[0].ulValueLen = new NativeLong(NativeLong.SIZE);
            
            PLogger.write("nGetCertificates: try to find objects");
            List<NativeLong> list = findObjects(g_pkcs11Library, session, pTemplate);
            objects =  list.toArray(new NativeLong[0]);
            for (NativeLong objectHandle : objects)
            {
                try
                {
                    PLogger.write("nGetCertificates: try to extract attributes");
                    // Subject and value are requested together: the first call fills in lengths,
                    // then Memory blocks of those sizes receive the bytes on the second call.
                    CK_ATTRIBUTE[] pValues = (CK_ATTRIBUTE[]) (new CK_ATTRIBUTE()).toArray(2);
                    pValues[0].type = new NativeLong(CKA_SUBJECT);
                    pValues[1].type = new NativeLong(CKA_VALUE);
                       
                    PLogger.write("try C_GetAttributeValue");
                    nRet = g_pkcs11Library.C_GetAttributeValue(
                        session.getValue(), 
                        objectHandle,
                        pValues, 
                        new NativeLong(pValues.length));                
                    Utility.throwIfNotOk(nRet);
                
             
                    for (CK_ATTRIBUTE p: pValues) 
                    {
                        p.pValue = new Memory(p.ulValueLen.intValue());
                    }
                       
                    PLogger.write("try C_GetAttributeValue 2");
                    nRet = g_pkcs11Library.C_GetAttributeValue(
                        session.getValue(), 
                        objectHandle,
                        pValues, 
                        new NativeLong(pValues.length));    
                    Utility.throwIfNotOk(nRet);
                       
                  
                    // Only the CKA_VALUE bytes are used, as the DER certificate for both the
                    // BouncyCastle holder and the JCA certificate.
                    byte[] content = pValues[1].pValue.getByteArray(0, pValues[1].ulValueLen.intValue());
                    X509CertificateHolder x509 = new X509CertificateHolder(content);

                    Certificate certificate = new Certificate();
                    certificate.X509 =  (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content));
                    certificate.Fingerprint = Utility.makeFingerprint(content);
                    certificate.Content = content;
                    // The object handle is kept, but Sign and Decrypt locate keys by certificate
                    // content instead.
                    certificate.Handle = objectHandle;
                    // The public key field is the hex of the parsed key's encoding, not of the
                    // whole SubjectPublicKeyInfo.
                    certificate.PublicKey = Hex.toHexString(x509.getSubjectPublicKeyInfo().parsePublicKey().getEncoded());
                                    
                
                    certificate.Serial = x509.getSerialNumber();
                    // The algorithm comes from the certificate's key OID through signAlgorithmOf,
                    // without reading any key attribute on the token.
                    certificate.SignAlgorithm = signAlgorithmOf(x509.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());

                    result.add(certificate);
                }
                catch (Throwable t)
                {
                    //skip objects that cannot be read as certificates
                }
            }
        }
        PLogger.write("nGetCertificates found " + result.size());
        return result;
    }

       /** lifecycle **/

    public void onActivityCreated(Activity activity, Bundle bundle){PLogger.write("onActivityCreated ");}
    public void onActivityStarted(Activity activity){PLogger.write("onActivityStarted ");}
    /**
     * Lifecycle callbacks arrive on the main thread, where runOnUiThread runs the body at once, so
     * the latch returns straight away. With NFC present it re-enables foreground dispatch and
     * passes the activity's current intent to the transport.
     */
    public void onActivityResumed(final Activity activity)
    {
        PLogger.write("onActivityResumed ");
        if(m_NFCPresent)
        {
            try
            {
                final CountDownLatch latch = new CountDownLatch(1);
                m_Activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            PLogger.write("try rtTransport.enableNfcForegroundDispatch ");
                            PLogger.write("rtTransport.enableNfcForegroundDispatch " + m_rtTransport.enableNfcForegroundDispatch(activity));                                
                            // The intent that resumed the activity may carry an NFC tag, so it is
                            // handed to the transport here.
                            processNFC(activity.getIntent());
                        }
                        catch(Throwable t)
                        {
                            PLogger.write("" + t);
                        }
                        latch.countDown();
                    }                    
                });
        
                latch.await();
            }
            catch(Throwable t)
            {
                PLogger.write("onActivityResumed:" + t);
            }
        }
    }
    /**
     * Mirrors onActivityResumed: foreground dispatch is turned off while the activity is not in
     * front, and only when NFC is present.
     */
    public void onActivityPaused(final Activity activity)
    {
        PLogger.write("onActivityPaused ");
        if(m_NFCPresent)
        {
            try
            {
                final CountDownLatch latch = new CountDownLatch(1);
                m_Activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            PLogger.write("try disableNfcForegroundDispatch");
                            PLogger.write("rtTransport.disableNfcForegroundDispatch " + m_rtTransport.disableNfcForegroundDispatch(activity));  
                        }
                        catch(Throwable t)
                        {
                            PLogger.write("" + t);
                        }
                        latch.countDown();
                    }                    
                });
        
                latch.await();
            }
            catch(Throwable t)
            {
                PLogger.write("onActivityPaused:" + t);
            }
        }
    }
    public void onActivityStopped(Activity activity){PLogger.write("onActivityStopped ");}
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){PLogger.write("onActivitySaveInstanceState ");}

    /**
     * Registered through Activity.registerActivityLifecycleCallbacks, so this fires only for this
     * activity. It stops the slot-event loop, drops readiness and finalizes cryptoki for the
     * process.
     */
    public void onActivityDestroyed(Activity activity)
    {
        PLogger.write("onActivityDestroyed ");

        m_tokenLookupThreadRunning = false;
        m_observerInstalled = false;
        m_readyToWork = false;
        nFinilize();
    }

    

    ///
    // intent & ralvitor
    ///
    public boolean processNFC(Intent intent)
    {
        // Hands the intent to the transport only when NFC is present; otherwise it returns false
        // without looking at it.
        PLogger.write("processNFC: " + intent);

        boolean result = false;
        if(m_NFCPresent)
        {  
            result = m_rtTransport.handleNfcIntent(intent);
            PLogger.write("rtTransport.handleNfcIntent " + result);
        }
        return result;
    }
    
    ///
    //form data
    //
    public List<Certificate> formSignCertificatesList(JSONArray jCertList, final NativeLongByReference session)
    {
        // Resolves a request's certificate references into Certificate objects. Token references
        // are matched against the token's certificates in token order, then data references are
        // decoded and appended. Any exception is logged and ends resolution, returning what was
        // found so far.
        List<Certificate> result = new ArrayList<Certificate>();

    
        ArrayList<CertificateRef> refs = new ArrayList<CertificateRef>();
        try
        {
            boolean receivedTokenCert = false;
            //get references
            for(int i = 0; i < jCertList.length(); ++i)
            {
                JSONObject jCertificate = jCertList.getJSONObject(i);
                // The reference's source is read from the type key; all three keys are required,
                // so a missing one ends resolution through the catch.
                String source = jCertificate.getString("type");
                String valueType = jCertificate.getString("value_type");
                String value = jCertificate.getString("value");

                CertificateRef certRef = new CertificateRef();
                certRef.value_type = valueType;
                certRef.source = source;
                certRef.value = value;
                if(certRef.source.equals("token")) receivedTokenCert  = true;
    
                refs.add(certRef);

                PLogger.write("Ref certificates:" + certRef.source + " " + certRef.value_type + " " + certRef.value);
            }
            // Token certificates are read only when at least one reference points at the token.
            // The matches replace the empty result list.
            if(receivedTokenCert)
            {
                List<Certificate> certsFromToken = new ArrayList<Certificate>();
                //get token certificates and add to result the certs matching cert refs
                List<Certificate> tokencerts = nGetCertificates(session);
                for(Certificate cert: tokencerts)
                {
                    PLogger.write("In token certs:token " + cert.Serial + " " + cert.Fingerprint + " " + cert.Fingerprint.length());
                    for(CertificateRef certRef: refs)
                    {
                        PLogger.write("ref token certs:" + certRef.source + " " + certRef.value_type + " " + certRef.value + " " + certRef.value.length());

                        // Matching is per reference, so a certificate matched by two references is
                        // added twice. Serial compares the decimal form, so serial 255 must be
                        // sent as 255, and data compares the full Base64.DEFAULT text including
                        // its line breaks.
                        if(certRef.source.equals("token"))
                        {
                            //by fingeprint
                            if(certRef.value_type.equals("fingerprint") && certRef.value.equals(cert.Fingerprint))
                            {
                                PLogger.write("cert found by fingerprint");
                                certsFromToken.add(cert);
                            }
                            else if(certRef.value_type.equals("serial") && certRef.value.equals("" + cert.Serial))
                            {
                                PLogger.write("cert found by serial");
                                certsFromToken.add(cert);
                            }
                            else if(certRef.value_type.equals("data") && certRef.value.equals(Base64.encodeToString(cert.Content, Base64.DEFAULT)))
                            {
                                PLogger.write("cert found by data");
                                certsFromToken.add(cert);                        
                            }
                        }
                    }
                }
                result =  certsFromToken;
            }
            //add all refs from message
            for(CertificateRef certRef: refs)
            {
                // References whose source is neither token nor data are ignored.
                if(!certRef.source.equals("token"))
                {
                    Certificate cert = new Certificate();
                    if(certRef.source.equals("data"))
                    {
                        // A data certificate gets its X509, fingerprint, content and serial, but
                        // no handle, public key or algorithm.
                        byte[] content = Base64.decode(certRef.value, Base64.DEFAULT);
                        cert.X509 =  (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content));
                        cert.Fingerprint = Utility.makeFingerprint(content);
                        cert.Content = content;
                            
                        cert.Serial = cert.X509.getSerialNumber();

                        result.add(cert);
                    }
                }    
            }
        }
        catch(Throwable t)
        {
            // The partial list is still returned. Callers treat an empty list as "no certs
            // specified" and fail the request.
            PLogger.write("formSignCertificatesList" + t);
        }          
        PLogger.write("formSignCertificatesList: certs found: " + result.size());
        return result;
    }


    @Override
    public void onReaderAdded(RtTransport.PcscReader reader) 
    {
        // The reader name becomes the token id so the queue pass does not stop at once.
        // processPendingOperations is synchronized, so it waits for a request already running.
        PLogger.write("onReaderAdded: " + reader.name + reader);
        m_currentTokenId = reader.name;
        processPendingOperations();
    }               

    @Override
    public void onReaderRemoved(RtTransport.PcscReader reader) 
    {
        // Clearing the id makes any queue pass in progress stop before its next entry, leaving the
        // rest queued for the next reader event.
        PLogger.write("onReaderRemoved: " + reader.name + reader);
        m_currentTokenId = "";
    }
}
