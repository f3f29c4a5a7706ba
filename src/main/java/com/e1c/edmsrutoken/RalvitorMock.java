/*
 * Pairs each receipt-building sync method with a void method for the same operation. The void
 * method forwards the receipt body to Utility.SendReceipt through m_CallObject, then logs the body
 * and the exception message. Initialize has no sync counterpart and sends a fixed failure receipt.
 * Both activate methods load the delayed libraries through PLibLoader before handing work to
 * Ralvitor, and that order must be kept. The dummy certificate text, its fingerprint and the
 * serial "12345" tie the outputs together: what syncCertificatesList reports is exactly what
 * syncSign accepts by serial or fingerprint. Apart from the constructor's assignments, no method
 * changes instance state, so the request methods can be called in any order.
 */
package com.e1c.edmsrutoken;

import android.app.Activity;
import android.util.Pair;

import com.e1c.edms.Receipt;
import com.e1c.edms.Utility;
import com.e1c.player.PException;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PUtilities;
import com.sun.jna.NativeLong;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.rutoken.pkcs11jna.CK_MECHANISM_INFO;
import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.CK_VERSION;

/**
 * Backend that answers every request with fixed data under the name "ralvitor_mock". Each sync
 * method reads "operation" and "operationId" from the request, checks the params it needs, and
 * builds receipt sections. Any Throwable becomes code 1 with the throwable's string as the
 * message. A successful call keeps the initial PException(-1, ""), so its receipt carries code -1
 * and an empty message.
 */
public class RalvitorMock  { 
   /**
    * Handle that each void method passes to Utility.SendReceipt so the receipt reaches its caller.
    * It stays 0 until the constructor stores the value it was given.
    */
   protected long m_CallObject = 0;
   /**
    * Read only by the instance activate, which passes it to Ralvitor.do_activate.
    */
   protected Activity m_Activity = null;
   /**
    * First argument of every receipt built here, so each response names this backend. It is
    * static, so all instances share it.
    */
   static private String BACKEND_NAME = "ralvitor_mock";
   
