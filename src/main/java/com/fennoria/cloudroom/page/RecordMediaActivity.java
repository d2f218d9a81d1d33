/*
 * Drives a one-screen audio and video recording. It checks camera and microphone permission, logs
 * in to the video SDK, creates and enters a meeting and opens the front camera and mic. It then
 * composes a statement picture, the camera feed and a timestamp into a local mixer that writes an
 * MP4 file. Control passes through SDK callbacks in a fixed chain: login success creates the
 * meeting, creation enters it, and a successful entry opens devices and schedules mixer setup two
 * seconds later. The recording flag, outputCfg and the shared Handler tie the start, stop, timer
 * and exit paths together. Finishing on the last page returns the file path to the caller, while
 * backing out stops the mixer and deletes the file the SDK lists.
 */
package com.fennoria.cloudroom.page;

import android.Manifest;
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

import androidx.annotation.Nullable;

import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.tool.Constant;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.cloudroom.tool.VideoSDKHelper;
import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.ImageHelper;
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

/**
 * 音视频录制界面
 */
public class RecordMediaActivity extends BaseCompatActivity {

    private static final String TAG         = RecordMediaActivity.class.getSimpleName();


    /**
     * Key shared by createLocMixer, addLocMixerOutput and destroyLocMixer; all three must use the
     * same value to address one mixer.
     */
    private static final String MIXER_ID_KEY = "KEY_REC_MIXER_ID";
    /**
     * Handled in onActivityResult: OK passes the returned intent through to this screen's caller,
     * while cancel deletes the recording and reports cancel.
     */
    private static final int REQUEST_RECORD = 0x100;

    /**
     * Built in initData with pattern yyyyMMddHHmmss; supplies the 14-digit local-time part of the
     * output file name.
     */
    private SimpleDateFormat    dateFormat  = null;

    /**界面相关**/
    private ProgressDialog      progressDialog  = null;
    /**
     * Set only in createMeetingSuccess; its ID feeds enterMeeting and the file name, and
     * finishWithResult refuses to finish while it is null.
     */
    private MeetInfo            meetInfo        = null;
    /**
     * Login ID from loginSuccess, passed as both user ID and nickname when entering the meeting.
     */
    private String              loginUserId     = null;

    private HeadsetReceiver     headsetReceiver = null;
    /**
     * Registered together with headsetReceiver; its listener only sets leaveRequested.
     */
    private InnerKeyReceiver    keyReceiver     = null;

    /**视频录制---计时器相关**/
    private long                elapsedSeconds  = 0;
    /**
     * Shared by the timer, the delayed mixer setup and the delayed dialogs;
     * removeCallbacksAndMessages(null) on it drops every pending post at once, not only timer
     * ticks.
     */
    private Handler             handler         = new Handler();
    /**
     * Set true only after setupMixer succeeds, so during the two-second setup delay stopRecording
     * and checkAutoStart still see false.
     */
    private boolean             recording       = false;    //表示是否正在录制

    //摄像头画面在合成画面中的位置
    private Rect                mCamRect;
    //摄像头视频配置
    private VideoCfg            videoCfg;
    //混图录制配置
    private MixerCfg            mixerCfg;
    //视频输出路径配置
    private MixerOutPutCfg      outputCfg;

    /**视频录制界面相关**/
    private VideoUIView         videoView           = null;
    private ImageView           statementImage      = null;
    private Button              nextButton          = null;
    private TextView            timerText           = null;
    /**
     * One bitmap per statement page, indexed by currentPage; recycled in onDestroy.
     */
    private List<Bitmap>        bitmaps             = null;
    private int                 currentPage         = 0;            //当前页面
    /**
     * Equals bitmaps.size() after initData, which is 1 here.
     */
    private int                 pageCount           = 0;            //总页数

    /**
     * Read from the launching intent's userId extra; login uses it as both account and nickname.
     */
    private String              userId              = null;         //登录用户ID

    /**
     * Set by the key receiver's listener and checked together with recording in checkAutoStart on
     * the next start.
     */
    private boolean             leaveRequested      = false;

