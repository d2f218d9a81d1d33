/*
 * Runs a recorded signing session: once camera and microphone permissions are granted, it logs
 * into the video SDK, creates and enters a meeting, opens the front camera and microphone, and two
 * seconds later records a local mix of the current statement page, the camera picture and a
 * timestamp into an MP4 file. Each SDK step starts the next one from its callback, so login,
 * meeting creation, entry and media start always run in that order. The page buttons swap the
 * statement picture inside the live mix. Finishing on the last page returns the file path, while
 * leaving early stops the recording and deletes the file.
 */
package com.fennoria.cloudroom.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.tool.Constant;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.cloudroom.tool.VideoSDKHelper;
import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.ImageHelper;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.utils.ViewHelper;
import com.fennoria.library.widget.SingleDialog;
import com.cloudroom.cloudroomvideosdk.CRMeetingCallback;
import com.cloudroom.cloudroomvideosdk.CRMgrCallback;
import com.cloudroom.cloudroomvideosdk.CloudroomVideoMeeting;
import com.cloudroom.cloudroomvideosdk.CloudroomVideoMgr;
import com.cloudroom.cloudroomvideosdk.CloudroomVideoSDK;
import com.cloudroom.cloudroomvideosdk.VideoUIView;
import com.cloudroom.cloudroomvideosdk.model.ASTATUS;
import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.cloudroom.cloudroomvideosdk.model.LoginDat;
import com.cloudroom.cloudroomvideosdk.model.MIXER_OUTPUT_STATE;
import com.cloudroom.cloudroomvideosdk.model.MIXER_OUTPUT_TYPE;
import com.cloudroom.cloudroomvideosdk.model.MIXER_VCONTENT_TYPE;
import com.cloudroom.cloudroomvideosdk.model.MeetInfo;
import com.cloudroom.cloudroomvideosdk.model.MixerCfg;
import com.cloudroom.cloudroomvideosdk.model.MixerCotent;
import com.cloudroom.cloudroomvideosdk.model.MixerOutPutCfg;
import com.cloudroom.cloudroomvideosdk.model.MixerOutputInfo;
import com.cloudroom.cloudroomvideosdk.model.RecordFileShow;
import com.cloudroom.cloudroomvideosdk.model.Size;
import com.cloudroom.cloudroomvideosdk.model.UsrVideoId;
import com.cloudroom.cloudroomvideosdk.model.UsrVideoInfo;
import com.cloudroom.cloudroomvideosdk.model.VSTATUS;
import com.cloudroom.cloudroomvideosdk.model.VideoCfg;
import com.cloudroom.tool.AndroidTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordSignActivity extends BaseCompatActivity {
    private static final String TAG = "RecordSignActivity";
    /**
     * Mixer ID used by createLocMixer, updateLocMixerContent and destroyLocMixer; all three must
     * pass this same key to act on one mixer.
     */
    private static final String REC_MIXER_ID_KEY = "KEY_REC_MIXER_ID";
    /**
     * Picture resource name that showPage fills with the current page bitmap and that the mixer's
     * picture content refers to, so replacing the resource changes what is recorded.
     */
    private static final String STATEMENT_RES_KEY = "STATEMENT_RES_ID";

    private VideoCfg videoCfg;
    private MixerCfg mixerCfg;
    private Rect camRect;
    private SimpleDateFormat dateFormat = null;
    private ProgressDialog progressDialog = null;
    private MeetInfo meetInfo = null;
    private String loginUserId = null;
    /**
     * Set by login() and cleared only by loginFail; together with loginUserId it stops
     * checkPermissions, which runs on every resume, from starting a second login.
     */
    private boolean loggingIn = false;
    private HeadsetReceiver headsetReceiver = null;
    private InnerKeyReceiver innerKeyReceiver = null;
    /**
     * Assigned only after addLocMixerOutput succeeds, so a non-null value means a file name exists
     * to return or delete.
     */
    private MixerOutPutCfg outputCfg; //录制对象信息
    /**
     * timerTask shows the value before incrementing it, so the first tick reads 00:00.
     */
    private long elapsedSeconds = 0L; //录制时间统计
    private Handler handler = new Handler();
    /**
     * True between a successful startRecording and stopRecording; it guards against starting twice
     * and against stopping when nothing runs.
     */
    private boolean recording = false;

    private VideoUIView videoView = null;
    private ImageView signImage = null;
    private Button nextButton = null, preButton = null;
    private TextView timerText = null;

    private List<Bitmap> pageBitmaps = null;
    private int pageIndex = 0; //当前页
    private int pageCount = 0; //共几页
    private String userId = null; //App用户id

    /**
     * Set by the home-key or background broadcast; checkStopPrompt reads it when the screen is
     * started again.
     */
    private boolean interrupted = false;
    /**
     * Keeps repeated onStart calls from queuing more than one stop prompt for the same
     * interruption.
     */
    private boolean stopPending = false;
    /**
     * Makes exitSign run its stop-and-delete steps at most once, even if back is pressed again
     * while the screen closes.
     */
    private boolean finishing = false;
    /**
     * Every SingleDialog shown is kept here so that dismissDialogs can close the permission
     * prompts once both permissions are granted.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_record_sign);

        // initData must run before initViews, because the button setup reads pageCount; with zero
        // pages the last-page check would compare the index against -1.
        initData();
        initViews();
        initConfigs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the permission settings screen, so
        // granting permissions there starts the login without any other trigger.
        checkPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back after a home-key or background interruption brings the screen to onStart,
        // which is where the stop prompt is raised.
        checkStopPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled and receivers unregistered before the SDK callbacks are released
        // and the handler is cleared.
        recycleBitmaps();
        unregisterReceivers();
        releaseCallbacks();
    }

    private void initConfigs() {
        videoCfg = new VideoCfg();
        videoCfg.fps = 12;          //帧率
        videoCfg.maxbps = -1;       //输出码流的上限
        videoCfg.minQuality = 25;   //量化因子下限
        videoCfg.maxQuality = 36;   //量化因子上限
        videoCfg.size = new Size(360, 360); //视频采集分辨率
        //视频混屏配置
        mixerCfg = new MixerCfg();
        mixerCfg.defaultQP = 26;
        mixerCfg.frameRate = 15;
        mixerCfg.bitRate = 500000;
        mixerCfg.gop = 225;
        mixerCfg.dstResolution = new Size(640, 1444);
        //视频显示位置
        int left = mixerCfg.dstResolution.width >> 2;
        int right = mixerCfg.dstResolution.width - left;
        camRect = new Rect(left, -10, right, right - 10);
        Log.e(TAG, "mCamRect: " + camRect.toString());
    }

    private void initData() {
        // Builds the timestamp part of the recording file name, for example 14 digits of the form
        // yyyyMMddHHmmss.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        userId = getIntent().getStringExtra("userId");

        pageBitmaps = new ArrayList<>(6);

        // Loads the six statement pages sign/Question1.jpg to sign/Question6.jpg from assets;
        // pageCount then equals 6 and every index from 0 to 5 is valid for showPage.
        for (int i = 0; i < 6; i++) {
            String name = String.format(Locale.getDefault(), "Question%d.jpg", i + 1);
            Bitmap icon = ImageHelper.loadAssetBitmap(this, "sign" + "/" + name);
            pageBitmaps.add(i, icon);
        }
        pageIndex = 0;
        pageCount = pageBitmaps.size();
        //音量键调节通话音量
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        //监听耳机插拔状态和是否按HOME键状态
        registerReceivers();
    }

    private void initViews() {
        ViewHelper.setStatusBarTransparent(this);
        ((TextView) findViewById(R.id.title_name)).setText(getString(R.string.title));
        findViewById(R.id.title_back).setOnClickListener(this::onBackClick);
        preButton = findViewById(R.id.ar_button_pre);
        nextButton = findViewById(R.id.ar_button_next);
        videoView = findViewById(R.id.ar_view_video);
        signImage = findViewById(R.id.ar_iv_image);
        timerText = findViewById(R.id.ar_text_timer);

        // On page 0 the previous button is hidden and the next button shows the plain next label.
        updatePreButton(pageIndex);
        updateNextButton(pageIndex);
        preButton.setOnClickListener(this::onPreClick);
        nextButton.setOnClickListener(this::onNextClick);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void onHomeKeyPressed(String reason) {
        // The reason argument is ignored; any such broadcast marks the session as interrupted.
        interrupted = true;
    }

    private void registerReceivers() {
        // headsetReceiver acts as the registered flag for both receivers, so a second call does
        // not register them twice.
        if (headsetReceiver != null)
            return;
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        innerKeyReceiver = new InnerKeyReceiver();
        IntentFilter keyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        keyFilter.addAction(InnerKeyReceiver.ACTION_MAYBE_BACKGROUND);
        registerReceiver(innerKeyReceiver, keyFilter);
        // The listener is set after registration; a broadcast from either action then calls
        // onHomeKeyPressed.
        innerKeyReceiver.setListener(this::onHomeKeyPressed);
    }

    private void unregisterReceivers() {
        if (headsetReceiver == null)
            return;
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(innerKeyReceiver);
        innerKeyReceiver.setListener(null);
        headsetReceiver = null;
        innerKeyReceiver = null;
    }

    //显示本地视频的图片
    private void showPage(int page) {
        // The same bitmap is handed to the SDK resource and to the on-screen image, so the preview
        // and the recording show the same page.
        Bitmap bitmap = pageBitmaps.get(page);
        CloudroomVideoMeeting.getInstance().setPicResource(STATEMENT_RES_KEY, bitmap);
        signImage.setImageBitmap(bitmap);
    }

    private void showEnteringDialog() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.entering));
            // The message is updated even when the dialog is already showing; show() is only
            // called when it is hidden.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long nowTime = SystemClock.uptimeMillis();
            // Reschedules itself on the next whole second of uptime. For example, at 12345 ms the
            // next run is 12345 + (1000 - 345) = 13000 ms, so ticks do not drift by the time the
            // run itself takes.
            long nextTime = nowTime + (1000 - nowTime % 1000);
            handler.postAtTime(timerTask, nextTime);
            // Minutes and seconds come from the counter; for example, 75 seconds gives " 01:15".
            String timeText = String.format(Locale.getDefault(), " %02d:%02d", (elapsedSeconds / 60), elapsedSeconds % 60);
            timerText.setText(getString(R.string.record_start, timeText));
            elapsedSeconds++;
        }
    };

    private final CRMgrCallback mgrCallback = new CRMgrCallback() {
        @Override
        public void loginSuccess(String loginId, String cookie) {
            super.loginSuccess(loginId, cookie);
            // The login ID is kept for entering the meeting and as the flag that login already
            // succeeded; creating the meeting is the next step of the chain.
            loginUserId = loginId;
            createMeeting();
        }

        @Override
        public void loginFail(CRVIDEOSDK_ERR_DEF error, String cookie) {
            super.loginFail(error, cookie);
            loggingIn = false;
            hideProgressDialog();
            VideoSDKHelper.getInstance().showResError(R.string.login_fail, error);
            //登录状态异常时，按退出处理
            if (error == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_LOGINSTATE_ERROR) {
                // A login-state error is treated like leaving: the SDK is logged out and the
                // screen closes, deleting any recording.
                CloudroomVideoMgr.getInstance().logout();
                exitSign();
            }
        }
    };

    private void login() {
        loggingIn = true;
        showEnteringDialog();
        CloudroomVideoMgr.getInstance().registerCallback(mgrCallback);
        //connect to public server
        CloudroomVideoSDK.getInstance().setServerAddr("www.cloudroom.com");
        LoginDat loginDat = new LoginDat();
        loginDat.privAcnt = loginDat.nickName = userId;
        loginDat.authAcnt = "YOUR_AUTH_ACCOUNT";
        loginDat.authPswd = Constant.AUTH_PASSWORD;
        CloudroomVideoMgr.getInstance().login(loginDat);
    }

    private final CRMgrCallback createMeetingCallback = new CRMgrCallback() {
        @Override
        public void createMeetingSuccess(MeetInfo meetInfo, String cookie) {
            super.createMeetingSuccess(meetInfo, cookie);
            // createMeeting passes TAG as the cookie, so results for other rooms are ignored.
            if (TAG.equals(cookie)) {
                RecordSignActivity.this.meetInfo = meetInfo;
                enterMeeting();
            }
        }

        @Override
        public void createMeetingFail(CRVIDEOSDK_ERR_DEF error, String cookie) {
            super.createMeetingFail(error, cookie);
            VideoSDKHelper.getInstance().showResError(R.string.create_meet_fail, error);
            hideProgressDialog();
            exitSign();
        }
    };

    private void enterMeeting() {
        CloudroomVideoMeeting.getInstance().registerCallback(meetingCallback);
        // meetInfo is set by createMeetingSuccess just before this call, and the meeting callback
        // must be registered first so that the entry result is delivered.
        CloudroomVideoMeeting.getInstance().enterMeeting(meetInfo.ID, meetInfo.pswd, loginUserId, loginUserId);
    }

    private final CRMeetingCallback meetingCallback = new CRMeetingCallback() {
        @Override
        public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF error) {
            super.enterMeetingRslt(error);
            // Media devices, and through them the recording, start only after a successful entry;
            // any other result closes the screen.
            if (error == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
                startMediaDevices();
            } else {
                hideProgressDialog();
                VideoSDKHelper.getInstance().showError(getString(R.string.enter_meet_fail), error);
                exitSign();
            }
        }

        @Override
        public void locMixerOutputInfo(String mixerID, String outputID, MixerOutputInfo info) {
            super.locMixerOutputInfo(mixerID, outputID, info);
            // Output errors from the local mixer, such as failures writing the file, are shown to
            // the user but do not stop the session.
            if (info.state == MIXER_OUTPUT_STATE.OUTPUT_ERR) {
                VideoSDKHelper.getInstance().showError(getString(R.string.record_error), info.errCode);
            }
        }

        @Override
        public void videoStatusChanged(String usrid, VSTATUS oldStatus, VSTATUS newStatus) {
            super.videoStatusChanged(usrid, oldStatus, newStatus);
            Log.e(TAG, "videoStatusChanged: oldStatus = " + oldStatus.name() + ", newStatus = " + newStatus.name());
            // The video view is bound only once a user's video is open; this is also where the
            // progress dialog finally closes on the normal path.
            if (newStatus == VSTATUS.VOPEN) {
                //显示用户视图
                showUserVideo(usrid);
            }
        }

        @Override
        public void audioStatusChanged(String usrid, ASTATUS oldStatus, ASTATUS newStatus) {
            super.audioStatusChanged(usrid, oldStatus, newStatus);
            if (newStatus == ASTATUS.AOPEN) {
                VideoSDKHelper.getInstance().showToast(getString(R.string.record_audio_opened));
            }
        }
    };

    private void startMediaDevices() {
        String myUsrId = CloudroomVideoMeeting.getInstance().getMyUserID();
        ArrayList<UsrVideoInfo> videoInfos = CloudroomVideoMeeting.getInstance().getAllVideoInfo(myUsrId);
        for (UsrVideoInfo info : videoInfos) { //查找前置摄像头信息
            Log.e(TAG, "videoName: " + info.videoName + ", videoID: " + info.videoID);
            // Picks the first camera whose name contains FRONT as the default; if none matches,
            // the SDK's existing default camera stays in use.
            if (info.videoName.contains("FRONT")) {
                CloudroomVideoMeeting.getInstance().setDefaultVideo(myUsrId, info.videoID);
                break;
            }
        }
        //打开视频
        CloudroomVideoMeeting.getInstance().openVideo(myUsrId);
        //设置视频质量相关参数
        CloudroomVideoMeeting.getInstance().setVideoCfg(videoCfg);
        //麦克风音量放大
        CloudroomVideoMeeting.getInstance().setMicVolumeScaling(10);
        //未插耳机时使用扬声器
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Speaker output is used only when the audio service is available and no wired headset is
        // plugged in; otherwise the earpiece is used.
        boolean isHasHeadset = audioManager != null && audioManager.isWiredHeadsetOn();
        //设置扬声器模式 ，true:扬声器模式(免提)；false:听筒模式
        CloudroomVideoMeeting.getInstance().setSpeakerOut(audioManager != null && !isHasHeadset);
        //打开麦克风
        CloudroomVideoMeeting.getInstance().openMic(myUsrId);

        //开始录制
        scheduleRecordStart();
    }

    private void showUserVideo(final String userId) {
        ArrayList<UsrVideoId> videos = CloudroomVideoMeeting.getInstance().getWatchableVideos();
        //视频显示
        for (UsrVideoId v : videos) {
            // Searches the watchable videos for the user whose status changed and binds the first
            // match; the view is made visible even when no match is found.
            if (v.userId.equals(userId)) {
                videoView.setUsrVideoId(v);
                break;
            }
        }
        videoView.setVisibility(View.VISIBLE);
        hideProgressDialog();
    }

    /**
     * The next button becomes the done button on the last page; with 6 pages that is index 5.
     */
    private void updateNextButton(int index) {
        //刷新按钮显示状态
        nextButton.setText(getString(index == pageCount - 1 ? R.string.record_done : R.string.next));
    }

    private void updatePreButton(int index) {
        preButton.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
    }

    private void showRecordStopDialog() {
        // The stop dialog has button text, so its callback is exitSign. Removing all handler
        // callbacks also stops the timer ticks and any pending recording start.
        showDialog(getString(R.string.dlg_record_title), getString(R.string.dlg_record_msg), getString(R.string.dlg_record_btn));
        handler.removeCallbacksAndMessages(null);
        elapsedSeconds = 0L;
    }

    private void onBackClick(View view) {
        exitSign();
    }

    private void exitSign() {
        // Returns at once when a previous call already stopped, deleted and finished.
        if (finishing) {
            return;
        }
        interrupted = false;
        stopPending = false;
        //停止录制，销毁自行混屏
        stopRecording();
        //删除已生成的录制文件
        deleteRecordFile();
        // finish() only schedules the close, so the flag set next still guards against later calls
        // while the activity winds down.
        finish();
        finishing = true;
    }

    private void scheduleRecordStart() {
        // When a recording already runs, neither the page nor the mixer content is reset.
        if (recording) {
            return;
        }
        showPage(pageIndex);
        // The picture resource is filled before the contents are built, so the mixer has a page to
        // draw when it is created two seconds later.
        ArrayList<MixerCotent> mixerCotents = buildMixerContents(mixerCfg);
        //延迟2秒后开始录制
        handler.postDelayed(() -> startRecordDelayed(mixerCotents), 2000L);
    }

    private void startRecordDelayed(ArrayList<MixerCotent> mixerCotents) {
        startRecording(mixerCotents);
    }

    private void deleteRecordFile() {
        // A file is deleted only if the SDK lists a recording with the same name; a path that was
        // merely configured is left alone.
        if (!recordFileExists()) return;
        File file = new File(outputCfg.fileName);
        if (file.exists())
            file.delete();
    }

    private boolean recordFileExists() {
        boolean hasFile = false;

        if (outputCfg == null || TextUtils.isEmpty(outputCfg.fileName))
            return hasFile;

        File file = new File(outputCfg.fileName);
        // Compares only the bare file name against the SDK's recording list; the loop continues
        // after a match, but any single match makes the result true.
        ArrayList<RecordFileShow> recordFileList = CloudroomVideoMeeting.getInstance().getAllRecordFiles();
        for (RecordFileShow recordFile : recordFileList) {
            if (file.getName().equals(recordFile.fileName)) {
                hasFile = true;
            }
        }
        return hasFile;
    }

    private void presentRecordResult() {
        if (outputCfg == null)
            return;
        LLog.logDebug("video: " + outputCfg.fileName);
        Intent intent = new Intent();
        // The caller receives the full file path in the "video" extra together with RESULT_OK.
        intent.putExtra("video", outputCfg.fileName);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void startRecording(ArrayList<MixerCotent> mixerCotents) {
        //创建自行混屏接口：显示图像与视频
        CRVIDEOSDK_ERR_DEF code = CloudroomVideoMeeting.getInstance().createLocMixer(REC_MIXER_ID_KEY, mixerCfg, mixerCotents);
        // If creating the mixer fails, the method returns with recording still false and outputCfg
        // unset, so the back button's cleanup has nothing to delete.
        if (code != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
            Log.e(TAG, "createLocMixer failed...");
            hideProgressDialog();
            VideoSDKHelper.getInstance().showToast(getString(R.string.enter_meet_fail));
            return;
        }
        MixerOutPutCfg fileOutputCfg = new MixerOutPutCfg(); //创建自行混屏录制对象
        fileOutputCfg.encryptType = 0;
        fileOutputCfg.type = MIXER_OUTPUT_TYPE.MIXOT_FILE;
        // The path is the record directory, the formatted time, an underscore, the meeting ID and
        // ".mp4"; for meeting ID 123 the name ends in "_123.mp4".
        fileOutputCfg.fileName = String.format(Locale.getDefault(), "%s%s_%d.mp4", Tools.getRecordDir(this), dateFormat.format(new Date(System.currentTimeMillis())), meetInfo.ID);
        ArrayList<MixerOutPutCfg> outputCfgs = new ArrayList<>();
        outputCfgs.add(fileOutputCfg);
        //添加录制对象：可以实现视频混屏录制
        code = CloudroomVideoMeeting.getInstance().addLocMixerOutput(REC_MIXER_ID_KEY, outputCfgs);
        if (code != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
            Log.e(TAG, "addLocMixerOutput failed...");
            // The mixer is destroyed here because stopRecording would skip it while recording is
            // still false.
            CloudroomVideoMeeting.getInstance().destroyLocMixer(REC_MIXER_ID_KEY);
            hideProgressDialog();
            VideoSDKHelper.getInstance().showToast(getString(R.string.record_error));
            return;
        }

        hideProgressDialog();
        // outputCfg is stored and recording set only on full success; both later drive stopping,
        // deleting and returning the file.
        this.outputCfg = fileOutputCfg;
        //显示录制时间
        startTimer();
        recording = true;
    }

    /**
     * Rebuilt on every page change, so the camera content always refers to the current default
     * video of this user.
     */
    private ArrayList<MixerCotent> buildMixerContents(MixerCfg cfg) {
        Size size = cfg.dstResolution;
        int width = size.width;
        int height = size.height;
        //混屏内容坐标分布
        ArrayList<MixerCotent> mixerCotents = new ArrayList<>();
        // The statement picture covers the whole 640 by 1444 frame and keeps its aspect ratio, so
        // it may be letterboxed inside that area.
        MixerCotent imageContent = MixerCotent.createPicContent(STATEMENT_RES_KEY,
                new Rect(0, 0, width, height));
        imageContent.bKeepAspectRatio = true;
        mixerCotents.add(imageContent);

        // The camera picture is added after the page picture and placed in camRect, again keeping
        // its aspect ratio.
        MixerCotent videoContent = MixerCotent.createVideoContent(CloudroomVideoMeeting.getInstance().getMyUserID()
                , CloudroomVideoMeeting.getInstance().getDefaultVideo(CloudroomVideoMeeting.getInstance().getMyUserID()), camRect);
        videoContent.bKeepAspectRatio = true;
        mixerCotents.add(videoContent);

        // The timestamp strip is 8 dp high and eight times as wide; at a density of 3 that is 24
        // px high and 192 px wide, in the top-left corner.
        int timestampHeight = AndroidTool.dip2px(getApplicationContext(), 8.0F);
        mixerCotents.add(new MixerCotent(MIXER_VCONTENT_TYPE.MIXVTP_TIMESTAMP, new Rect(0, 0, 8 * timestampHeight, timestampHeight)));
        return mixerCotents;
    }

    private void switchPage(int index) {
        showPage(index);
        ArrayList<MixerCotent> mixerCotents = buildMixerContents(mixerCfg);
        // The picture resource was already replaced by showPage; pushing the contents again makes
        // the running mixer use the new page.
        CloudroomVideoMeeting.getInstance().updateLocMixerContent(REC_MIXER_ID_KEY, mixerCotents);
    }

    private void startTimer() {
        ViewHelper.show(timerText);
        // Posting the task right away shows 00:00 at once; later ticks follow the whole-second
        // schedule inside timerTask.
        handler.post(timerTask);
    }

    //检查权限
    private void checkPermissions() {
        String[] CAMERA = {Manifest.permission.CAMERA};
        String[] RECORD = {Manifest.permission.RECORD_AUDIO};
        boolean showCamera = false;
        boolean showAudio = false;
        // A missing camera permission opens a dialog without button text, whose callback opens the
        // app's permission settings.
        if (!MPermissionUtil.checkPermissionsGranted(this, CAMERA)) {
            showCamera = true;
            showDialog(getString(R.string.dlg_camera_title), getString(R.string.dlg_camera_msg), null);
        }
        if (!MPermissionUtil.checkPermissionsGranted(this, RECORD)) {
            showAudio = true;
            // The audio prompt is delayed by 900 ms, so when both permissions are missing the two
            // dialogs appear one after the other.
            handler.postDelayed(this::showAudioPermissionDialog, 900L);
        }
        // When either dialog was needed, nothing else happens until a later resume finds both
        // permissions granted.
        if (!showCamera && !showAudio) {
            // Login starts only once both permissions are granted and there is no successful or
            // pending login yet. Open permission dialogs are then dismissed.
            if (TextUtils.isEmpty(loginUserId) && !loggingIn) {
                dismissDialogs();
                login();
            }
        }
    }

    private void showAudioPermissionDialog() {
        showDialog(getString(R.string.dlg_audio_title), getString(R.string.dlg_audio_msg), null);
    }

    private void showDialog(String title, String message, String positiveText) {
        SingleDialog dialog = new SingleDialog.Builder(this)
                .setTitle(title)
                .setContent(message)
                .setButtonText(positiveText)
                .setCancelable(false)
                .build();
        // Button text selects the action: dialogs with text (the stop prompt) close the session,
        // and dialogs without text (the permission prompts) open the settings.
        if (positiveText != null) {
            dialog.setCallback(this::exitSign);
        } else {
            dialog.setCallback(this::openAppSettings);
        }
        dialog.show();
        dialogs.add(dialog);
    }

    private void openAppSettings() {
        MPermissionUtil.openPermissionSettings(this);
    }

    /**
     * Only closes dialogs that are still showing; the list itself is kept.
     */
    private void dismissDialogs() {
        if (dialogs == null || dialogs.isEmpty()) {
            return;
        }
        for (Dialog dlg : dialogs) {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called from onStart; the prompt is raised only when a recording was running at the time of
     * the interruption.
     */
    public void checkStopPrompt() {
        if (stopPending) {
            return;
        }
        if (interrupted && recording) {
            stopPending = true;
            // The 600 ms delay lets the screen finish starting before the dialog appears.
            // stopPending stays true until exitSign resets it.
            handler.postDelayed(this::showRecordStopDialog, 600L);
        }
    }

    /**
     * Does nothing unless a recording started, so the back path and the done path can both call it
     * safely in any order.
     */
    private void stopRecording() {
        if (!recording) {
            return;
        }
        String myUserID = CloudroomVideoMeeting.getInstance().getMyUserID();
        //关闭麦克风
        CloudroomVideoMeeting.getInstance().closeMic(myUserID);
        //关闭视频
        CloudroomVideoMeeting.getInstance().closeVideo(myUserID);
        //销毁本地混屏
        CloudroomVideoMeeting.getInstance().destroyLocMixer(REC_MIXER_ID_KEY);
        // Stopping the timer also removes every other pending handler task, including a queued
        // recording start or stop prompt.
        resetTimer();
        recording = false;
        Log.e(TAG, "停止录制！");
    }

    private void resetTimer() {
        // Removes every task on this handler, not only the timer, and resets the counter so a new
        // recording starts from 00:00.
        handler.removeCallbacksAndMessages(null);
        ViewHelper.hide(timerText);
        elapsedSeconds = 0L;
    }

    /**
     * Runs from onDestroy: callbacks are removed before leaving the meeting and logging out, so
     * the screen receives no events from that teardown.
     */
    private void releaseCallbacks() {
        CloudroomVideoMgr.getInstance().unregisterCallback(mgrCallback);
        CloudroomVideoMgr.getInstance().unregisterCallback(createMeetingCallback);
        CloudroomVideoMeeting.getInstance().unregisterCallback(meetingCallback);
        CloudroomVideoMeeting.getInstance().exitMeeting();
        CloudroomVideoMgr.getInstance().logout();
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Runs in onDestroy after the screen is gone, since the preview and the SDK picture resource
     * may still refer to these bitmaps until then.
     */
    private void recycleBitmaps() {
        if (pageBitmaps != null && !pageBitmaps.isEmpty()) {
            for (Bitmap pageBitmap : pageBitmaps) {
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                }
            }
        }
    }

    private void onNextClick(View view) {
        if (ViewHelper.isFastClick()) {
            return;
        }
        // With 6 pages, count is 5; pressing next on index 5 ends the session, and any lower index
        // moves forward one page.
        int count = pageCount - 1;
        // On the last page the recording is stopped before the result is set, so the returned file
        // is closed by the mixer's destruction.
        if (pageIndex == count) {
            stopRecording();
            presentRecordResult();
        } else {
            // The index is always below count here, so adding one never goes past the last page;
            // the clamp only caps the value.
            pageIndex += 1;
            if (pageIndex > count) {
                pageIndex = count;
            }
            switchPage(pageIndex);
        }
        updatePreButton(pageIndex);
        updateNextButton(pageIndex);
    }

    private void onPreClick(View view) {
        if (ViewHelper.isFastClick()) {
            return;
        }
        // The previous button is hidden on page 0, and the clamp keeps the index at 0 if a click
        // arrives there anyway.
        pageIndex -= 1;
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        updatePreButton(pageIndex);
        updateNextButton(pageIndex);
        switchPage(pageIndex);
    }

    private void createMeeting() {
        CloudroomVideoMgr.getInstance().getMeetings();
        CloudroomVideoMgr.getInstance().registerCallback(createMeetingCallback);
        // TAG is passed as the cookie, which createMeetingSuccess checks before entering the
        // meeting.
        CloudroomVideoMgr.getInstance().createMeeting("BankSign Interview", false, TAG);
    }

    //部分机型在界面隐藏后发送后台广播
    private void sendBackgroundBroadcast(int level) {
        // Only levels at or above TRIM_MEMORY_UI_HIDDEN, meaning the UI is no longer visible, can
        // lead to the broadcast.
        if (level < TRIM_MEMORY_UI_HIDDEN) {
            return;
        }
        String vendor = android.os.Build.MANUFACTURER.toLowerCase();
        // For the manufacturers listed here the screen sends its own background broadcast, which
        // innerKeyReceiver handles like a home-key press and so marks the session as interrupted.
        if ("meizu".equalsIgnoreCase(vendor) || "xiaomi".equalsIgnoreCase(vendor) || "smartisan".equalsIgnoreCase(vendor)) {
            sendBroadcast(new Intent(InnerKeyReceiver.ACTION_MAYBE_BACKGROUND)); //send background broadcast
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory： " + level);
        // Each trim call is logged before the background check decides whether to broadcast.
        sendBackgroundBroadcast(level);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the title back button: stop, delete the file
        // and close without a result.
        exitSign();
    }
}