   protected boolean m_rtInitialize = false;
   protected boolean m_rtSession = false;
   protected boolean m_rtLogon = false;
   
   
   /**
    * PEM-framed certificate text returned as the "value" of the single token certificate by
    * syncCertificatesList and syncVerifySign. It is also the value stored in each CertificateRef
    * that syncSign accepts, whatever the request supplied.
    */
   private String g_dummyCertificateValue = "-----BEGIN CERTIFICATE-----MIIHzzCCB3ygAwIBAgIQAdr9UZsNnXAABEg8CBsAAjAKBggqhQMHAQEDAjCCATExFzAVBgkqhkiG9w0BCQEWCGNhQDFjLnJ1MWkwZwYDVQQJDGDRg9C70LjRhtCwINCc0L7RgdGE0LjQu9GM0LzQvtCy0YHQutCw0Y8sINC00L7QvCA0Miwg0YHRgtGA0L7QtdC90LjQtSAxLCDRjdGCL9C/0L7QvC/QutC+0LwgMS8xLzcxCzAJBgNVBAYTAlJVMRgwFgYDVQQIDA83NyDQnNC+0YHQutCy0LAxFTATBgNVBAcMDNCc0L7RgdC60LLQsDEdMBsGA1UECgwU0J7QntCeICLQndCf0KYgIjHQoSIxGDAWBgUqhQNkARINMTA0Nzc5NjUyNjU0NjEVMBMGBSqFA2QEEgo3NzI5NTEwMjEwMR0wGwYDVQQDDBTQntCe0J4gItCd0J/QpiAiMdChIjAeFw0yNDA5MDIxNjA1MDBaFw0yNTA5MDIxNjA1MDBaMIHsMRkwFwYJKoZIhvcNAQkBFgplYm9yQDFjLnJ1MQswCQYDVQQGEwJSVTEuMCwGA1UEKgwl0JXQu9C10L3QsCDQkNC70LXQutGB0LDQvdC00YDQvtCy0L3QsDEbMBkGA1UEBAwS0JHQvtGA0LjRgdC10L3QutC+MRYwFAYFKoUDZAMSCzA3MjkzNTY4Mzk1MRowGAYIKoUDA4EDAQESDDEwMDEwNzA3Mjc1NTFBMD8GA1UEAww40JHQvtGA0LjRgdC10L3QutC+INCV0LvQtdC90LAg0JDQu9C10LrRgdCw0L3QtNGA0L7QstC90LAwZjAfBggqhQMHAQEBATATBgcqhQMCAiQABggqhQMHAQECAgNDAARAD222lTbmpqy879u4B2BkyjMALYxfaZFvM5dX8tffyeIrZRLIqif5tvWbG43A59OSxRn0Hruq3ioRyW+7y1gaf4EJADA4MUIwMDAyo4IEnjCCBJowDAYFKoUDZHIEAwIBATA9BgUqhQNkbwQ0DDLQodCa0JfQmCAi0JrRgNC40L/RgtC+0J/RgNC+IENTUCIg0LLQtdGA0YHQuNGPIDUuMDAdBgNVHSAEFjAUMAgGBiqFA2RxATAIBgYqhQNkcQIwHAYJKwYBBAGCNxUHBA8wDQYIKoUDAgIyAQwCAQEwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMA4GA1UdDwEB/wQEAwIE8DAdBgNVHQ4EFgQUpizi3B3OBGcqSFgajqXpAWV3hCkwKwYDVR0QBCQwIoAPMjAyNDA5MDIxNjA1MDBagQ8yMDI1MDkwMjE2MDUwMFowggECBgUqhQNkcASB+DCB9QxB0KHQmtCX0JggIlZpUE5ldCBDU1AgNC40IiAo0LLQsNGA0LjQsNC90YIg0LjRgdC/0L7Qu9C90LXQvdC40Y8gMikMWNCf0YDQvtCz0YDQsNC80LzQvdGL0Lkg0LrQvtC80L/Qu9C10LrRgSBWaVBOZXQg0KPQtNC+0YHRgtC+0LLQtdGA0Y/RjtGJ0LjQuSDRhtC10L3RgtGAIDQMLdCh0KQvMTI0LTQxMDMg0L7RgiAxMCDQsNCy0LPRg9GB0YLQsCAyMDIxINCzLgwn0KHQpC8xMTgtNDI2OCDQvtGCIDE1INC40Y7QvdGPIDIwMjIg0LMuMIGwBggrBgEFBQcBAQSBozCBoDA8BggrBgEFBQcwAYYwaHR0cDovL2Rzcy4xc3Rkc3MuMWMucnUvb2NzcF8xY2NhMV8yMDIzL29jc3Auc3JmMC4GCCsGAQUFBzAChiJodHRwOi8vY2EuMWMucnUvY2RwLzFjY2ExXzIwMjMuY2VyMDAGCCsGAQUFBzAChiRodHRwOi8vMWNiby4xYy5ydS9jZHAvMWNjYTFfMjAyMy5jZXIwXwYDVR0fBFgwVjAooCagJIYiaHR0cDovL2NhLjFjLnJ1L2NkcC8xY2NhMV8yMDIzLmNybDAqoCigJoYkaHR0cDovLzFjYm8uMWMucnUvY2RwLzFjY2ExXzIwMjMuY3JsMIIBdwYDVR0jBIIBbjCCAWqAFDqIASX6bNr8TechfUw9FaPIhQ8SoYIBQ6SCAT8wggE7MSEwHwYJKoZIhvcNAQkBFhJkaXRAZGlnaXRhbC5nb3YucnUxCzAJBgNVBAYTAlJVMRgwFgYDVQQIDA83NyDQnNC+0YHQutCy0LAxGTAXBgNVBAcMENCzLiDQnNC+0YHQutCy0LAxUzBRBgNVBAkMStCf0YDQtdGB0L3QtdC90YHQutCw0Y8g0L3QsNCx0LXRgNC10LbQvdCw0Y8sINC00L7QvCAxMCwg0YHRgtGA0L7QtdC90LjQtSAyMSYwJAYDVQQKDB3QnNC40L3RhtC40YTRgNGLINCg0L7RgdGB0LjQuDEYMBYGBSqFA2QBEg0xMDQ3NzAyMDI2NzAxMRUwEwYFKoUDZAQSCjc3MTA0NzQzNzUxJjAkBgNVBAMMHdCc0LjQvdGG0LjRhNGA0Ysg0KDQvtGB0YHQuNC4ggsAuRMjtAAAAAAIUTAKBggqhQMHAQEDAgNBAAfGiTAajaKQOlOMTr3OXA00gcJecDcDXXKTFWAw/zite5xDC+3dfciSNeJKhrF+2LDXRq/sYQZfO+bdO8cYPRU=-----END CERTIFICATE-----"; 
   /**
    * Compared for exact string equality in syncSign when value_type is "fingerprint". It is also
    * reported by the list, verify and check methods, so a client that echoes a listed fingerprint
    * back into a sign request gets a match.
    */
   String  g_dummyCertificateFingerprint = "qAw8mdK3pJz48YL7E9k86nSBu0U=";
   
   /**
    * Holds a certificate's source type with a value. syncSign fills value with the dummy
    * certificate, while syncCheckCertificates keeps the value from the request and only logs it.
    * It is an inner class, so it is created only from instance methods.
    */
   class  CertificateRef {    
        public CertificateRef (String source_type, String value){
            this.source_type = source_type;
            this.value = value;
        }
        public String source_type;
        public String value;        
   };
   
    /**
     * Only stores the two arguments. Nothing is validated, so a null activity or a zero call
     * object is accepted and shows up only when activation or sending uses them.
     */
    public RalvitorMock(Activity a, long callObject)  {
        PLogger.write("RalvitorMock");
        try {
            m_Activity = a;
            m_CallObject = callObject;
        }
        catch( Throwable eE ) {
            PLogger.write( "RalvitorMock:"+eE );
        }
    }
   