    /**
     * Keeps checkAutoStart from posting the leave dialog more than once; exitRecording clears it.
     */
    private boolean             recordDialogShown   = false;


    /**
     * First link of the callback chain, registered in login.
     */
    private final CRMgrCallback loginCallback = new CRMgrCallback() {

        @Override
        public void loginSuccess(String loginId, String extra) {
            super.loginSuccess(loginId, extra);
            loginUserId = loginId;
            // Meeting creation starts only once the login ID is known, since enterMeeting later
            // uses it.
            createMeetingRoom();
        }

        @Override
        public void loginFail(CRVIDEOSDK_ERR_DEF errType, String extra) {
            super.loginFail(errType, extra);
            dismissProgress();
            VideoSDKHelper.getInstance().showResError(R.string.login_fail, errType);
            // Only a login-state error logs out and closes the screen; other failures leave it
            // open with the progress hidden.
            if(errType == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_LOGINSTATE_ERROR){
                CloudroomVideoMgr.getInstance().logout();
                exitRecording();
            }
        }
    };

    private final CRMgrCallback meetingMgrCallback  = new CRMgrCallback(){

        @Override
        public void createMeetingSuccess(MeetInfo meet, String extra) {
            super.createMeetingSuccess(meet, extra);
            // createMeeting was called with TAG as the extra, so this match ignores creations
            // started elsewhere that reach the same callback.
            if(TAG.equals(extra)) {
                meetInfo = meet;
                enterMeeting();
            }
        }

        @Override
        public void createMeetingFail(CRVIDEOSDK_ERR_DEF errType, String extra) {
            // Unlike the success path, no extra check is made here, so any failed creation closes
            // the screen.
            super.createMeetingFail(errType, extra);
            VideoSDKHelper.getInstance().showResError(R.string.create_meet_fail, errType);
            dismissProgress();
            exitRecording();
        }
    };

    private final CRMeetingCallback meetingCallback = new CRMeetingCallback(){

        // Only a no-error result continues to device setup, which in turn starts recording; any
        // other result exits.
        @Override
        public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF errType) {
            super.enterMeetingRslt(errType);
            if(errType == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR){
                openLocalDevices();
            }else{
                dismissProgress();
                VideoSDKHelper.getInstance().showError(getString(R.string.enter_meet_fail), errType);
                exitRecording();
            }
        }

        // Each switch to VOPEN rebinds the preview, which also hides the progress dialog.
        @Override
        public void videoStatusChanged(String userId, VSTATUS oldStatus, VSTATUS newStatus) {
            super.videoStatusChanged(userId, oldStatus, newStatus);
            Log.e(TAG, "videoStatusChanged: oldStatus = " + oldStatus.name() + ", newStatus = " + newStatus.name());
            if(VSTATUS.VOPEN == newStatus){
                bindVideo(userId);
            }
        }

        @Override
        public void audioStatusChanged(String userId, ASTATUS oldStatus, ASTATUS newStatus) {
            super.audioStatusChanged(userId, oldStatus, newStatus);
            if(newStatus == ASTATUS.AOPEN) {
                VideoSDKHelper.getInstance().showToast(getString(R.string.record_audio_opened));
            }
        }

