// Stand-in for the Cloudroom video SDK and its server (not served here): meeting entry, the local
// camera and microphone (a back and a front camera) and the local mixer. Answers and events go
// through the registered CRMeetingCallbacks on the main thread. The mixer writes each file output
// named in its MixerOutPutCfg, one text line per mixed layout (picture colour, camera, timestamp),
// and lists the files in getAllRecordFiles. Called members only.
package com.cloudroom.cloudroomvideosdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.cloudroom.cloudroomvideosdk.model.ASTATUS;
import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.cloudroom.cloudroomvideosdk.model.MIXER_OUTPUT_STATE;
import com.cloudroom.cloudroomvideosdk.model.MIXER_OUTPUT_TYPE;
import com.cloudroom.cloudroomvideosdk.model.MIXER_VCONTENT_TYPE;
import com.cloudroom.cloudroomvideosdk.model.MeetInfo;
import com.cloudroom.cloudroomvideosdk.model.MixerCfg;
import com.cloudroom.cloudroomvideosdk.model.MixerCotent;
import com.cloudroom.cloudroomvideosdk.model.MixerOutPutCfg;
import com.cloudroom.cloudroomvideosdk.model.MixerOutputInfo;
import com.cloudroom.cloudroomvideosdk.model.RecordFileShow;
import com.cloudroom.cloudroomvideosdk.model.UsrVideoId;
import com.cloudroom.cloudroomvideosdk.model.UsrVideoInfo;
import com.cloudroom.cloudroomvideosdk.model.VSTATUS;
import com.cloudroom.cloudroomvideosdk.model.VideoCfg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudroomVideoMeeting {

    private static final CloudroomVideoMeeting INSTANCE = new CloudroomVideoMeeting();
    private static final short BACK_CAMERA = 1;
    private static final short FRONT_CAMERA = 2;

    private final List<CRMeetingCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, Bitmap> pictures = new HashMap<>();
    private final Map<String, Mixer> mixers = new HashMap<>();
    private final List<File> recordFiles = new ArrayList<>();
    private String myUserId;
    private short defaultVideo;
    private VSTATUS videoStatus;
    private ASTATUS audioStatus;
    private VideoCfg videoCfg;
    private int micVolumeScaling;

    private static class Mixer {
        MixerCfg cfg;
        List<MixerCotent> contents;
        final List<File> files = new ArrayList<>();
    }

    public static CloudroomVideoMeeting getInstance() {
        return INSTANCE;
    }

    void reset() {
        callbacks.clear();
        pictures.clear();
        mixers.clear();
        recordFiles.clear();
        leave();
    }

    private void leave() {
        myUserId = null;
        defaultVideo = BACK_CAMERA;
        videoStatus = VSTATUS.VCLOSE;
        audioStatus = ASTATUS.ACLOSE;
    }

    private boolean isMe(String userId) {
        return myUserId != null && myUserId.equals(userId);
    }

    private void post(Runnable event) {
        CloudroomVideoSDK.getInstance().post(event);
    }

    public void registerCallback(CRMeetingCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(CRMeetingCallback callback) {
        callbacks.remove(callback);
    }

    public void enterMeeting(int meetId, String pswd, String userId, String nickName) {
        post(() -> {
            CloudroomVideoMgr mgr = CloudroomVideoMgr.getInstance();
            MeetInfo meet = mgr.findMeeting(meetId);
            CRVIDEOSDK_ERR_DEF err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
            if (mgr.getLoginUserId() == null) {
                err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOT_LOGIN;
            } else if (meet == null || !meet.pswd.equals(pswd)) {
                err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_MEET_NOT_EXIST;
            } else {
                myUserId = userId;
            }
            for (CRMeetingCallback callback : callbacks) {
                callback.enterMeetingRslt(err);
            }
        });
    }

    public void exitMeeting() {
        for (String mixerId : new ArrayList<>(mixers.keySet())) {
            destroyLocMixer(mixerId);
        }
        leave();
    }

    public String getMyUserID() {
        return myUserId;
    }

    public ArrayList<UsrVideoInfo> getAllVideoInfo(String userId) {
        ArrayList<UsrVideoInfo> infos = new ArrayList<>();
        if (isMe(userId)) {
            infos.add(new UsrVideoInfo(BACK_CAMERA, "Camera BACK"));
            infos.add(new UsrVideoInfo(FRONT_CAMERA, "Camera FRONT"));
        }
        return infos;
    }

    public void setDefaultVideo(String userId, short videoID) {
        if (isMe(userId)) {
            defaultVideo = videoID;
        }
    }

    public UsrVideoId getDefaultVideo(String userId) {
        return isMe(userId) ? new UsrVideoId(userId, defaultVideo) : null;
    }

    public ArrayList<UsrVideoId> getWatchableVideos() {
        ArrayList<UsrVideoId> videos = new ArrayList<>();
        if (videoStatus == VSTATUS.VOPEN) {
            videos.add(new UsrVideoId(myUserId, defaultVideo));
        }
        return videos;
    }

    public void openVideo(String userId) {
        changeVideo(userId, VSTATUS.VOPEN);
    }

    public void closeVideo(String userId) {
        changeVideo(userId, VSTATUS.VCLOSE);
    }

    private void changeVideo(String userId, VSTATUS status) {
        if (!isMe(userId) || videoStatus == status) {
            return;
        }
        VSTATUS old = videoStatus;
        videoStatus = status;
        post(() -> {
            for (CRMeetingCallback callback : callbacks) {
                callback.videoStatusChanged(userId, old, status);
            }
        });
    }

    public void openMic(String userId) {
        changeAudio(userId, ASTATUS.AOPEN);
    }

    public void closeMic(String userId) {
        changeAudio(userId, ASTATUS.ACLOSE);
    }

    private void changeAudio(String userId, ASTATUS status) {
        if (!isMe(userId) || audioStatus == status) {
            return;
        }
        ASTATUS old = audioStatus;
        audioStatus = status;
        post(() -> {
            for (CRMeetingCallback callback : callbacks) {
                callback.audioStatusChanged(userId, old, status);
            }
        });
    }

    public void setVideoCfg(VideoCfg cfg) {
        videoCfg = cfg;
    }

    public void setMicVolumeScaling(int scaling) {
        micVolumeScaling = scaling;
    }

    /** true: loudspeaker, false: earpiece */
    public void setSpeakerOut(boolean speakerOut) {
        AudioManager am = (AudioManager) CloudroomVideoSDK.getInstance().context.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(speakerOut);
    }

    public void setPicResource(String resId, Bitmap bitmap) {
        pictures.put(resId, bitmap);
    }

    public CRVIDEOSDK_ERR_DEF createLocMixer(String mixerId, MixerCfg cfg, ArrayList<MixerCotent> contents) {
        if (mixers.containsKey(mixerId) || cfg == null || !picturesReady(contents)) {
            return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_MIXER_ERROR;
        }
        Mixer mixer = new Mixer();
        mixer.cfg = cfg;
        mixer.contents = contents;
        mixers.put(mixerId, mixer);
        return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
    }

    public CRVIDEOSDK_ERR_DEF updateLocMixerContent(String mixerId, ArrayList<MixerCotent> contents) {
        Mixer mixer = mixers.get(mixerId);
        if (mixer == null || !picturesReady(contents)) {
            return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_MIXER_ERROR;
        }
        mixer.contents = contents;
        for (File file : mixer.files) {
            write(mixerId, file, describe(mixer));
        }
        return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
    }

    public CRVIDEOSDK_ERR_DEF addLocMixerOutput(String mixerId, ArrayList<MixerOutPutCfg> outputs) {
        Mixer mixer = mixers.get(mixerId);
        if (mixer == null) {
            return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_MIXER_ERROR;
        }
        for (MixerOutPutCfg output : outputs) {
            if (output.type != MIXER_OUTPUT_TYPE.MIXOT_FILE) {
                continue;
            }
            File file = new File(output.fileName);
            if (write(mixerId, file, describe(mixer))) {
                mixer.files.add(file);
                recordFiles.add(file);
                report(mixerId, file, new MixerOutputInfo(MIXER_OUTPUT_STATE.OUTPUT_RUNNING));
            }
        }
        return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
    }

    public void destroyLocMixer(String mixerId) {
        Mixer mixer = mixers.remove(mixerId);
        if (mixer == null) {
            return;
        }
        for (File file : mixer.files) {
            write(mixerId, file, "end");
            report(mixerId, file, new MixerOutputInfo(MIXER_OUTPUT_STATE.OUTPUT_STOPPED));
        }
    }

    /** The files recorded since init that are still on disk. */
    public ArrayList<RecordFileShow> getAllRecordFiles() {
        ArrayList<RecordFileShow> files = new ArrayList<>();
        for (File file : recordFiles) {
            if (file.exists()) {
                RecordFileShow show = new RecordFileShow();
                show.fileName = file.getName();
                files.add(show);
            }
        }
        return files;
    }

    private boolean picturesReady(List<MixerCotent> contents) {
        for (MixerCotent content : contents) {
            if (content.type == MIXER_VCONTENT_TYPE.MIXVTP_PIC && pictures.get(content.resId) == null) {
                return false;
            }
        }
        return true;
    }

    /** One mixed layout: "544x960 pic #RRGGBB, video user/2, timestamp". */
    private String describe(Mixer mixer) {
        StringBuilder line = new StringBuilder();
        line.append(mixer.cfg.dstResolution.width).append('x').append(mixer.cfg.dstResolution.height);
        for (MixerCotent content : mixer.contents) {
            line.append(line.indexOf(" ") < 0 ? " " : ", ");
            if (content.type == MIXER_VCONTENT_TYPE.MIXVTP_PIC) {
                Bitmap pic = pictures.get(content.resId);
                line.append(String.format(Locale.ROOT, "pic #%06X",
                        pic.getPixel(pic.getWidth() / 2, pic.getHeight() / 2) & 0xFFFFFF));
            } else if (content.type == MIXER_VCONTENT_TYPE.MIXVTP_VIDEO) {
                line.append("video ").append(content.videoId == null ? "-" : content.videoId.userId + "/" + content.videoId.videoID);
            } else {
                line.append("timestamp");
            }
        }
        return line.toString();
    }

    private boolean write(String mixerId, File file, String line) {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
            return true;
        } catch (IOException e) {
            MixerOutputInfo info = new MixerOutputInfo(MIXER_OUTPUT_STATE.OUTPUT_ERR);
            info.errCode = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_FILE_ERROR;
            report(mixerId, file, info);
            return false;
        }
    }

    private void report(String mixerId, File file, MixerOutputInfo info) {
        post(() -> {
            for (CRMeetingCallback callback : callbacks) {
                callback.locMixerOutputInfo(mixerId, file.getPath(), info);
            }
        });
    }
}