    /**
     * Loads the delayed libraries before delegating, because Ralvitor.activate runs after them. It
     * returns true whatever the activation does.
     */
    public static boolean activate(final android.app.Activity activity, String szLic) {
        PLogger.write( "activate" );
        PLibLoader.loadDelayed();
        Ralvitor.activate(activity, szLic);
        return true;
    }  
   
    /**
     * Synchronized, so concurrent activations on one instance run one at a time. Libraries are
     * loaded first because Ralvitor.do_activate depends on them.
     */
    public synchronized String activate(String szLic) {
        // Replaced by the do_activate result or by a caught exception before it is used. The
        // receipt therefore reports whatever code do_activate returned, with 0 meaning success.
        PException   resEx = new PException();
        try {
            PLogger.write( "try api activation" );
            PLibLoader.loadDelayed();
            
            resEx = Ralvitor.do_activate( m_Activity, szLic  );
            // A nonzero result is thrown only to reach the PException branch, which assigns the
            // same object back. The receipt ends up the same as without the throw, but every
            // failure path leaves through the catches.
            if( resEx.getCode()!=0 )
                throw resEx; 
        }
       catch( PException eE ) {
            resEx = eE;
        }
       catch( Throwable eE ) {
            // Any other failure, including one from loadDelayed, becomes code 1 with the
            // throwable's string form as the message.
            resEx = new PException( 1, ""+eE );
        }
        HashMap<String, JSONArray> sections = new HashMap<>();  
        // Unlike the sync methods, this builds the receipt through makeReceiptEx with the fixed
        // operation "Initialize" and operation id "0". It passes an empty section map and also the
        // exception, and returns the text instead of a Receipt.
        return Utility.makeReceiptEx(BACKEND_NAME, 
                                    "Initialize", 
                                    "0",
                                    (int)resEx.getCode(), 
                                    resEx.getMessage(), 
                                    sections, 
                                    resEx);   
    }     

 
    public Receipt syncSlotList(String request, String params) {
        PLogger.write( "RalvitorMock: syncSlotList" );
        HashMap<String, JSONArray> sections = new HashMap<>();
        // Starts at -1 with an empty message; only a failure in the try replaces it. The catch
        // does not clear sections, so a failure after some sections were added still returns them.
        PException resEx = new PException(-1,"");
        // Set to empty so that a request that fails to parse still yields a receipt, with empty
        // operation fields.
        String operation= "";
        String operationId= "";        
        try {
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            JSONObject  paramsJO = new JSONObject(params);
           
            // The key must be present, or the lookup throws and the call ends with code 1.
            // Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
            // gives the two-slot answer, and "yes" or "1" give three slots.
            boolean      isTokenPresent= Boolean.parseBoolean(paramsJO.getString("token_preset"));
            // Three slots is the default; a true flag drops slot 3, so the result is [1,2].
            int[] slotIDs = new int[] { 1,2,3};
            if (isTokenPresent) {
              slotIDs = new int[] { 1,2};
            }
            PLogger.write( "GetSlotsList:" + slotIDs.length +" slots detected:"); 
            final JSONArray      slots = new JSONArray();
            for (int i = 0; i < slotIDs.length; i++) {
                slots.put(slotIDs[i]);
            } 
            // The slot ids go into the "slots" section as plain numbers in ascending order.
            sections.put("slots", slots);          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }
        
        // Uses makeReceipt rather than makeReceiptSectioned, as do syncCertificatesList and
        // syncCheckCertificates; the other sync methods use the sectioned builder.
        String response = Utility.makeReceipt(BACKEND_NAME,
                                              operation,
                                              operationId,
                                              (int)resEx.getCode(), 
                                              resEx.getMessage(),
                                              sections);                                                                               
         
        return new Receipt(response, resEx);
        
    }
    
    
 
