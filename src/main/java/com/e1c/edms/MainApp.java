package com.e1c.edms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Java side of a 1C add-in: public methods are called from the platform with a native object
 * pointer, and results go back through OnEvent.
 */
public class MainApp implements Runnable {

    private boolean pcscInstalled;
    public long TimeOut = 18;

    public MutableLiveData<String> liveData ;
    private long m_V8Object;
    private Activity m_Activity;
    private Context appContext;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public boolean IsLoad = false;
    private String LibraryName = "com_e1c_edms_ralvitor";
    private boolean isTesting = false;

    //region - Call Adapter 1c
    public MainApp(Activity Activity, long ptr_V8Object ){
        m_Activity = Activity;
        m_V8Object = ptr_V8Object;
        appContext = null;
        if (Activity!=null) appContext = m_Activity.getApplicationContext();
        if(mHandler==null){
            mHandlerThread = new HandlerThread("edms-ralvitor");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }
    //Обнуляем указатель
    public void erase(){
        // After this, sendEvent stops calling into native code, so it must run before the native
        // object is freed.
        m_V8Object = 0;
        if (mHandlerThread != null) mHandlerThread.quitSafely();
    }
    /**
     * Loads the native library on the UI thread and records the result in IsLoad; the caller
     * returns before loading finishes.
     */
    public void show(){
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    System.loadLibrary(LibraryName);
                    IsLoad = true;
                }catch (Throwable e){
                    IsLoad = false;
                    LogPrint("Error load edms "+e.getMessage());
                }
            }
        });
    }
    /**
     * Returns an empty string when the cache dir is unavailable, including when the object was
     * built with a null activity.
     */
    public String CreateFileTemp(){
        try {
            File outputDir = appContext.getCacheDir();
            File outputFile = File.createTempFile("DATA_"+System.currentTimeMillis(), ".bin", outputDir);
            return outputFile.toString();
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Deletes the file now; errors are swallowed.
     */
    public void DeleteFileTemp(String filePath){
        try {
            File outputFile = new File(filePath);
            outputFile.delete();
        } catch (Exception e) {
        }
    }
    /**
     * The library directory and APK path are scraped from the class loader's toString text, so
     * they depend on that format. The +26 and +23 offsets skip the marker text; the result is
     * hand-built JSON with no escaping of values.
     */
    public String GetEnvironment(){
        String architec = Build.SUPPORTED_ABIS[0];
        String aloader = getClass().getClassLoader().toString();
        String outLibraryDirectories = "";
        String APKLibraryPath = "";
        int pos1 = aloader.indexOf("nativeLibraryDirectories=[");
        int pos2 = aloader.indexOf("]",pos1);
        // Both markers must be found, else the field stays empty.
        if(pos1>0&&pos2>0){
            String[] Directories = aloader.substring(pos1+26,pos2).split(",");
            outLibraryDirectories = Directories[0];
        }
        pos1 = aloader.indexOf("DexPathList[[");
        pos2 = aloader.indexOf("]",pos1);
        if(pos1>0&&pos2>0){
            APKLibraryPath = aloader.substring(pos1+23,pos2-1);
        }

        String Properties = "{\"UserHome\": \""+System.getProperty("user.home")+"\",";
        Properties += "\n\"UserDir\": \""+System.getProperty("user.dir")+"\",";
        Properties += "\n\"JavaExtDirs\": \""+System.getProperty("java.ext.dirs")+"\",";
        Properties += "\n\"JavaLibraryPath\": \""+System.getProperty("java.library.path")+"\",";
        Properties += "\n\"JavaHome\": \""+System.getProperty("java.home")+"\",";
        Properties += "\n\"JavaClassPath\": \""+System.getProperty("java.class.path")+"\",";
        Properties += "\n\"NativeLibraryDirectories\": \""+outLibraryDirectories+"\",";
        Properties += "\n\"APKLibraryPath\": \""+APKLibraryPath+"\",";
        Properties += "\n\"Architect\": \""+architec+"\"";
        Properties += "}";

        return Properties;
    }

    public static native void OnEvent(long pointer, String event );
    public static native void OnError(long pointer, String event );

    @Override
    public void run() {
        try {
            System.loadLibrary(LibraryName);
            IsLoad = true;
        }catch (Throwable e){
            IsLoad = false;
            LogPrint("Error load edms "+e.getMessage());
        }
    }
    private void LogPrint(String text){
        if(!text.isEmpty()) Log.i("edms_object", text);
    }

    /**
     * Below API 24 this is always false. At or above it, true only if the token class can be built
     * and looked up by reflection.
     */
    public boolean StateRalvitor(){
        pcscInstalled = false;
        // API 24 или выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Object TokenUtils = getObject("ralvitor.TokenUtils","check");
                // Если класс работы с токеном не загружается или не создаётся, возникает исключение и pcscInstalled остаётся false
                getMethod(TokenUtils,"Encrypt");
                pcscInstalled = true;
            } catch (Exception e) {
                pcscInstalled = false;
            }
        }
        return pcscInstalled;
    }

    /**
     * Strips PEM armour: removes newlines, cuts after the first "PRIVATE KEY-----" marker and
     * before the next "-----". Any decode or signing failure yields an empty array. data uses the
     * platform default charset.
     */
    public byte[] sha256rsa(String privatekey, String data) throws SecurityException {
        String outKey = privatekey.replaceAll("\n","");
        int pos1 = outKey.indexOf("PRIVATE KEY-----");
        int pos2 = outKey.indexOf("PRIVATE KEY-----",pos1+1);
        if(pos1>0)outKey = outKey.substring(pos1+16);
        if(pos2>0)pos2 = outKey.indexOf("-----");
        if(pos2>0)outKey = outKey.substring(0,pos2);
        try {
            return sha256rsabinary(Base64.decode(outKey, Base64.DEFAULT), data.getBytes());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Signs the bytes with SHA256withRSA using a PKCS#8 DER key. Returns an empty array on any
     * failure and logs the Base64 signature.
     */
    public byte[] sha256rsabinary(byte[] privateKeyBytes, byte[] datas) throws SecurityException {
            //Получение ключа
        byte[] resultBinary ;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyFactory.generatePrivate(keySpec));

            signature.update(datas);
            resultBinary = signature.sign();
        } catch (Exception e) {
            resultBinary = new byte[0];
        }
        LogPrint( Base64.encodeToString(resultBinary, Base64.NO_WRAP));
        return resultBinary;
    }

    /**
     * Returns a JSON object mapping entry names to Base64 content, or an empty string if every
     * attempt fails.
     */
    public String Unzip(byte[] InputZipData){
        String outPenStatus = "";
        int Version = 2;
        // On API 24 and up, attempt 1 uses the default charset and attempt 2 reopens with cp866
        // names. Below that, only attempt 2 runs, and since Version is 2 it uses the plain
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Version = 1;
        try {
            File outtemp = Files.createTempDir();
            File zip = File.createTempFile("input", ".zip", outtemp);
            FileOutputStream fos = new FileOutputStream(zip);
            fos.write(InputZipData);
            fos.close();
            JSONObject OutJson = new JSONObject();
            // Entries from a failed attempt stay in OutJson; the loop stops at the first attempt
            // that reads all entries.
            for(int VersionZip = Version;VersionZip<=2;++VersionZip ) {
                ZipFile zipFile = null;
                try {
                    if (VersionZip == 1 || Version == 2) {
                        zipFile = new ZipFile(zip);
                    } else {
                        //Для API >=24
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ZipFileFactory.prepare();
                            zipFile = ZipFileFactory.open(zip, Charset.forName("cp866"));
                        }
                    }
                    Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
                    while (zipEnum.hasMoreElements()) {
                        ZipEntry item = zipEnum.nextElement();
                        final byte[] bytes = ByteStreams.toByteArray(zipFile.getInputStream(item));
                        String tempItem = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        OutJson.put(item.getName(), tempItem);
                    }
                    outPenStatus = OutJson.toString();
                    break;
                }catch (Exception e){
                    // пробуем следующий способ открытия архива
                } finally {
                    if (zipFile != null) zipFile.close();
                }
            }
            // The written zip file goes first, so that the directory is empty and goes too.
            zip.delete();
            outtemp.delete();
        } catch (Exception e) {
            return outPenStatus;
        }
        LogPrint(outPenStatus);
        return outPenStatus;
    }

    /**
     * Input is a JSON object of entry name to Base64 data; the level is cast to int and must be 0
     * to 9 or -1, otherwise setLevel throws and an empty array is returned.
     */
    public byte[] CompressZip(String jsondata, long levelZipSetup) {
        byte[]data = new byte[0];
        try {
            JSONObject outPenJSON = new JSONObject(jsondata);
            Iterator<String>keys = outPenJSON.keys();
            ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out));
            zip.setLevel((int) levelZipSetup);
            byte[] buffer = new byte[2048];
            while (keys.hasNext()){
                String key = keys.next();
                String value = outPenJSON.getString(key);

                final byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
                ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                BufferedInputStream origin = new BufferedInputStream(input, 2048);
                ZipEntry entry = new ZipEntry(key);
                zip.putNextEntry(entry);
                int count;
                while((count = origin.read(buffer,0,2048))!=-1){ zip.write(buffer,0,count); }
                origin.close();
            }
            // The central directory is written only on close, so the bytes must be taken after it.
            zip.close();
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            data = new byte[0];
        }
        LogPrint(jsondata);
        LogPrint(Integer.toString(data.length));
        return data;
    }
    /**
     * Self-test: builds a three-entry zip, passes it to the native test hook, and emits the Base64
     * result. isTesting is set only while it runs, so its own event does not reach OnEvent.
     */
    public String RalvitorTest(){
        isTesting = true;
        String testres = "";
        try {
            byte[] EmptyData = CompressZip("{\"error/file1.txt\": \"MTIz\", \"success/file2.txt\": \"MTIz\", \"file3.txt\": \"MTIz\"}", 2);
            testres = Base64.encodeToString(EmptyData, Base64.NO_WRAP);
            TestNativeCode(EmptyData);
        } catch (Exception e) {
            testres = e.getMessage();
        }
        sendEvent(testres);
        isTesting = false;
        return testres;
    }

    private void TestNativeCode(byte[] data){
        try {
            System.loadLibrary(LibraryName);
            TestNative( data);
        }catch (Throwable e){
            LogPrint("Error load edms "+e.getMessage());
        }
    }
    public static native void TestNative(byte[] data);


    /**
     * Results depend on package visibility rules on newer Android; an empty list comes back
     * without an activity.
     */
    private List<String> GetApplication() {
        List<String> outpenPackage = new ArrayList<>();
        if(m_Activity!=null) {
            PackageManager packageManager = m_Activity.getPackageManager();
            List<ApplicationInfo> installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : installedPackages) {
                outpenPackage.add(packageInfo.packageName);
            }
        }
        return outpenPackage;
    }

    public String AllApplication(){
        List<String> outpenPackage = GetApplication();
        String test = "";
        for (String pack:outpenPackage) {
            test += "\n"+pack;
        }
        return test;
    }
    //endregion

    //region - R U T O K E N
    public String Token(){
        String id = NewID();
        Runnable runnable = () -> pToken(id);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String Sign(int asFile, String fingerprint, String password, String path) {
        String id = NewID();
        Runnable runnable = ()-> pSign(id, fingerprint, password, path, asFile);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String Digest(int asFile, String cryptotype, String path) {
        String id =  NewID();
        Runnable runnable = ()-> pDigest(id, cryptotype, path, asFile);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String Certificates() {
        String id =  NewID();
        Runnable runnable = () -> pCertificates(id);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    /**
     * certificates is a semicolon-separated list of Base64 DER certificates; a bad item throws
     * here on the caller's thread.
     */
    public String Encrypt(int asFile, String inpathfile, String certificates) {
        String id = NewID();
        ArrayList<byte[]> certificatesBase64ArrayList = new ArrayList<>();
        String[] Certificates = certificates.split(";");
        for (String certificatesbase64:Certificates) {
            certificatesBase64ArrayList.add(Base64.decode(certificatesbase64, Base64.NO_WRAP));
        }
        Runnable runnable = () -> pEncrypt(id, inpathfile, certificatesBase64ArrayList, asFile);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }
    public String EncryptBinary(int asFile, String inpathfile, byte[] bytesCertificate) {
        String id = NewID();
        ArrayList<byte[]> certificatesBase64ArrayList = new ArrayList<>();
        certificatesBase64ArrayList.add(bytesCertificate);
        Runnable runnable = () -> pEncrypt(id, inpathfile, certificatesBase64ArrayList, asFile);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String Decrypt(int asFile, String password, String path) {
        String id = NewID();
        Runnable runnable = () -> pDecrypt(id, password, path, asFile);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String VerifySign(int asFile, byte[] dataVerify, String signBase64, String cerListString) {
        String id = NewID();
        LogPrint("pVerifySign");
        ArrayList<byte[]> rootCAArrayList = new ArrayList<>();
        // An empty list means no root CAs are passed. Otherwise each semicolon-separated item is
        // decoded as Base64.
        if (!cerListString.isEmpty()) {
            LogPrint("List CA: " + cerListString);
            String[] Certificates = cerListString.split(";");
            for (String certificatesbase64 : Certificates) {
                rootCAArrayList.add(Base64.decode(certificatesbase64, Base64.NO_WRAP));
            }
        }
        Runnable runnable = () -> pVerifySign(id, dataVerify, signBase64, rootCAArrayList, asFile );
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String VerifySignBinary(int asFile, byte[] dataVerify, String signBase64, byte[] rootCAlist) {
        String id = NewID();
        LogPrint("VerifySignBinary");
        ArrayList<byte[]> rootCAArrayList = new ArrayList<>();
        if (rootCAlist.length!=0) {
            rootCAArrayList.add(rootCAlist);
        }
        Runnable runnable = () -> pVerifySign(id, dataVerify, signBase64, rootCAArrayList, asFile );
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String CertificateRequest(String password, String cryptotype, String dn, String extendedKeyUsage, String anotherName, String devider){
        String id = NewID();
        Runnable runnable = () -> pCertificateRequest(id, password, cryptotype, dn, extendedKeyUsage, anotherName, devider);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }

    public String UpdateCertificate(String password, byte[] cer){
        String id = NewID();
        Runnable runnable = () -> pUpdateCertificate(id, password, cer);
        new Thread(runnable).start();
        return ResultEvent(id,"");
    }
    //endregion

    //region - Event 1C

    public String OpenFormAbout(){
        NewID();
        if (m_Activity!=null){
            try {
                new FormAbout().showdialog(m_Activity);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return "";
    }

    //endregion Event 1с

    //region - Asynchronous function calls
    private String pSign(String id, String fingerprint, String password, String Path, int asFile ) {
        Map<String,Object> data = new HashMap<>();
        data.put("NameFile",Path);
        data.put("fingerprint",fingerprint);
        data.put("asFile",asFile==1);
     return RunAsyncOperation("SIGN",id,password,data);
    }

    private String pDigest(String id, String cryptotype, String Path, int asFile ) {
        Map<String,Object> data = new HashMap<>();
        data.put("NameFile",Path);
        data.put("asFile",asFile==1);
        data.put("cryptotype",cryptotype);
    return RunAsyncOperation("DIGEST",id,"",data);
    }

    private String pCertificates(String id) {
        return RunAsyncOperation("GETCERTIFICATE",id,"",null);
    }

    private String pEncrypt(String id,  String inpathfile, ArrayList<byte[]> rootCAlist, int asFile) {
        String outstring = "";
        try {
            Object TokenUtils = getObject("ralvitor.TokenUtils",id);
            Method method = getMethod(TokenUtils,"Encrypt");
            outstring = method.invoke(TokenUtils, inpathfile, rootCAlist, asFile==1).toString();

        } catch (Exception e) {
            outstring = ResultEvent("",e.getMessage());
            e.printStackTrace();
        }
        sendEvent(outstring);
        return outstring;
    }

    private String pDecrypt(String id, String password, String Path, int asFile ) {
        Map<String,Object> data = new HashMap<>();
        data.put("NameFile",Path);
        data.put("asFile",asFile==1);
        return RunAsyncOperation("DECRYPTION",id,password,data);
    }

    private String pToken(String id){
       return RunAsyncOperation("GETTOKEN",id,"",null);
    }

    private String pVerifySign(String id, byte[] dataVerify, String signBase64, ArrayList<byte[]> rootCAlist, int asFile )  {
        String outstring = "";
        try {
            Object TokenUtils = getObject("ralvitor.TokenUtils", id);
            Method method = getMethod(TokenUtils, "VerifySign");
            outstring = method.invoke(TokenUtils,  dataVerify, rootCAlist, signBase64, asFile==1).toString();
        } catch (Exception e) {
            outstring = ResultEvent("",e.getMessage());
            e.printStackTrace();
        }
        sendEvent(outstring);
        return  outstring;
    }

    /**
     * devider is used as a regex by split, so characters like "|" or "." need escaping by the
     * caller.
     */
    private String pCertificateRequest(String id, String password, String cryptotype, String dn, String extendedKeyUsage, String anotherName, String devider){
        Map<String,Object> data = new HashMap<>();
        data.put("cryptotype",cryptotype);
        data.put("dn",dn.split(devider));
        data.put("exts",extendedKeyUsage.split(devider));
        data.put("attr",anotherName.split(devider));
        return RunAsyncOperation("REQUEST",id,password,data);
    }

    private String pUpdateCertificate(String id, String password, byte[] cer){
        Map<String,Object> data = new HashMap<>();
        data.put("data",cer);
        return RunAsyncOperation("UPDATECERTIFICATE",id,password,data);
    }
    //endregion

    private String RunAsyncOperation(String OperationName, String id, String password, Map<String,Object> newdata) {
        String outstring = "";
        try {

            //Передаем наш обработчик в AsyncOperation
            Object AsyncOperation = getObject("ralvitor.TokenUtils","AsyncOperation");
            Method method = getMethod(AsyncOperation,"newCommonTokenResult");
            method.invoke(AsyncOperation, funCallback);

            Class Activity = m_Activity.getClassLoader().loadClass("com.e1c.edms.ralvitor.RalviTorLifeCycle");
            Class CryptoOperation = m_Activity.getClassLoader().loadClass("com.e1c.edms.ralvitor.CryptoOperation");

            Intent dlgIntent = new Intent(m_Activity, Activity);
            dlgIntent.putExtra("operation", CryptoOperation.getField(OperationName).getInt(null));
            dlgIntent.putExtra("id", id);
            dlgIntent.putExtra("timeout", TimeOut);
            dlgIntent.putExtra("pincode", password);

            if(newdata!=null) {
                for (Map.Entry<String, Object> entry:newdata.entrySet()) {
                    if(entry.getValue() instanceof byte[]){
                        dlgIntent.putExtra(entry.getKey(), (byte[])entry.getValue());
                    }else if(entry.getValue() instanceof String[]){
                        dlgIntent.putExtra(entry.getKey(), (String[])entry.getValue());
                    }else if(entry.getValue() instanceof Boolean){
                        dlgIntent.putExtra(entry.getKey(), ((Boolean)entry.getValue()).booleanValue());
                    }else{
                        dlgIntent.putExtra(entry.getKey(),  (String)entry.getValue());
                    }
                }
            }
            // Success here only means the activity started; the operation result comes later
            // through funCallback. A failure is sent as the event at once.
            if ( m_Activity.startActivityIfNeeded(dlgIntent, 0)) {
                outstring = ResultEvent(id,"");
            }else {
                outstring = ResultEvent(id,"Don't found form operation");
                sendEvent(outstring);
            }
        }catch (Exception e){
            outstring = ResultEvent("",e.getMessage());
            e.printStackTrace();
            sendEvent(outstring);
        }

        return outstring;
    }

    /**
     * An empty Error yields success with Content; otherwise a 500 error object. The preset string
     * is the fallback if JSON building fails.
     */
    private String ResultEvent(String content, String Error){
        JSONObject OutPen = new JSONObject();
        String OutPenStatus = "{\"isError\": true, \n" +
                "\"Error\": \"\", \n" +
                "\"ErrorCode\": \"500\" }";
        try {
            if(Error.isEmpty()) {
                OutPen.put("isError", false);
                OutPen.put("Content", content);
            }else{
                OutPen.put("isError", true);
                OutPen.put("Error", Error);
                OutPen.put("ErrorCode", "500");
            }
            OutPenStatus = OutPen.toString();
        } catch (Exception ignored){
        }
        return OutPenStatus;
    }

    // region - Utils
    private Object getField(Object obj, String fieldName ){
        Object result = null;
        try {
            Field[] fields = obj.getClass().getFields();
            for (Field field : fields) {
                if (field.getName().equals(fieldName)) {
                    result = field.get(obj);
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    // получим первый публичный метод объекта с указанным именем
    private Method getMethod(Object obj, String methodName) {
        Method Result = null;
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods)
            if (method.getName().equals(methodName)) {
                Result = method;
                break;
            }

        return Result;
    }
    /**
     * Assumes the first declared constructor takes (String, long); the declaration order of
     * reflection is not guaranteed.
     */
    private Object getObject(String classRealName, String AOneArgument ) throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Class RealClass = m_Activity.getClassLoader().loadClass("com.e1c.edms."+ classRealName);
        Constructor[] c = RealClass.getDeclaredConstructors();
        return c[0].newInstance(AOneArgument,TimeOut);
    }

    /**
     * Builds a fresh AsyncOperation to read the shared result, then forwards its content event, or
     * the exception message.
     */
    private   Runnable funCallback = new Runnable() {
        @Override
        public void run() {
            try {
                Object AsyncOperation = getObject("ralvitor.TokenUtils","AsyncOperation");
                Method getCommonT = getMethod(AsyncOperation,"getCommonTokenResult");
                Object  res = getCommonT.invoke(AsyncOperation, null);

                Method getres = getMethod(res,"GetContentEvent");
                sendEvent(getres.invoke(res, null).toString());
            } catch (Exception e) {
                sendEvent(e.getMessage());
            }
        }
    };

    /**
     * Native delivery needs a live pointer and no test mode; LiveData gets every event regardless.
     */
    private  void sendEvent(String EventJSON){
        LogPrint("Event - is it "+EventJSON);
        if(m_V8Object!=0&&!isTesting) OnEvent(m_V8Object, EventJSON);
        // Отправка в LiveData
        if(liveData!=null)liveData.postValue(EventJSON);
    }
    //Только для тестирования
    public static void TestLabel(AppCompatActivity Activity, MutableLiveData<String> MutableLiveDataLable){
        Runnable runnable = () -> {
            MainApp mg = new MainApp(Activity,0);
            mg.liveData = MutableLiveDataLable;
            try {
                mg.RalvitorTest();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        new Thread(runnable).start();
    }

    private String NewID(){
        return UUID.randomUUID().toString();
    }
    //endregion

}
