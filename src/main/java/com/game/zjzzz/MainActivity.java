/*
 * Bridges a Unity game to Android services and third-party SDKs: Unity calls the public methods,
 * and results come back either as return values or through UnityPlayer.UnitySendMessage to the
 * "GameManager" object. onCreate sets the image save path, the main-thread clipboard handler and
 * any launch query from a VIEW intent. It then starts a one-shot AMap location request whose
 * callback fills the fields behind the position getters. Voice methods share mVoicePath, the
 * recorder and the player, so AudioRecordInit must come first. The avatar flow chains gallery
 * pick, downsampling, crop and save across onActivityResult, and WeChat methods send through
 * Constants.wx_api, which RegisterWeiXin assigns here.
 */
package com.game.zjzzz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.game.zjzzz.alipay.AliPayActivity;
import com.game.zjzzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Created fresh on every AudioRecordStart, then released and nulled by AudioRecordStop or
     * AudioRecordCancel; non-null means a recorder may still hold the microphone.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Single playback instance; AudioRecordPlay releases the previous one before making a new one,
     * and AudioIsPlaying reads it.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Output file for recordings, made once on the first successful start and reused by later
     * starts, which record over the same file. Being non-null is also what lets AudioRecordStop
     * report a path to Unity.
     */
    private File mAudioFile = null;
    private String mAudioName;
    /**
     * Directory set by AudioRecordInit; recording, playback and saving all build their paths from
     * it, so it must be set before any of them.
     */
    private String mVoicePath;
    private Context mContext = null;
    private ConnectivityManager connectManager;
    private static final String TAG = "UNITYJAVA";
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Full text report of the latest location callback, success or failure; it is only logged.
     */
    private String locResult = "";
    /**
     * These three stay at 0, 0 and "" until a successful fix; a failed callback leaves the last
     * good values in place.
     */
    private double pos_longitude = 0;
    private double pos_latitude = 0;
    private String lbs_address = "";
    /**
     * Static, so the call button in CallPhone reads whatever number the latest CallPhone stored,
     * at the moment it is pressed.
     */
    public static String phoneNumber = "";
    //用于在主线程写入剪贴板
    private Handler mClipboardHandler;
    private ClipData myClip;
    private ClipboardManager myClipboard;

    /**
     * Compared with resultCode in onActivityResult; 0 is the value of Activity.RESULT_CANCELED, so
     * a cancelled pick or crop ends handling there.
     */
    public static final int NONE = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, with PHOTOZOOM
     * being the gallery pick and PHOTORESOULT the crop.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final String DATA_URL = "/data/data/";
    /**
     * The crop result is always written under this one name in IMGSAVE_PATH, so each new avatar
     * overwrites the previous one.
     */
    public static final String FILE_NAME = "image.png";
    /**
     * Query string from the VIEW intent that opened the app; getLaunchData hands it out once and
     * clears it.
     */
    private String m_szLaunchData = "";

    /**
     * Filled by SetImgPath during onCreate. It stays empty if the package lookup fails, and every
     * image save in this class builds its path from it.
     */
    public static String IMGSAVE_PATH = "";

    /**
     * Edge length in pixels of the square thumbnails attached to WeChat shares.
     */
    private static final int THUMB_SIZE = 150;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;

        Log.i(TAG, "@@@@@@@@@@  UnityPlayerActivity start");

        // Runs first so IMGSAVE_PATH is ready before any avatar or download method can be called.
        SetImgPath();

        connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // The handler ignores msg.what and copies the string form of msg.obj as plain text
        // labelled "text"; any failure is logged, not rethrown.
        mClipboardHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "@@@@@@@@@@  myClipboard:" + msg.obj.toString());
                try {
                    // Caching the manager here lets GetTextFromClipboard reuse it.
                    myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    myClip = ClipData.newPlainText("text", msg.obj.toString());
                    myClipboard.setPrimaryClip(myClip);
                } catch (Exception e) {
                    Log.i(TAG, "@@@@@@@@@@  myClipboard  ex:" + e.getMessage() + "  myClipboard:" + myClipboard);
                }
            }
        };

        // Captures the launch query before the location request starts; onResume repeats this
        // read.
        getURLData();
        initLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Lets the Unity side pause its own state when the activity leaves the foreground.
        UnityPlayer.UnitySendMessage("GameManager", "OnPause", "");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent() still returns the intent that started the activity, so each resume refills
        // the launch data and getLaunchData can deliver the same query again.
        getURLData();

        UnityPlayer.UnitySendMessage("GameManager", "OnResume", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a new client with getDefaultOption and the listener below. The option asks for a
     * single fix, so each call leads to one callback to locationListener.
     */
    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(UnityPlayer.currentActivity.getApplicationContext());
        locationOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        locationClient.stopLocation();
        locationClient.startLocation();
    }

    /**
     * Runs once per fix. Only a result with LOCATION_SUCCESS updates the coordinate and address
     * fields; failures and null results are just logged.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                //解析定位结果
                StringBuffer sb = new StringBuffer();
                //errCode等于0代表定位成功，其他的为定位失败
                if(loc.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    sb.append("定位成功" + "\n");
                    sb.append("定位类型: " + loc.getLocationType() + "\n");
                    sb.append("经    度    : " + loc.getLongitude() + "\n");
                    sb.append("纬    度    : " + loc.getLatitude() + "\n");
                    sb.append("精    度    : " + loc.getAccuracy() + "米" + "\n");
                    sb.append("提供者    : " + loc.getProvider() + "\n");

                    sb.append("速    度    : " + loc.getSpeed() + "米/秒" + "\n");
                    sb.append("角    度    : " + loc.getBearing() + "\n");
                    // 获取当前提供定位服务的卫星个数
                    sb.append("星    数    : " + loc.getSatellites() + "\n");
                    sb.append("国    家    : " + loc.getCountry() + "\n");
                    sb.append("省            : " + loc.getProvince() + "\n");
                    sb.append("市            : " + loc.getCity() + "\n");
                    sb.append("城市编码 : " + loc.getCityCode() + "\n");
                    sb.append("区            : " + loc.getDistrict() + "\n");
                    sb.append("区域 码   : " + loc.getAdCode() + "\n");
                    sb.append("地    址    : " + loc.getAddress() + "\n");
                    sb.append("兴趣点    : " + loc.getPoiName() + "\n");

                    // These three fields are what GetLongitude, GetLatitude and GetLbsAddress
                    // return.
                    pos_longitude = loc.getLongitude();
                    pos_latitude = loc.getLatitude();
                    lbs_address = loc.getAddress();
                } else {
                    //定位失败
                    sb.append("定位失败" + "\n");
                    sb.append("错误码:" + loc.getErrorCode() + "\n");
                    sb.append("错误信息:" + loc.getErrorInfo() + "\n");
                    sb.append("错误描述:" + loc.getLocationDetail() + "\n");
                }

                //定位质量报告
                sb.append("***定位质量报告***").append("\n")
                        .append("* WIFI开关：")
                        .append(loc.getLocationQualityReport().isWifiAble() ? "开启" : "关闭")
                        .append("\n").append("* GPS星数：")
                        .append(loc.getLocationQualityReport().getGPSSatellites()).append("\n")
                        .append("* 网络类型：" + loc.getLocationQualityReport().getNetworkType()).append("\n")
                        .append("* 网络耗时：" + loc.getLocationQualityReport().getNetUseTime())
                        .append("\n").append("****************").append("\n");

                //解析定位结果，
                locResult = sb.toString();

                Log.i("Unity", "定位结果=>" + locResult);
            } else {
                Log.i("Unity", "定位失败 loc is null");
            }
        }
    };

    /**
     * 默认的定位参数
     *
     * @return 定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mOption.setInterval(2000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(true);//设置是否单次定位
        mOption.setOnceLocationLatest(false);
        // This setter is static, so the protocol choice applies to the option class as a whole,
        // not only to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //设置是否使用缓存定位
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//设置逆地理信息的语言
        return mOption;
    }

    /**
     * Returns 0 until locationListener has received a successful fix; the same holds for
     * GetLatitude.
     */
    public  double GetLongitude() {
        return pos_longitude;
    }

    public  double GetLatitude() {
        return pos_latitude;
    }

    /**
     * Empty until a successful fix; afterwards it holds the last reverse-geocoded address.
     */
    public String GetLbsAddress(){
        return lbs_address;
    }

    public int getWebViewWidth()
    {
        // Width in pixels of the default display, read through the current Unity activity.
        return UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getWidth();
    }

    @SuppressLint("NewApi")
    public boolean checkDeviceHasNavigationBar() {
        //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
        boolean hasMenuKey = ViewConfiguration.get(UnityPlayer.currentActivity.getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // True only when the device reports neither a permanent menu key nor a back key, which is
        // taken to mean on-screen navigation.
        if(!hasMenuKey && !hasBackKey) {
            return true;
        }

        return false;
    }

    public boolean isHaveRecordPermission() {
        PackageManager packageManager = this.getPackageManager();
        // Checks by package name through PackageManager; PERMISSION_GRANTED maps to true, anything
        // else to false.
        int permission = packageManager.checkPermission("android.permission.RECORD_AUDIO", this.getPackageName());
        Log.i("Unity", "check permission.RECORD_AUDIO ==> " + permission);
        if(permission == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Must run before any recording, playback or save, since all of them build paths from
     * mVoicePath.
     */
    public void AudioRecordInit(String voicePath) {
        mVoicePath = voicePath;
    }

    public void AudioRecordStart() {

        // The file is set up only once; later starts skip this block and the recorder writes over
        // the same u3d_audio_record.amr.
        if (mAudioFile == null){
            //路径不可写
            if (new File(mVoicePath).canWrite() == false) {
                new File("/sdcard/sdcard");
            }

            try {
                Log.i(TAG, "voicePath=>" + mVoicePath);
                mAudioFile = new File(mVoicePath, "u3d_audio_record.amr");

                // Deleting and then creating leaves an empty file for the first recording; if
                // creation throws, the method returns before any recorder exists.
                if (mAudioFile.exists()) {
                    mAudioFile.delete();
                }

                mAudioFile.createNewFile();
            } catch (IOException e) {
                Log.i(TAG, "mSampleFile error!");
                return;
            }
        }

        // The calls below keep MediaRecorder's required order: source, then output format, then
        // encoder and output settings, then prepare and start.
        mRecorder = new MediaRecorder();

        //设置声音来源（麦克风）
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        //设置输出格式
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

        //设置编码
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setOutputFile(mAudioFile.getAbsolutePath());

        // Narrow-band AMR at 8000 samples per second with a 4000 bit/s target.
        mRecorder.setAudioEncodingBitRate(4000);

        mRecorder.setAudioSamplingRate(8000);

        // A failure here is only logged; mRecorder stays set, so a later stop or cancel still
        // releases it.
        try {
            mRecorder.prepare();
            mRecorder.start();

            Log.i("Unity", "=====>开始录音");

        } catch (IllegalStateException e) {
            System.out.print(e.getMessage());
            e.printStackTrace();
            Log.i("Unity", "=====>录音初始化出错");

        } catch (IOException e) {
            System.out.print(e.getMessage());
            e.printStackTrace();
            Log.i("Unity", "=====>录音初始化出错");

        }

        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
            }
        });
    }

    /**
     * Stops and releases without telling Unity anything; the recorded file stays on disk and
     * mAudioFile stays set.
     */
    public void AudioRecordCancel() {
        if (mRecorder != null) {
            try {
                // stop throws IllegalStateException when the recorder never reached the recording
                // state; in that case a new recorder takes its place and is the one released and
                // nulled.
                mRecorder.stop();
            }catch (IllegalStateException e){
                mRecorder = new MediaRecorder();
            }

            mRecorder.release();
            mRecorder = null;
        }

        Log.i("Unity", "=====>录音取消");
    }

    /**
     * Same stop-and-release sequence as cancel, but the file path is then sent to Unity once a
     * start has named the file. This happens whether or not a recorder was running.
     */
    public void AudioRecordStop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            }catch (IllegalStateException e){
                mRecorder = new MediaRecorder();
            }

            mRecorder.release();
            mRecorder = null;
        }

        if (mAudioFile != null)
            UnityPlayer.UnitySendMessage("GameManager", "AudioRecordResult", mAudioFile.getAbsolutePath());

        Log.i("Unity", "=====>结束录音");
    }

    //播放录音，filename表示文件名
    public void AudioRecordPlay(String fileName) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {

        // Only one clip plays at a time; a new request releases the old player even mid-play.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();

        // resolveInVoiceDir throws IOException for names that leave mVoicePath, such as
        // "../x.amr". prepare is synchronous, so data-source errors also surface to the caller
        // here.
        String audioPath = resolveInVoiceDir(mVoicePath, fileName).getPath();
        Log.i("Unity", " audioPath=>" + audioPath);

        mPlayer.setDataSource(audioPath);
        mPlayer.prepare();
        mPlayer.start();

        Log.i("Unity", "=====>播放录音");
    }

    public int AudioIsPlaying()
    {
        // 1 while a clip is playing; 0 when no player exists, or its playback has finished or
        // never started.
        if(mPlayer != null && mPlayer.isPlaying()){
            return 1;
        }

        return 0;
    }

    // 保存字节流数据到文件
    public void AudioRecordSave(byte[] audio_bytes, String audioname) throws IOException {

        // Overwrites any file of that name inside mVoicePath; a name outside it throws IOException
        // from resolveInVoiceDir before any file is touched.
        FileOutputStream downloadAudio = null;
        try {
            File audiofile = resolveInVoiceDir(mVoicePath, audioname);
            // 如果文件存在那么就先删除原文件，再创建新文件。
            if (audiofile.exists()) {
                audiofile.delete();
            }

            downloadAudio = new FileOutputStream(audiofile);
            downloadAudio.write(audio_bytes);
            downloadAudio.flush();
            downloadAudio.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller learns that the file could not be opened.
            throw e;
        }

    }

    /**
     * Keeps names inside base. It walks the canonical parents of target upward and returns the
     * non-canonical target as soon as one equals canonical base. With base /v, "a.amr" matches at
     * its parent /v, and "sub/b.amr" matches one step higher. "../c.amr" resolves to /c.amr, whose
     * only parent / never reaches /v, so it throws.
     */
    private static File resolveInVoiceDir(String base, String name) throws IOException {
        File dir = new File(base + "/").getCanonicalFile();
        File target = new File(base + "/" + name);
        for (File p = target.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(dir)) {
                return target;
            }
        }
        throw new IOException("Audio file outside voice directory: " + name);
    }

    /**
     * Version details are only logged. On a lookup failure IMGSAVE_PATH keeps its previous value,
     * which is empty at start.
     */
    public void SetImgPath()
    {
        try {

            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

            String versionName = info.versionName;
            int versionCode = info.versionCode;
            String packageNames = info.packageName;

            Log.i("Unity", "versionName:" + versionName);
            Log.i("Unity", "versionCode:" + versionCode);
            Log.i("Unity", "packageNames:" + packageNames);

            IMGSAVE_PATH = "/mnt/sdcard/Android/data/" + info.packageName + "/files";

            Log.i("Unity", "SetImgPath:IMGSAVE_PATH=>" + IMGSAVE_PATH);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //从相册选择头像
    public void TakePhoto()
    {
        // Only a gallery option is offered; choosing it starts the pick with PHOTOZOOM, which
        // onActivityResult turns into downsampling and then the crop.
        new AlertDialog.Builder(this)
                .setTitle("选择头像")
                .setPositiveButton("相册",new  DialogInterface.OnClickListener() {
                    @Override
                    public  void onClick(DialogInterface dialog, int which) {
                        Intent photoPickerIntent =  new Intent(Intent.ACTION_PICK, null);
                        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                        startActivityForResult(photoPickerIntent, PHOTOZOOM);
                    }
                })
                .setNegativeButton("取消", new  DialogInterface.OnClickListener() {
                    @Override
                    public  void onClick(DialogInterface dialog, int  which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public int GetWiFiConnect()
    {
        // 1 only when an active network exists, is available and is of Wi-Fi type; mobile data or
        // no network gives 0.
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI)
            return 1;

        return 0;
    }

    /**
     * Static, so it can be called without an instance; it forwards the state as the string "1" or
     * "0".
     */
    public static void WiFiChange(boolean is_connect) {

        if(is_connect){
            UnityPlayer.UnitySendMessage("GameManager", "WiFiChange", "1");
        }else{
            UnityPlayer.UnitySendMessage("GameManager", "WiFiChange", "0");
        }
    }

    public String GetPhoneIMEI()
    {
        return ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Reads a manifest meta-data value by key; a NameNotFoundException from the lookup passes to
     * the caller.
     */
    public String GetMetaData(String metaHead) throws PackageManager.NameNotFoundException {
        PackageManager packageManager =getPackageManager();
        ApplicationInfo applicationInfo =
                packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        return applicationInfo.metaData.getString(metaHead);
    }

    //复制文本到剪贴板
    public void ClipDataToClipboard(String strToClipboard)
    {
        // Posting to mClipboardHandler moves the write to the main thread, so this can be called
        // from any thread; the clipboard changes later, not before this returns.
        Message msg = new Message();
        msg.obj = strToClipboard;
        msg.what = 1;
        mClipboardHandler.sendMessage(msg);
    }

    //从剪贴板获取文本
    public String GetTextFromClipboard()
    {
        // Only the first clip item is read; one without text reads as empty.
        if(myClipboard == null)
            myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // getPrimaryClip is read only when hasPrimaryClip reports a clip; otherwise the result is
        // the empty string.
        if(myClipboard.hasPrimaryClip()) {
            CharSequence text = myClipboard.getPrimaryClip().getItemAt(0).getText();
            return text == null ? "" : text.toString();
        }

        return ""; //空剪贴板
    }

    public String GetVersionInfo(String packageName)
    {
        PackageManager manager = this.getPackageManager();
        try {
            // Result is "versionCode|versionName", for example "12|1.2.0"; any lookup failure,
            // such as the package not being installed, gives "0|0".
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            if(info != null)
                return info.versionCode + "|" + info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0|0";
    }

    public String GetPackagerName()
    {
        return this.getPackageName();
    }

    public int CheckIsInstall(String packageName)
    {
        PackageManager manager = this.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which leads to 0;
            // finding it gives 1.
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            if(info != null)
                return 1;//是

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;//否
    }

    public boolean isWXAppInstalled() {
        // This method and the two that follow need Constants.wx_api, which RegisterWeiXin creates
        // in this class.
        return Constants.wx_api.isWXAppInstalled();
    }

    public void unregisterWXApp(){
        Constants.wx_api.unregisterApp();
    }

    //打开微信客户端
    public void OpenWeiXin(){
        Constants.wx_api.openWXApp();
    }


    //调用微信客户端授权登录
    public void StartWeiXin() {
        // Sends a WeChat login authorization request for the user-info scope; nothing comes back
        // through this method.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        Constants.wx_api.sendReq(req);
    }


    //微信分享文字
    public void ShareTextWithWeChat(String msg)
    {
        // Null or empty text is dropped without sending.
        if(msg == null || msg.length() == 0) {
            return;
        }

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = msg;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg_wx = new WXMediaMessage();
        msg_wx.mediaObject = textObj;
        msg_wx.description = msg;
        msg_wx.mediaTagName = "mediaTagName";

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg_wx;
        // Always a one-to-one chat; WXShareText takes the scene from the caller instead.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        Constants.wx_api.sendReq(req);
    }

    //微信分享APP
    public void ShareAPPWithWeChat(String title, String desc, String url, byte[] bmpData)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg_app_weixin = new WXMediaMessage(webpage);
        msg_app_weixin.title = title;
        msg_app_weixin.description = desc;
        // Decodes the image bytes and scales them to a 150×150 thumbnail; the decoded original is
        // recycled right after, since only the scaled copy is sent.
        Bitmap thumb = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        msg_app_weixin.thumbData = Util.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.message = msg_app_weixin;
        Constants.wx_api.sendReq(req);
    }

    /**
     * Makes an ID such as "webpage" followed by the current millisecond count, so two requests of
     * the same type differ unless they fall in the same millisecond; a null type gives just the
     * number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //微信分享APP到朋友圈
    public void ShareAPPWithWeChatCircle(String title, String desc, String url, byte[] bmpData)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg_app_weixin = new WXMediaMessage(webpage);
        msg_app_weixin.title = title;
        msg_app_weixin.description = desc;
        Bitmap thumb = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        msg_app_weixin.thumbData = Util.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        // Identical to ShareAPPWithWeChat except that the target scene is WXSceneTimeline.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        req.message = msg_app_weixin;
        Constants.wx_api.sendReq(req);
    }

    //微信分享图片
    public void ShareImgWithWeChat(byte[] imgData)
    {
        // Both the full image object and the thumbnail are made from bmp before bmp.recycle(),
        // because a recycled bitmap can no longer be read; keep that order.
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        Constants.wx_api.sendReq(req);
    }

    //微信分享图片到朋友圈
    public void ShareImgWithWeChatCircle(byte[] imgData)
    {
        // Same steps as ShareImgWithWeChat, but targeting WXSceneTimeline.
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        Constants.wx_api.sendReq(req);
    }

    //打开QQ
    public void StartQQ(String qq)
    {
        // qq is appended unencoded as the uin value of the chat URI; if no app handles the URI,
        // the exception is logged and nothing else happens.
        String url="mqqwpa://im/chat?chat_type=wpa&uin="+qq;

        Log.i(TAG, "调用qq接口:" + url);

        try{
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
        }catch (Exception e){
            Log.i(TAG, "打开qq异常:" + e.getMessage());
        }
    }

    /**
     * Drives the avatar flow: a gallery pick (PHOTOZOOM) is downsampled and sent to
     * startPhotoZoom, and the crop reply (PHOTORESOULT) is saved as IMGSAVE_PATH/image.png, whose
     * path then goes to Unity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        //可以根据多个请求代码来作相应的操作
        if (resultCode==NONE)
            return;

        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // Handled before the null-intent check because it reads a fixed file, temp.jpg in
            // external storage, instead of the intent.
            Log.i("Unity", "WebviewAction:拍照...");
            File picture = new File(Environment.getExternalStorageDirectory()
                    + "/temp.jpg");
            startPhotoZoom(Uri.fromFile(picture));
        }

        // The pick and crop branches both need the intent, so a null one ends handling here
        // without reaching super.
        if (intent == null) {
            return;
        }

        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {

            Log.i("Unity", "WebviewAction:读取相册缩放图片...");
            // A downsampled copy goes into the media store first, so the crop activity works on a
            // small image; if that step fails, the crop is skipped.
            Uri uri = CompressBitMapUri(intent.getData());
            if(uri != null){
                startPhotoZoom(uri);
            }
        }

        // 处理结果
        if (requestCode == PHOTORESOULT) {
            Log.i("Unity", "WebviewAction:处理图片结果");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.i("Unity", "WebviewAction:extras != null getParcelable(data)");
                // The crop activity returns the bitmap in the "data" extra because return-data was
                // requested in startPhotoZoom.
                Bitmap photo = extras.getParcelable("data");

                try {
                    Log.i("Unity", "WebviewAction:SaveBitmap...");
                    SaveBitmap(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("Unity","WebviewAction:getParcelable failed");
                    return;
                }

                // Unity gets the full file path; a save failure returns earlier, and then Unity
                // hears nothing.
                String headf = IMGSAVE_PATH + "/" + FILE_NAME;
                Log.i("Unity","WebviewAction:图片处理结果..." + headf);

                //将头像路径传给Unity
                UnityPlayer.UnitySendMessage("GameManager", "LoadUserCustomizeHead", headf);

            }
        }
        // Reached only when resultCode is not NONE and the intent is not null.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // 缩小URI的大小
    public Uri CompressBitMapUri(Uri uri) {
        // Decodes in two passes: first only the bounds, to choose inSampleSize for a 300×300
        // target, then the real decode at that reduced size. Each pass opens its own stream,
        // because the first stream is consumed. The bitmap is stored with insertImage and that URI
        // is returned; a missing file gives null.
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        //先只解码图片尺寸
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(
                    getContentResolver().openInputStream(uri), null, options);
            options.inSampleSize = calculateInSampleSize(options, 300, 300);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(getContentResolver()
                            .openInputStream(uri), null, options);
            return Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),
                    bitmap, null, null));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Doubles the factor while half the image, divided by the current factor, still reaches both
     * requested sizes, and returns the first factor where it no longer does. Example: 1600×1200
     * with 300×300 gives halves 800 and 600. At 1 and at 2 (400, 300) both pass, at 4 (200, 150)
     * they fail, so the result is 4 and the image decodes at 400×300. A 500×500 image stops at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // 裁剪图片方法实现
    public void startPhotoZoom(Uri uri) {

        // Uses the camera app's crop action with a 1:1 ratio and asks for a 96×96 result returned
        // inline as a bitmap; the reply arrives in onActivityResult as PHOTORESOULT.
        Intent intent = new Intent("com.android.camera.action.CROP");

        Log.i("Unity","WebviewAction:startPhotoZoom com.android.camera.action.CROP");

        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        // aspectX/aspectY是宽高的比例 这里设置的是正方形（长宽比为1:1)
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96); // 输出图片的宽高
        intent.putExtra("outputY", 96);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Creates IMGSAVE_PATH if needed and overwrites image.png; PNG is lossless, so the quality
     * value 100 has no effect. Only a failure to open the file is rethrown; flush and close
     * failures are just logged.
     */
    public void SaveBitmap(Bitmap bmp) throws IOException {

        Log.i("Unity","WebviewAction:path=>" + IMGSAVE_PATH);

        FileOutputStream fos = null;

        try{
            //如果目录不存在，则创建目录
            File dir = new File(IMGSAVE_PATH);
            if(!dir.exists())
            {
                dir.mkdirs();
                Log.i("Unity","WebviewAction");
            }

            fos = new FileOutputStream(IMGSAVE_PATH + "/" + FILE_NAME);
            Log.i("Unity","WebviewAction:");

        }
        catch (FileNotFoundException e){
            Log.i("Unity","WebviewAction:");
            e.printStackTrace();
            throw e;
        }

        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
            Log.i("Unity","WebviewAction:");

        } catch (IOException e) {
            Log.i("Unity","WebviewAction:");
            e.printStackTrace();
        }

        try {
            fos.close();
            Log.i("Unity","WebviewAction:");

        } catch (IOException e) {
            Log.i("Unity","WebviewAction:");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, back included, is passed on to the Unity activity's own handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            event.getRepeatCount();
        }

        return super.onKeyDown(keyCode, event);
    }

    //------------------ start 由网络地址，保存并调用数据接口---------------------
    //网络地址，保存并调用数据接口
    public void DownLoadBmpFileAndSaveToJpg(String headIcon, String outFilePath){

        // Downloads headIcon, decodes it and writes it as a JPEG named outFilePath.jpg under
        // IMGSAVE_PATH. On success Unity receives only outFilePath, not the full path. The network
        // read runs on whichever thread calls this method.
        Bitmap bitmap = null;

        //下载网络图片
        try {
            InputStream ins = new URL(headIcon).openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(ins);

            // Reads through ins directly; closing bis afterwards also closes ins.
            byte[] dataB = getBytes(ins);
            bitmap = BitmapFactory.decodeByteArray(dataB, 0, dataB.length);

            bis.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //保存JPG
        File file = new File(IMGSAVE_PATH + "/" + outFilePath + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // compress returns false when encoding fails, which also leads to the failure branch.
        if(bitmap != null && fos != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)){
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            UnityPlayer.UnitySendMessage("GameManager", "HeadTextureFilePathFromDownLoad", outFilePath.toString());
        }else{
            Log.i("Unity","DownLoadBmpFileAndSaveToJpg:Save failed...");
        }
    }


    /**
     * Copies the whole stream in 1024-byte chunks until read returns -1; the stream stays open for
     * the caller to close.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[size];

        while ((len = is.read(buf, 0, size)) != -1) {
            bos.write(buf, 0, len);
            bos.flush();
        }

        return bos.toByteArray();
    }
    //------------------ end 由网络地址，保存并调用数据接口---------------------

    public void WeChatPay(String appId,String partnerId,String prepayId,String packageValue,String nonceStr,String timeStamp,String sign,String outOrderID)
    {
        // Passes the order fields to WXPayEntryActivity as extras, with outOrderID under the key
        // "OrderID"; this method only starts that activity and returns.
        UnityPlayer.UnitySendMessage("GameManager", "Log", "Call Java PayMgr.WeChatPay");

        Intent intent = new Intent(MainActivity.this, WXPayEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("appId", appId);
        bundle.putString("partnerId", partnerId);
        bundle.putString("prepayId", prepayId);
        bundle.putString("packageValue", packageValue);
        bundle.putString("nonceStr", nonceStr);
        bundle.putString("timeStamp", timeStamp);
        bundle.putString("sign", sign);
        bundle.putString("OrderID", outOrderID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void AliPay(final String appID, final String partnerID, final String sellerId, final String privateKey, final String out_trade_no, final String subject, final String body, final String total_amount, final String notify_url)
    {
        // alipay
        UnityPlayer.UnitySendMessage("GameManager", "Log", "Call Java PayMgr.AliPay");

        // Same pattern for AliPayActivity, started from UnityPlayer.currentActivity, with each
        // argument stored under its own name as the extra key.
        Intent intent = new Intent(UnityPlayer.currentActivity,AliPayActivity.class);//启动另一个activity处理回调
        Bundle bundle = new Bundle();
        bundle.putString("appID",appID);
        bundle.putString("partnerID",partnerID);

        bundle.putString("sellerId",sellerId);
        bundle.putString("privateKey",privateKey);

        bundle.putString("out_trade_no",out_trade_no);
        bundle.putString("subject",subject);
        bundle.putString("body",body);
        bundle.putString("total_amount",total_amount);
        bundle.putString("notify_url",notify_url);

        intent.putExtras(bundle);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public int BatteryState(){
        // Registering with a null receiver returns the last sticky battery broadcast without
        // registering anything.
        final Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
                null,

                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int batteryState = -1;
        // Maps the status to charging 1, full 2, and not charging or discharging 0; an unknown
        // status or a missing extra stays -1.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryState = 2;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryState = 0;
                break;
        }
        return batteryState;
    }

    public int BatteryLevel()
    {
        final Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The raw EXTRA_LEVEL, not divided by EXTRA_SCALE; -1 when the extra is absent.
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public void CallPhone(String phonenumber)
    {
        // The call button reads this static field when pressed, so another CallPhone before the
        // click changes the number dialled.
        phoneNumber = phonenumber;

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setPositiveButton("呼叫",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_CALL dials at once rather than opening the dialer, and needs the
                // CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:"+phoneNumber));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(phoneNumber);
        builder.setTitle("客服电话");
        builder.show();
    }

    private void getURLData() {

        Intent intent = this.getIntent();

        // Only VIEW intents that carry data are used; the query part is stored as is and can be
        // null when the URI has none.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if(uri != null) {
                String strQuery = uri.getQuery();
                Log.i("getURLData ==> ", String.valueOf(strQuery));
                m_szLaunchData = strQuery;
            }
        }
    }

    public String getLaunchData() {

        // One-shot: a second call returns "" until onCreate or onResume reads the intent again.
        String strRes = m_szLaunchData;
        //获取后置空
        m_szLaunchData = "";
        return strRes;
    }

    private String androidGalleryPath = "";

    /**
     * Uses the public Pictures directory when external storage is mounted, otherwise the app's
     * files directory; new File(dir, "") keeps the same path.
     */
    public void SetGalleryPath() {

        // 如果外部储存可用（相册），就把文件保存在相册中；如果没有，就把文件保存在 app 内部
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // 相册文件路径，例如：/mnt/sdcard/Pictures/
            File dirPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(dirPictures, "");
            this.androidGalleryPath = file.getPath();

        } else {

            // app内部文件路径，例如：/data/user/0/com.example.myapp/files
            File dirPictures = UnityPlayer.currentActivity.getFilesDir();
            File file = new File(dirPictures, "");
            this.androidGalleryPath = file.getPath();
        }

        Log.i("Unity", "初始化相册路径: " + this.androidGalleryPath);
    }

    public String GetGalleryPath() {

        // Fills the path lazily on first use; later calls return the stored value.
        if(this.androidGalleryPath == "" ) {
            this.SetGalleryPath();
        }

        return this.androidGalleryPath;
    }

    public void RefreshGallery(String path) {

        // Asks the media scanner to index one file; the completion callback only logs.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity,
                new String[]{ path },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("Unity", "RefreshGallery Finished scanning " + path);
                    }
                }
        );
    }

    public  void saveImgToSystemGallery(String filePath, String name)
    {
        try {
            //保存图片
            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), filePath, name, null);

            //通知图库更新
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when some activity can handle VIEW for the URI, which detects an app registered for
     * that scheme without launching it.
     */
    public boolean isAppInstalled(String packageUri) {
        Uri uri = Uri.parse(packageUri);
        return new Intent(Intent.ACTION_VIEW, uri).resolveActivity(this.getPackageManager()) != null;
    }

    /**
     * Launches whatever handles the URI; failures, such as no handler being found, are only
     * logged.
     */
    public void OpenAppClient(String packageUri) {

        try {
            Uri uri = Uri.parse(packageUri);
            startActivity(new Intent(Intent.ACTION_VIEW,uri));
        }catch (Exception e){
            Log.i("Unity", "打开APP异常:" + e.getMessage());
        }

    }

    /**
     * Sets the shared Constants fields and creates and registers Constants.wx_api; call this
     * before any other WeChat method here.
     */
    public void RegisterWeiXin(String appid, String appsecret)
    {
        Constants.APP_ID = appid;
        Constants.APP_SECRET = appsecret;
        Log.i("Unity", "APP_ID=" + Constants.APP_ID);

        Constants.wx_api = WXAPIFactory.createWXAPI(mContext, Constants.APP_ID, false);
        if (Constants.wx_api != null) {
            Constants.wx_api.registerApp(Constants.APP_ID);
        }
    }

    //scene 0 friend 1 circle
    public void WXShareText(String msg, int scene)
    {
        if(msg == null || msg.length() == 0) {
            return;
        }

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = msg;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg_wx = new WXMediaMessage();
        msg_wx.mediaObject = textObj;
        msg_wx.description = msg;
        msg_wx.mediaTagName = "mediaTagName";

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg_wx;
        // The caller's scene goes straight into the request; otherwise this matches
        // ShareTextWithWeChat.
        req.scene = scene;

        // 调用api接口发送数据到微信
        Constants.wx_api.sendReq(req);
    }

    public void WXShareImage(byte[] imgData, int scene)
    {
        // Same as ShareImgWithWeChat with a caller-chosen scene; bmp must not be recycled before
        // the image object and thumbnail are made.
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;

        Constants.wx_api.sendReq(req);
    }

    //微信分享APP
    //scene 0 friend 1 circle
    public void WXShareWebPage(String title, String desc, String url, byte[] bmpData,
                                  int scene)
    {
        // Same as ShareAPPWithWeChat, with the scene supplied by the caller.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg_app_weixin = new WXMediaMessage(webpage);
        msg_app_weixin.title = title;
        msg_app_weixin.description = desc;
        Bitmap thumb = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        thumb.recycle();
        msg_app_weixin.thumbData = Util.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.scene = scene;
        req.message = msg_app_weixin;
        Constants.wx_api.sendReq(req);
    }
}