    public Receipt syncInformation(String request, String params) {    
        PLogger.write( "RalvitorMock: syncInformation" );               
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        // Set to empty strings at the start of the try before anything can throw, so the receipt
        // never gets null here.
        String operation= null;
        String operationId= null;
        try {
            
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            JSONObject  information= new JSONObject();
            JSONObject  paramsJO = new JSONObject(params);                        
            // Only checks that "slot" exists and reads as an integer. The value is discarded, so
            // every slot number gets the same answer.
            paramsJO.getInt("slot");            
            // optJSONArray yields null when "topics" is missing or is not an array, and both cases
            // fall back to all four topics.
            JSONArray      topics = paramsJO.optJSONArray("topics");
            if( topics==null )
              topics = new JSONArray(new JSONTokener("[\"slot\",\"token\",\"mechs\",\"env\"]"));
            
            // fill every requested topic
            for( int i=0; i<topics.length(); i++ ) {
              // Topics other than the four handled below are skipped without error. A repeated
              // topic writes the same key again, so the output is unchanged.
              String  topic = topics.getString(i); 
              
            if( topic.equals("slot") ) {
                // Built from fixed values only. The byte arrays are read back with UTF-8 below,
                // which gives the same text for these ASCII strings.
                CK_SLOT_INFO slotInfo = new CK_SLOT_INFO("slot desc".getBytes(), 
                                                         "mock vendor".getBytes(), 
                                                         new NativeLong(0), 
                                                         new CK_VERSION(1,0), 
                                                         new CK_VERSION(1,1)); 
                JSONObject slotInfoJSON = new JSONObject();
                // The version structures and flags are written in their toString form as strings,
                // not as numbers.
                slotInfoJSON.put( "firmwareVersion", ""+slotInfo.firmwareVersion );
                slotInfoJSON.put( "hardwareVersion", ""+slotInfo.hardwareVersion );
                slotInfoJSON.put( "slotDescription", new String(slotInfo.slotDescription, StandardCharsets.UTF_8) );
                slotInfoJSON.put( "manufacturerID", new String(slotInfo.manufacturerID, StandardCharsets.UTF_8) );
                slotInfoJSON.put( "flags", ""+slotInfo.flags );
                JSONObject      slotInfoJO = new JSONObject();
                // Nests the data twice under the topic name, so the output reads
                // information.slot.slot.
                slotInfoJO.put("slot",slotInfoJSON);
                information.put(topic,slotInfoJO);
            }           
            else if( topic.equals("token") ) {
                // Built from fixed mock values only; nothing in the request affects it.
                CK_TOKEN_INFO tokenInfo = new CK_TOKEN_INFO("mock".getBytes(), 
                                                            "mock vendor".getBytes(), 
                                                            "MOCK_V".getBytes(), 
                                                            "XDFAA".getBytes(),                                                              
                                                            new NativeLong(0),
                                                            new NativeLong(32),
                                                            new NativeLong(1),
                                                            new NativeLong(32),
                                                            new NativeLong(1),
                                                            new NativeLong(32),
                                                            new NativeLong(1),
                                                            new NativeLong(65535),
                                                            new NativeLong(65535),
                                                            new NativeLong(65535),
                                                            new NativeLong(65535),
                                                            new CK_VERSION(1,0),
                                                            new CK_VERSION(1,1),
                                                            "12313".getBytes());

                JSONObject tokenInfoJSON = new JSONObject();
                tokenInfoJSON.put( "serialNumber", new String(tokenInfo.serialNumber, StandardCharsets.UTF_8) );
                tokenInfoJSON.put( "model", new String(tokenInfo.model, StandardCharsets.UTF_8) );
                tokenInfoJSON.put( "manufacturerID", new String(tokenInfo.manufacturerID, StandardCharsets.UTF_8) );
                tokenInfoJSON.put( "label", new String(tokenInfo.label, StandardCharsets.UTF_8) );
                tokenInfoJSON.put( "firmwareVersion", ""+tokenInfo.firmwareVersion );
                tokenInfoJSON.put( "hardwareVersion", ""+tokenInfo.hardwareVersion );
                // Every numeric counter is stored as its string form, as in the slot topic, so
                // clients must parse these values back.
                tokenInfoJSON.put( "ulFreePrivateMemory", ""+tokenInfo.ulFreePrivateMemory );
                tokenInfoJSON.put( "ulTotalPrivateMemory", ""+tokenInfo.ulTotalPrivateMemory );
                tokenInfoJSON.put( "ulFreePublicMemory", ""+tokenInfo.ulFreePublicMemory );
                tokenInfoJSON.put( "ulTotalPublicMemory", ""+tokenInfo.ulTotalPublicMemory );
                tokenInfoJSON.put( "ulMinPinLen", ""+tokenInfo.ulMinPinLen );
                tokenInfoJSON.put( "ulMaxPinLen", ""+tokenInfo.ulMaxPinLen );
                tokenInfoJSON.put( "ulRwSessionCount", ""+tokenInfo.ulRwSessionCount );
                tokenInfoJSON.put( "ulMaxRwSessionCount", ""+tokenInfo.ulMaxRwSessionCount );
                tokenInfoJSON.put( "ulSessionCount", ""+tokenInfo.ulSessionCount );
                tokenInfoJSON.put( "ulMaxSessionCount",  ""+tokenInfo.ulMaxSessionCount );
                tokenInfoJSON.put( "flags", ""+tokenInfo.flags );                      
                JSONObject      tokenInfoJO = new JSONObject();
                // The same double nesting as for slots gives information.token.token.
                tokenInfoJO.put("token",tokenInfoJSON);
                information.put(topic,tokenInfoJO);
            } 
            else if( topic.equals("mechs") ) {
                // Two mechanisms with ids 1 and 2, each with all-zero flags and key sizes.
                final List< Pair<NativeLong,CK_MECHANISM_INFO> > mechs = new ArrayList<>();
                mechs.add( new Pair( new NativeLong(1L), new CK_MECHANISM_INFO( new NativeLong(0),
                                                                                new NativeLong(0),
                                                                                new NativeLong(0) ) ) );
                mechs.add( new Pair( new NativeLong(2L), new CK_MECHANISM_INFO( new NativeLong(0),
                                                                                new NativeLong(0),
                                                                                new NativeLong(0) ) ) );
                final JSONArray      mechsJA = new JSONArray();
                for( Pair< NativeLong,CK_MECHANISM_INFO> pair : mechs ) {
                  JSONObject  infoJSON = new JSONObject();
                  infoJSON.put("flags",  ""+pair.second.flags);
                  infoJSON.put("ulMinKeySize",  ""+pair.second.ulMinKeySize);
                  infoJSON.put("ulMaxKeySize",  ""+pair.second.ulMaxKeySize);
                  JSONObject  mechJSON = new JSONObject();
                  // NativeLong prints its decimal value, so the ids come out as "1" and "2".
                  mechJSON.put("CK_MECHANISM", ""+pair.first);
                  mechJSON.put("info",infoJSON);
                  mechsJA.put(mechJSON);
                }
                JSONObject  mechsJO = new JSONObject();
                mechsJO.put("mechanisms",mechsJA);
                // Stored under "mechanisms", not under the topic name. Topics ["mechs"] therefore
                // yield information.mechanisms.mechanisms holding the two entries.
                information.put("mechanisms",mechsJO);
            } 
            else if( topic.equals("env") ) {
                JSONObject      envJO = new JSONObject();
                // Copies each property from PUtilities.GetEnvironment. getProperty returns null
                // for a value that is not a String, and JSONObject.put with null removes the key,
                // so such entries are left out.
                Properties      prop  = PUtilities.GetEnvironment();
                Enumeration<Object>     pl   = prop.keys();
                while( pl.hasMoreElements() ) {
                  Object    key   = pl.nextElement();
                  envJO.put(key+"", prop.getProperty(key.toString()));
                }
                JSONObject      envJO_ = new JSONObject();
                envJO_.put("env",envJO);
                information.put(topic,envJO_);
            }          
            }
          
            // The information object is wrapped in a one-element array because sections map names
            // to JSONArrays. It is put only after all topics succeed, so a failure on any topic
            // leaves the section out.
            final JSONArray      infs = new JSONArray();
            infs.put(information);
            
            sections.put("information", infs);
          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }
        
        String response = Utility.makeReceiptSectioned(BACKEND_NAME,
                                                       operation,
                                                       operationId,
                                                       (int)resEx.getCode(), 
                                                       resEx.getMessage(),
                                                       sections);
            
                                            
        return new Receipt(response, resEx );                                                                          
    }
   
  
    public Receipt  syncCertificatesList(String request, String params) {
        PLogger.write( "RalvitorMock: syncCertificatesList" );
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= null;
        String operationId= null;
        try {
            
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            // Read before params are parsed, so a bad params string still produces a receipt that
            // carries the caller's operation and id.
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            // params must be valid JSON
            new JSONObject(params);                        
                                                                                      
            // Always holds one certificate; nothing in params filters it.
            JSONArray CertList = new JSONArray();
               
           
                // TOKEN
                {   
                    JSONObject      cerInfoJO = new JSONObject();
                    cerInfoJO.put("type", "token");
                    cerInfoJO.put(  "value", g_dummyCertificateValue);
                    // This serial and the fingerprint below are the values syncSign matches, so a
                    // listed certificate can be passed straight back for signing.
                    cerInfoJO.put(  "serial",  "12345");
                    cerInfoJO.put(  "fingerprint", g_dummyCertificateFingerprint );
                    cerInfoJO.put(  "subject", "CN=Example Cert 1" );
                    cerInfoJO.put(  "public_key", "public_key" );            
                    cerInfoJO.put(  "sign_algorithm", "sign_algorithm" );
                    cerInfoJO.put(  "issuer", "issuer" );
                    cerInfoJO.put(  "not_before", "01.01.2025" );
                    cerInfoJO.put(  "not_after", "01.01.2035" );            
                    cerInfoJO.put(  "subject_public_key_info", "subject_public_key_info" );
                    
                    CertList.put(cerInfoJO);                    
                }  
            
          
          
            sections.put("certificates", CertList);
          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }

        String response = Utility.makeReceipt(BACKEND_NAME,
                                              operation,
                                              operationId,
                                              (int)resEx.getCode(), 
                                              resEx.getMessage(),
                                              sections);
        
        return new Receipt(response, resEx);
    }