        // Output errors are only reported here; the recording flag and timer are left unchanged.
        @Override
        public void locMixerOutputInfo(String mixerID, String dstAddr, MixerOutputInfo info) {
            super.locMixerOutputInfo(mixerID, dstAddr, info);
            if(info.state == MIXER_OUTPUT_STATE.OUTPUT_ERR){
                VideoSDKHelper.getInstance().showError(getString(R.string.record_error), info.errCode);
            }
        }

    };

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long actualMillis = SystemClock.uptimeMillis();
            // Reschedules at the next whole second of uptime before updating the label so ticks
            // stay aligned: at 12345 ms the next run is 12345 + (1000 - 345) = 13000, and at
            // exactly 13000 it is 14000.
            long next = actualMillis + (1000 - actualMillis % 1000);
            handler.postAtTime(timerTask, next);
            // The value is shown before it is incremented, so the first tick reads 00:00 and
            // elapsedSeconds 125 reads 02:05.
            String timeText = String.format(Locale.getDefault(), " %02d:%02d", elapsedSeconds/60,elapsedSeconds%60);
            timerText.setText(getString(R.string.record_start, timeText));
            elapsedSeconds++;
        }
    };

    /**
     * Back always discards: exitRecording stops and deletes the recording instead of returning it.
     */
    @Override
    public void onBackPressed() {
        exitRecording();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_RECORD: {
                if(resultCode == RESULT_OK) {
                    //setResult透传intent
                    setResult(RESULT_OK, data);
                    finish();
                }else if(resultCode == RESULT_CANCELED) {
                    deleteRecordFile();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Order matters: initData fills bitmaps and pageCount before initViews sets the button text
     * from them, and initConfigs builds the configs before checkPermissions can start login and
     * the chain that uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if(null != window){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_record_media);
        initData();
        initViews();
        initConfigs();
        checkPermissions();
    }

    private void enterMeeting(){
        CloudroomVideoMeeting.getInstance().registerCallback(meetingCallback);
        CloudroomVideoMeeting.getInstance().enterMeeting(meetInfo.ID, meetInfo.pswd, loginUserId, loginUserId);
    }

    /**
     * Binds the first watchable video owned by userId; if none matches, the view is still made
     * visible with its previous binding, and the progress is dismissed either way.
     */
    private void bindVideo(String userId) {
        List<UsrVideoId> videoIds = CloudroomVideoMeeting.getInstance().getWatchableVideos();
        for (UsrVideoId videoId: videoIds
                ) {
            if(videoId.userId.equals(userId)){
                videoView.setUsrVideoId(videoId);
                break;
            }
        }
        videoView.setVisibility(View.VISIBLE);
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled first; releaseSdk then unregisters callbacks, exits the meeting,
        // logs out and drops the handler.
        recycleBitmaps();
        unregisterReceivers();
        releaseSdk();
    }

    private void recycleBitmaps(){
        if(null != bitmaps && !bitmaps.isEmpty()){
            for (Bitmap bitmap: bitmaps) {
                if(null != bitmap) {
                    bitmap.recycle();
                }
            }
        }
    }

    private void releaseSdk(){
        CloudroomVideoMgr.getInstance().unregisterCallback(loginCallback);
        CloudroomVideoMgr.getInstance().unregisterCallback(meetingMgrCallback);
        CloudroomVideoMeeting.getInstance().unregisterCallback(meetingCallback);
        CloudroomVideoMeeting.getInstance().exitMeeting();
        CloudroomVideoMgr.getInstance().logout();
        // Pending ticks and delayed posts are removed before the handler is dropped so none run
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;

    }

    private void initViews() {
        ViewHelper.setStatusBarTransparent(this);
        TextView titleName = findViewById(R.id.title_name);
        titleName.setText(getString(R.string.title));
        findViewById(R.id.title_back).setOnClickListener(this::onBackClick);

        nextButton = findViewById(R.id.ar_button_next);
        videoView = findViewById(R.id.ar_view_video);
        statementImage = findViewById(R.id.ar_iv_image);

        timerText = findViewById(R.id.ar_text_timer);

        // Relies on pageCount from initData; with one page the button starts with the done text.
        updateNextText(currentPage);
        nextButton.setOnClickListener(this::onNextClick);

        // Not cancelable, so the user cannot dismiss it while login and meeting entry are in
        // progress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    private void onBackClick(View view) {
        exitRecording();
    }

    private void onNextClick(View view) {
        // Ignores rapid repeated taps.
        if (ViewHelper.isFastClick()) {
            return;
        }

        // Only the last page acts: it stops recording and finishes with the file; currentPage is
        // not changed here, so with pageCount 1 the first click takes this path.
        boolean isLast = currentPage == pageCount-1;
        if (isLast) {
            stopRecording();
            finishWithResult();
        }
        updateNextText(currentPage);
    }

    private void updateNextText(int position) {
        nextButton.setText(getString(position == pageCount-1 ? R.string.record_done : R.string.next));
    }

    /**
     * The recording guard makes repeat calls no-ops once setup has succeeded.
     */
    private void startRecording() {
        if (recording) {
            return;
        }

        // Registers the page picture under STATEMENT_RES_ID before the mixer that refers to it is
        // created.
        showPage(currentPage);
        final ArrayList<MixerCotent> mixerContents = buildMixerContents(mixerCfg);
        // Contents are built now, so the camera video ID captured is the default at this moment;
        // only mixer creation waits the two seconds.
        handler.postDelayed(() -> runMixerSetup(mixerContents), 2 * 1000);
    }

    private void showEnteringProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.entering));
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }
    }

    /**
     * Key under which showPage registers the bitmap and which the mixer's picture content names,
     * so both sides must use it.
     */
    private static final String STATEMENT_RES_ID = "STATEMENT_RES_ID";

    private void showPage(int position) {
        Bitmap bitmap = bitmaps.get(position);
        CloudroomVideoMeeting.getInstance().setPicResource(STATEMENT_RES_ID, bitmap);
        statementImage.setImageBitmap(bitmap);
    }

    //陈述图片、摄像头、时间戳
    private ArrayList<MixerCotent> buildMixerContents(MixerCfg cfg) {

        // Layers are added in order: full-frame statement picture, camera in mCamRect, then a
        // timestamp in the top-left corner; the first two keep aspect ratio.
        int dstWidth = cfg.dstResolution.width;
        int dstHeight = cfg.dstResolution.height;
        ArrayList<MixerCotent> lstMixContent = new ArrayList<>();

        //1--陈述图片
        MixerCotent mixerCotent = MixerCotent.createPicContent(STATEMENT_RES_ID, new Rect(0,0,dstWidth,dstHeight));
        mixerCotent.bKeepAspectRatio = true;
        lstMixContent.add(mixerCotent);

        //2--视频
        String userId = CloudroomVideoMeeting.getInstance().getMyUserID();
        UsrVideoId videoId = CloudroomVideoMeeting.getInstance().getDefaultVideo(userId);
        mixerCotent = MixerCotent.createVideoContent(userId, videoId, mCamRect);
        mixerCotent.bKeepAspectRatio = true;
        lstMixContent.add(mixerCotent);

        //3--时间戳
        int height = AndroidTool.dip2px(getApplicationContext(), 8.0F);
        // Timestamp box is 8 dp tall and eight times as wide; if dip2px returns 16, the box is 128
        // by 16 pixels.
        int width = height * 8;
        Rect rectPosition = new Rect(0, 0, width, height);
        MixerCotent timestampContent = new MixerCotent(MIXER_VCONTENT_TYPE.MIXVTP_TIMESTAMP, rectPosition);
        lstMixContent.add(timestampContent);

        return lstMixContent;
    }

    private void runMixerSetup(ArrayList<MixerCotent> mixerContents){
        setupMixer(mixerContents);
    }

    /**
     * A creation failure needs no undo, while an output failure destroys the mixer so none stays
     * under MIXER_ID_KEY; outputCfg and recording are set only after both steps succeed.
     */
    private void setupMixer(ArrayList<MixerCotent> lstMixContent) {
        CRVIDEOSDK_ERR_DEF errType;
        errType = CloudroomVideoMeeting.getInstance().createLocMixer(MIXER_ID_KEY, mixerCfg, lstMixContent);
        if(errType != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR){
            Log.e(TAG, "createLocMixer failed...");
            dismissProgress();
            VideoSDKHelper.getInstance().showToast(getString(R.string.enter_meet_fail));
            return;
        }
        // 设置视频输出文件
        MixerOutPutCfg cfg = new MixerOutPutCfg();
        cfg.encryptType = 0;
        cfg.type = MIXER_OUTPUT_TYPE.MIXOT_FILE;
        // Record dir, then the 14-digit stamp, underscore, meeting ID and .mp4; meeting ID 42
        // gives a name ending in _42.mp4, and %d requires ID to be an integer type.
        cfg.fileName = String.format(Locale.getDefault(),"%s%s_%d.mp4", Tools.getRecordDir(this),dateFormat.format(new Date(System.currentTimeMillis())), meetInfo.ID);
        ArrayList<MixerOutPutCfg> lstCfg = new ArrayList<>();
        lstCfg.add(cfg);
        errType = CloudroomVideoMeeting.getInstance().addLocMixerOutput(MIXER_ID_KEY, lstCfg);
        if(errType != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR){
            Log.e(TAG, "addLocMixerOutput failed...");
            CloudroomVideoMeeting.getInstance().destroyLocMixer(MIXER_ID_KEY);
            dismissProgress();
            VideoSDKHelper.getInstance().showToast(getString(R.string.record_error));
            return;
        }
        dismissProgress();
        this.outputCfg = cfg;
        startTimer();
        recording = true;
    }

    private void startTimer() {
        ViewHelper.show(timerText);
        handler.post(timerTask);
    }

    /**
     * A no-op unless setupMixer completed; closes mic and camera, destroys the mixer and resets
     * the timer.
     */
    private void stopRecording() {
        if (!recording) {
            return;
        }
        String userId = CloudroomVideoMeeting.getInstance().getMyUserID();
        CloudroomVideoMeeting.getInstance().closeMic(userId);
        CloudroomVideoMeeting.getInstance().closeVideo(userId);
        CloudroomVideoMeeting.getInstance().destroyLocMixer(MIXER_ID_KEY);
        resetTimer();
        recording = false;

        Log.e(TAG, "停止录制！");
    }

    private void resetTimer() {
        // Clears every pending post on the shared handler, including delayed dialogs or mixer
        // setup, not only timer ticks.
        handler.removeCallbacksAndMessages(null);
        ViewHelper.hide(timerText);
        elapsedSeconds = 0;
    }

    /**
     * Returns the full output path under the video extra; if the meeting or output config is
     * missing it returns without finishing and the screen stays open.
     */
    private void finishWithResult() {
        if (meetInfo == null || outputCfg == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("video", outputCfg.fileName);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * Any non-null button text, even empty, attaches the exit callback; null gives a dialog with
     * no callback, as the audio prompt uses.
     */
    private void showDialog(String title, String msg, String txtBtn){
        SingleDialog dialog = new SingleDialog.Builder(this)
                .setTitle(title)
                .setContent(msg)
                .setButtonText(txtBtn)
                .setCancelable(false)
                .build();
        if(null != txtBtn) {
            dialog.setCallback(() -> {
                exitRecording();
            });
        }
        dialog.show();
    }

    /**
     * Clears the leave flags, then stopRecording destroys the mixer before its output file is
     * deleted, so the caller receives no file.
     */
    private void exitRecording() {
        leaveRequested = false;
        recordDialogShown = false;
        stopRecording();
        deleteRecordFile();
        finish();
    }

    /**
     * Each start checks whether a leave was flagged while recording.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkAutoStart();
    }

    /**
     * Registers the meeting manager callback before createMeeting so the result is received, and
     * passes TAG as the extra matched in createMeetingSuccess.
     */
    private void createMeetingRoom(){

        Log.e(TAG, "LoginUserID: " + loginUserId);

        CloudroomVideoMgr.getInstance().getMeetings();
        CloudroomVideoMgr.getInstance().registerCallback(meetingMgrCallback);
        CloudroomVideoMgr.getInstance().createMeeting("Bank Interview", false, TAG);
    }

    //打开本地设备进行推流
    private void openLocalDevices(){
        // The first device whose name contains FRONT becomes the default; if none does, the SDK's
        // default is kept, and the video config is applied after opening video.
        String userId = CloudroomVideoMeeting.getInstance().getMyUserID();
        List<UsrVideoInfo> videoInfos = CloudroomVideoMeeting.getInstance().getAllVideoInfo(userId);
        for (UsrVideoInfo info:videoInfos
                ) {
            Log.e(TAG, "videoName: " + info.videoName + ", videoID: " + info.videoID);
            if(info.videoName.contains("FRONT")) {
                //设置当前设备
                CloudroomVideoMeeting.getInstance().setDefaultVideo(userId, info.videoID);
                break;
            }
        }
        CloudroomVideoMeeting.getInstance().openVideo(userId);
        CloudroomVideoMeeting.getInstance().setVideoCfg(videoCfg);

        /*********
         * 设置当前录制的麦克音量缩放
         */
        CloudroomVideoMeeting.getInstance().setMicVolumeScaling(10);

        /********
         * 未插入有线耳机时使用扬声器外放
         */
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A null AudioManager also gives false, so speaker output stays off.
        boolean useSpeaker = am != null && !am.isWiredHeadsetOn();
        CloudroomVideoMeeting.getInstance().setSpeakerOut(useSpeaker);

        /*********
         * 开启麦克风进行录制
         */
        CloudroomVideoMeeting.getInstance().openMic(userId);

        // Runs last, after video and mic are open, so the mixer contents can reference the camera.
        startRecording();
    }

    /**
     * Deletes only when recordFileExists confirms the SDK lists the file; without outputCfg, as
     * when setup never completed, nothing happens.
     */
    private void deleteRecordFile(){
        if(!recordFileExists()){
            return;
        }
        File file = new File(outputCfg.fileName);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Matches by bare file name, not full path, against the SDK's record file list; a null or
     * empty name gives false.
     */
    private boolean recordFileExists(){
        boolean isExist = false;
        if(null == outputCfg || TextUtils.isEmpty(outputCfg.fileName)){
            return false;
        }
        File file = new File(outputCfg.fileName);
        List<RecordFileShow> lstFiles = CloudroomVideoMeeting.getInstance().getAllRecordFiles();
        for (RecordFileShow recordFileShow: lstFiles){
            if(file.getName().equals(recordFileShow.fileName)){
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * A missing camera permission shows a dialog at once whose empty button text still attaches
     * the exit callback; a missing audio permission shows a no-callback dialog after 500 ms; login
     * starts only if both are granted, and nothing here requests them.
     */
    private void checkPermissions(){
        boolean isPermissionsAllowed = true;
        String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
        if (!MPermissionUtil.checkPermissionsGranted(this, cameraPermissions)) {
            showDialog(getString(R.string.dlg_camera_title), getString(R.string.dlg_camera_msg), "");
            isPermissionsAllowed = false;
        }

        String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        if (!MPermissionUtil.checkPermissionsGranted(this, audioPermissions)) {
            isPermissionsAllowed = false;
            handler.postDelayed(()->{showAudioPermissionDialog();}, 500);

        }

        if(isPermissionsAllowed){
            login();
        }
    }

    private void showAudioPermissionDialog(){
        showDialog(getString(R.string.dlg_audio_title), getString(R.string.dlg_audio_msg), null);
    }

    /**
     * Camera capture is 360x360 at 12 fps; mixer output is 544x960 at 15 fps and 500000 bps, and
     * gop 225 at 15 fps is one key frame every 15 seconds.
     */
    private void initConfigs() {
        videoCfg = new VideoCfg();
        videoCfg.fps = 12;
        videoCfg.maxbps = -1;
        videoCfg.minQuality = 25;
        videoCfg.maxQuality = 36;
        videoCfg.size = new Size(360,360);

        mixerCfg = new MixerCfg();
        mixerCfg.defaultQP = 26;
        mixerCfg.frameRate = 15;
        mixerCfg.bitRate = 500000;
        mixerCfg.gop = 225;
        mixerCfg.dstResolution = new Size(544, 960);

        //摄像头画面为水平居中、宽高相等的正方形
        int dstWidth = mixerCfg.dstResolution.width;
        // 544 >> 2 = 136, giving the rect (136, 96, 408, 504): 272 wide and 408 tall, centered
        // horizontally 96 pixels from the top.
        int iWidth = dstWidth >> 2;
        mCamRect = new Rect(iWidth, 96, dstWidth - iWidth, dstWidth - iWidth + 96);
        Log.i(TAG, "mCamRect: " + mCamRect.toString());
    }

    private void initData() {

        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        userId = getIntent().getStringExtra("userId");

        // len sets the page count; with 1 only question1.png is loaded from assets.
        int len = 1;
        bitmaps = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String fileName = String.format(Locale.getDefault(),"question%d.png", i+1);
            bitmaps.add(i, ImageHelper.loadAssetBitmap(this, fileName));
        }
        currentPage = 0;
        pageCount = bitmaps.size();

        // Volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        registerReceivers();
    }

    /**
     * headsetReceiver doubles as the registration flag; both receivers are registered together, so
     * one null check covers both.
     */
    private void registerReceivers() {
        if(null != headsetReceiver){
            return;
        }
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        keyReceiver = new InnerKeyReceiver();
        IntentFilter keyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Also receives the broadcast sent by sendBackgroundBroadcast.
        keyFilter.addAction(InnerKeyReceiver.ACTION_MAYBE_BACKGROUND);
        registerReceiver(keyReceiver, keyFilter);
        keyReceiver.setListener(this::onLeaveRequested);
    }

    /**
     * Shows progress and registers loginCallback before login so the result reaches it.
     */
    private void login(){
        showEnteringProgress();

        CloudroomVideoMgr.getInstance().registerCallback(loginCallback);
        CloudroomVideoSDK.getInstance().setServerAddr("www.cloudroom.com");
        LoginDat loginDat = new LoginDat();
        loginDat.privAcnt = userId;
        loginDat.nickName = userId;
        loginDat.authAcnt = "YOUR_CLOUDROOM_AUTH_ACCOUNT";
        loginDat.authPswd = Constant.AUTH_PASSWORD;
        CloudroomVideoMgr.getInstance().login(loginDat);
    }

    /**
     * The reason is ignored; any leave signal only raises the flag.
     */
    private void onLeaveRequested(String reason){
        leaveRequested = true;
    }

    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Mirrors registerReceivers and clears the listener so the released receiver no longer reaches
     * this screen.
     */
    private void unregisterReceivers() {
        if(null == headsetReceiver){
            return;
        }
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(keyReceiver);
        keyReceiver.setListener(null);
        headsetReceiver = null;
        keyReceiver = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.e(TAG, "onTrimMemory： " + level);

        // Passes the trim level on; only UI-hidden or higher levels can lead to a broadcast.
        sendBackgroundBroadcast(level);
    }

    private void showRecordDialog(){
        // The dialog button exits recording; clearing the handler stops the timer ticks while the
        // mixer keeps running until that exit.
        showDialog(getString(R.string.dlg_record_title), getString(R.string.dlg_record_msg), getString(R.string.dlg_record_btn));
        handler.removeCallbacksAndMessages(null);
        elapsedSeconds = 0;
    }

    private void sendBackgroundBroadcast(int level){
        // Levels below TRIM_MEMORY_UI_HIDDEN mean the UI is still visible, so no leave is
        // signalled.
        if(level < TRIM_MEMORY_UI_HIDDEN){
            return;
        }
        String manufacture = Build.MANUFACTURER.toLowerCase();
        // Only three manufacturers matched by name send the broadcast, which keyReceiver receives
        // and may turn into a leave flag.
        if("meizu".equalsIgnoreCase(manufacture) || "xiaomi".equalsIgnoreCase(manufacture) || "smartisan".equalsIgnoreCase(manufacture)) {
            sendBroadcast(new Intent(InnerKeyReceiver.ACTION_MAYBE_BACKGROUND));
        }
    }

    /**
     * Posts the leave dialog 500 ms later only when a leave was flagged while recording;
     * recordDialogShown is set before posting so repeated starts do not stack dialogs.
     */
    public void checkAutoStart(){
        if(recordDialogShown){
            return;
        }
        if(leaveRequested && recording){
            recordDialogShown = true;
            handler.postDelayed(()->{
                showRecordDialog();
            }, 500);
        }
    }

}