    public Receipt syncSign(String request, String params, String sign_info, byte[] data) {
        // Runs before the try, so an exception raised while building this log line, such as from
        // null data, reaches the caller instead of becoming code 1.
        PLogger.write( "RalvitorMock: syncSign" + request + params + "|" + sign_info + "|" + new String(data, StandardCharsets.UTF_8) ) ;
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= "";
        String operationId= "";
        try {
            
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            JSONObject  paramsJO = new JSONObject(params);  
            // "sign_type" must be present as a string, but its value is not used.
            paramsJO.getString("sign_type");
            // A missing or non-array "certificates" ends the call with code 1.
            JSONArray certificates= paramsJO.getJSONArray("certificates");    
            PLogger.write( "RalvitorMock: certificates lenghts" + certificates.length() ) ;
            
            final List<CertificateRef> certs = new ArrayList<>();
            for (int c = 0; c < certificates.length(); c++) {
                JSONObject cert = certificates.getJSONObject(c);
                // Each entry must have "type", "value_type" and "value"; one missing key fails the
                // whole call.
                String type = cert.getString("type");   
                String value_type = cert.getString("value_type");                
                String value = cert.getString("value");                
                PLogger.write( "RalvitorMock: " + type + " " + value_type + " " + value  ) ;
                
                // Only "token" entries can match; any other type is skipped without error.
                if ( type.equals("token")  ) { 
                    // The three checks are independent ifs on value_type. For example,
                    // {type:"token",value_type:"serial",value:"12345"} adds one reference, the
                    // same entry with value "999" adds none, and "data" adds one whatever the
                    // value. Duplicate entries add duplicate references, which does not change the
                    // result.
                    if ( value_type.equals("serial") ){
                        if ( value.equals("12345") ){
                            PLogger.write( "RalvitorMock: sign cert addad by serial"  ) ;
                            certs.add(new CertificateRef( type, g_dummyCertificateValue ));     
                        }
                    }    
                    if ( value_type.equals("fingerprint") ) { 
                        PLogger.write( "RalvitorMock: fingerprint"  ) ;
                        if ( value.equals(g_dummyCertificateFingerprint) ){
                            PLogger.write( "RalvitorMock: sign cert addad by fingerprint"  ) ;
                            certs.add(new CertificateRef( type, g_dummyCertificateValue ));     
                        }
                    }    
                    if ( value_type.equals("data") ) { 
                        PLogger.write( "RalvitorMock: sign cert addad by data"  ) ;
                        certs.add(new CertificateRef( type, g_dummyCertificateValue ));     
                    }
                    
                }
            }   
        
              // The reference count only decides between success and failure; their contents do
              // not shape the output.
              if (certs.size()!=0){
                 JSONArray SignAlgoList = new JSONArray();
                 
                 JSONObject resultSignElement = new JSONObject();
                 // The signature entry is fixed and depends on neither the data nor sign_info.
                 resultSignElement.put("type", "RSA_SHA256" );
                 resultSignElement.put("value", "SIGNATURE_VALUE_1" );
                 
                 SignAlgoList.put(resultSignElement);                 
                  
                 
                 sections.put("sign",   SignAlgoList);        
             }else{
                 // Caught by the Throwable handler below, which rewraps it as code 1. The receipt
                 // message is this exception's string form, not just "certificates not found".
                 throw new PException( 1, "certificates not found" );
             }           
          
          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }

        String response = Utility.makeReceiptSectioned(BACKEND_NAME,
                                                       operation,
                                                       operationId,
                                                       (int)resEx.getCode(), 
                                                       resEx.getMessage(),
                                                       sections);
 
        return new Receipt(response, resEx);        
    }

    public Receipt syncVerifySign(String request, String params, String sign_info, byte[] data) {
        PLogger.write( "RalvitorMock: syncVerifySign" + request + params+ "|" + sign_info + "|" + new String(data, StandardCharsets.UTF_8) ) ;
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= "";
        String operationId= "";
        try {
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            // params must be valid JSON
            new JSONObject(params);  
            JSONArray verifications = new JSONArray();  
            JSONObject   verifications_el = new JSONObject();  
            // Always true, and the one certificate reported is the same dummy certificate that
            // syncCertificatesList returns.
            verifications_el.put("status", true );  
            JSONArray certificates = new JSONArray();        
                                    
                // TOKEN
                {   
                    JSONObject      cerInfoJO = new JSONObject();
                    cerInfoJO.put("type", "token");
                    cerInfoJO.put(  "value", g_dummyCertificateValue );
                    cerInfoJO.put(  "serial",  "12345" );
                    cerInfoJO.put(  "fingerprint", g_dummyCertificateFingerprint );
                    cerInfoJO.put(  "subject", "CN=Example Cert 1" );
                    cerInfoJO.put(  "public_key", "public_key" );            
                    cerInfoJO.put(  "sign_algorithm", "sign_algorithm" );
                    cerInfoJO.put(  "issuer", "issuer" );
                    cerInfoJO.put(  "not_before", "01.01.2025" );
                    cerInfoJO.put(  "not_after", "01.01.2035" );            
                    cerInfoJO.put(  "subject_public_key_info", "subject_public_key_info" );
                    
                    certificates.put(cerInfoJO);                    
                }  
            // The result nests as verification[0].status plus verification[0].certificates,
            // holding one entry.
            verifications_el.put("certificates", certificates );  
            verifications.put( verifications_el );  
            sections.put("verification", verifications);          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }
               
        String response = Utility.makeReceiptSectioned(BACKEND_NAME,
                                                       operation,
                                                       operationId,
                                                       (int)resEx.getCode(), 
                                                       resEx.getMessage(),
                                                       sections);   
                                                       
        return new Receipt(response, resEx);                                          
    }

    public Receipt syncEncrypt(String request, String params, String encrypt_info, byte[] data) {
        // As in syncSign, this log line is outside the try, so an exception from null data is not
        // turned into a receipt.
        PLogger.write( "RalvitorMock: syncEncrypt " + request + params+ "|" + encrypt_info + "|" + new String(data, StandardCharsets.UTF_8) ) ;
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= "";
        String operationId= "";
        try {
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            JSONObject  paramsJO = new JSONObject(params);  
 

             JSONArray encrypted = new JSONArray();
                JSONObject params_data = new JSONObject();
                
                // The returned data is this fixed string and does not depend on the input data or
                // encrypt_info.
                params_data.put( "data", "MTIz" );
                // Both keys are echoed from params as given. If either is missing, the call ends
                // with code 1 and no "encrypted" section, because the section is added only after
                // both reads.
                params_data.put(  "enctypt_type", paramsJO.getString("enctypt_type"));
                params_data.put(  "cypher", paramsJO.getString("cypher"));

                encrypted.put(params_data);                     
            sections.put("encrypted", encrypted);                        
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }
               
        String response = Utility.makeReceiptSectioned(BACKEND_NAME,
                                                       operation,
                                                       operationId,
                                                       (int)resEx.getCode(), 
                                                       resEx.getMessage(),
                                                       sections);   
                                                       
        return new Receipt(response, resEx);  
    }

    public Receipt syncDecrypt(String request, String params, String decrypt_info, String data) {
        // The data here is a String and is concatenated as is, so a null value logs as "null"
        // instead of failing.
        PLogger.write( "RalvitorMock: syncDecrypt " + request + params+ "|" + decrypt_info + "|" + data ) ;
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= "";
        String operationId= "";
        try {
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            // params must be valid JSON
            new JSONObject(params);  
 

             JSONArray decrypted = new JSONArray();
                JSONObject params_data = new JSONObject();
                
                // Decryption always yields this fixed value, whatever params, decrypt_info or data
                // hold.
                params_data.put( "data", "123");

                decrypted.put(params_data);                     
            sections.put("decrypted", decrypted);                        
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }
               
        String response = Utility.makeReceiptSectioned(BACKEND_NAME,
                                                       operation,
                                                       operationId,
                                                       (int)resEx.getCode(), 
                                                       resEx.getMessage(),
                                                       sections);   
                                                       
        return new Receipt(response, resEx);         
    }

    public Receipt syncCheckCertificates(String request, String params) {        
        PLogger.write( "RalvitorMock: syncCheckCertificates:" + request + params ) ;               
        HashMap<String, JSONArray> sections = new HashMap<>();
        PException resEx = new PException(-1,"");
        String operation= "";
        String operationId= "";        
        try {
            operation= "";
            operationId= "";
            JSONObject  requestJO = new JSONObject(request);
            operation = requestJO.getString("operation");
            operationId = requestJO.getString("operationId");
            JSONObject  paramsJO = new JSONObject(params);   
            // As in syncInformation, "slot" must be an integer, but its value is ignored.
            paramsJO.getInt("slot");  
            JSONArray certificates= paramsJO.getJSONArray("certificates");    
            
            final List<CertificateRef> certs = new ArrayList<>();
            for (int c = 0; c < certificates.length(); c++) {
                JSONObject cert = certificates.getJSONObject(c);
                String type = cert.getString("type");
                // Must be present, but the value is not used.
                cert.getString("value_type");
                String value = cert.getString("value");
                // The reference keeps the request's type and value, but they reach only the log;
                // the results below do not use them.
                CertificateRef certRef = new CertificateRef( type, value );
                certs.add(certRef);
                PLogger.write( "Ref certificates:" + certRef.source_type + " " + certRef.value ) ;
            }
        
            JSONArray      results = new JSONArray();
             
            // every requested certificate is reported as the dummy one with status 1
            for (CertificateRef cRef : certs) {
                JSONObject  resultsJO = new JSONObject();
                JSONObject  certificateJO = new JSONObject(); 
               
                certificateJO.put("fingerprint", g_dummyCertificateFingerprint);
                resultsJO.put("certificate",certificateJO);
                resultsJO.put("status",1);
                resultsJO.put("message","");
                results.put(resultsJO);                   
            }          
           
            sections.put("check", results);          
        }
        catch( Throwable eE ) {
            resEx = new PException( 1, ""+eE );
        }  
               
        
        String response = Utility.makeReceipt(BACKEND_NAME,
                                 operation,
                                 operationId,
                                 (int)resEx.getCode(), 
                                 resEx.getMessage(),
                                 sections);
        
        return new Receipt(response, resEx);
    }
      
 
    void Initialize(String request, String params) {
        PLogger.write( "RalvitorMock: Initialize" );               
        HashMap<String, JSONArray> sections = new HashMap<>();
        try {
           // Always throws, so the catch below is the only path, and request and params are
           // ignored.
           throw new PException( 2, "Method unsupported" );
        }
        catch( Throwable eE ) {
           String response = ""+eE;
           // Sent directly with code 1, not the thrown code 2. The message is the exception's
           // string form, and operation and operation id are empty.
           Utility.SendReceipt(m_CallObject, 
                               Utility.makeReceipt(BACKEND_NAME,
                                                   "",
                                                   "",
                                                   1, 
                                                   response,
                                                   sections));
           PLogger.write( "RalvitorMock: Initialize end" );   
        }
    }
  
    void SlotsList(String request, String params) {        
        PLogger.write( "RalvitorMock: SlotsList" );               
        // The sync method catches its own failures, so this always returns a Receipt whose body
        // and exception are logged below.
        Receipt receipt=syncSlotList(request, params);    
        Utility.SendReceipt(m_CallObject, receipt.body); 
        // Logged after sending, so the log shows exactly what was sent, including the -1 code on
        // success.
        PLogger.write( "RalvitorMock: SlotsList end: " + receipt.body + "|" + receipt.exception.getMessage() ); 
    }
    
  
    void Information(String request, String params) {
        PLogger.write( "RalvitorMock: Information" );             
        // Same send-then-log pattern as SlotsList, with the topics chosen by params.
        Receipt receipt=syncInformation(request, params);
        Utility.SendReceipt(m_CallObject, receipt.body);
        PLogger.write( "RalvitorMock: Information end: " + receipt.body + "|" + receipt.exception.getMessage() ); 
    }

  
    void CertificatesList(String request, String params) {
        PLogger.write( "RalvitorMock: CertificatesList" );               
        // Sends the one-certificate list whose serial and fingerprint Sign will accept.
        Receipt receipt=syncCertificatesList(request, params); 
        Utility.SendReceipt(m_CallObject, receipt.body);    
        PLogger.write( "RalvitorMock: CertificatesList end: " + receipt.body + "|" + receipt.exception.getMessage() );  
    }
 
    void Sign(String request, String params, String sign_info, byte[] data) {
        // Logs request and params here as well as inside syncSign, so they appear twice in the
        // log.
        PLogger.write( "RalvitorMock: Sign" + request+ params );               
        Receipt receipt=syncSign(request, params, sign_info, data);
        Utility.SendReceipt(m_CallObject, receipt.body);
        PLogger.write( "RalvitorMock: Sign end: " + receipt.body + "|" + receipt.exception.getMessage() ); 
    }

 
    void VerifySign(String request, String params, String sign_info, byte[] data) {
        PLogger.write( "RalvitorMock: VerifySign" );               
        // The verification receipt reports success for any input, so this always sends status true
        // when the request parses.
        Receipt receipt=syncVerifySign(request, params,  sign_info, data);
        Utility.SendReceipt(m_CallObject, receipt.body);
        PLogger.write( "RalvitorMock: VerifySign end: " + receipt.body + "|" + receipt.exception.getMessage() ); 
    }
 
    void Encrypt(String request, String params, String encrypt_info, byte[] data) {
        PLogger.write( "RalvitorMock: Encrypt" );               
        // An exception from syncEncrypt's log line, such as with null data, escapes before
        // anything is sent.
        Receipt receipt=syncEncrypt(request, params, encrypt_info, data);
        Utility.SendReceipt(m_CallObject, receipt.body); 
        PLogger.write( "RalvitorMock: Encrypt end: " + receipt.body + "|" + receipt.exception.getMessage() );  
    }
  
    void Decrypt(String request, String params, String decrypt_info, String data) {
        PLogger.write( "RalvitorMock: Decrypt" );               
        // Always sends the fixed decrypted value when request and params parse.
        Receipt receipt=syncDecrypt(request, params, decrypt_info, data);
        Utility.SendReceipt(m_CallObject, receipt.body); 
        PLogger.write( "RalvitorMock: Decrypt end: " + receipt.body + "|" + receipt.exception.getMessage() );  
    }
 
    void CheckCertificates(String request, String params) {
        PLogger.write( "RalvitorMock: CheckCertificates:" + request + params ) ;               
        // Sends one check result per certificate in params, or a code 1 receipt if slot or any
        // entry field is missing.
        Receipt receipt=syncCheckCertificates(request, params);
        Utility.SendReceipt(m_CallObject, receipt.body);
        PLogger.write( "RalvitorMock: CheckCertificates end: " + receipt.body + "|" + receipt.exception.getMessage() ); 
    }    
 
}
