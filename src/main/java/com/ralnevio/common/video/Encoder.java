package com.ralnevio.common.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * base class for video encoder.
 * use for async encode video from camera frame
 */
public abstract class Encoder {
    /**
     * encoder idle
     */
    protected static final int STATE_IDLE = 0;
    /**
     * encoder recording video
     */
    public static final int STATE_RECORDING = 1;
    /**
     * encoding canceled
     */
    public static final int STATE_CANCELED = 2;
    /**
     * recording only for last frame from queue
     */
    public static final int STATE_RECORDING_UNTIL_LAST_FRAME = 3;
    /**
     * recording finished
     */
    public static final int STATE_FINISHED = 4;

    /**
     * default video status
     */
    public static final int VIDEO_DEFAULT = 0;
    /**
     * video recording aborted by UI
     */
    public static final int VIDEO_ABORTED = 1;
    /**
     * video recording completed by timeout
     */
    public static final int VIDEO_TIMEOUT = 2;
    /**
     * video recording inactive
     */
    public static final int VIDEO_INACTIVE = 3;

    /**
     * Caps both the number of live frame-store threads and the capacity of the two hand-off
     * queues.
     */
    private final int MAX_THREADS_STORE_FRAMES = 15;

    /**
     * callback for notify when encoding finished
     */
    public interface EncoderListener {
        void videoEncodingFinished(final int state, final String outputFile);
    }

    protected Handler HANDLER = new Handler(Looper.getMainLooper());

    private Thread encodingThread;
    private int width;
    private int height;
    private int videoWidth;
    private int videoHeight;
    private String outputFilePath = null;

    private String tempFramesPath;

    private int state = STATE_IDLE;

    private long startEncodeTime = 0;

    protected int addedFrameCount = 0; // encode frames

    private int totalSavedFrames = 0; // save frames to disk
    private int actualTotalSavedFrames = 0; // read frames from disk

    /**
     * 3 s at 30 fps = 90. In fixed-size mode the oldest frame is dropped once the list reaches 90,
     * so after each add it holds at most 89.
     */
    private final int frameCount = 3 * 30; // seconds * frames per second

    // store all frames in list
    private final List<VideoFrame> frameQueueList;

    // store all frame in file system
    private long lastStoredTimeFrame = -1;
    private final List<Thread> frameThreadList = new CopyOnWriteArrayList<>();

    private final BlockingQueue<String> storeQueue = new ArrayBlockingQueue<>(MAX_THREADS_STORE_FRAMES, true); // saved frames to disk
    /**
     * put blocks once 15 frames are waiting, which holds the reader thread to the encoder's pace.
     */
    private final BlockingQueue<VideoFrame> frameQueue = new ArrayBlockingQueue<>(MAX_THREADS_STORE_FRAMES, true); // read frames from disk
    /**
     * Keyed by the full frame path, the same string that is queued in storeQueue and polled by the
     * reader. Store threads write it concurrently, each before it queues the path.
     */
    private final Map<String, Long> presentationTimes = new ConcurrentHashMap<>();

    // listener for notify external listener when video recording finished
    private EncoderListener encoderListener;
    protected int colorFormat;

    private int videoState = VIDEO_DEFAULT;
    private int attemptsToGetFrame = 0;
    
    private final boolean isFixedVideoSize;

    // for encode video
    private final Runnable mRunnableEncoder = new Runnable() {
        @Override
        public void run()
            throws ArrayIndexOutOfBoundsException {
            while (state != STATE_CANCELED) {
                VideoFrame frame = getNextFrame();

                if (frame == null) {
                    // Only from the seventh empty poll in a row on does a miss check whether
                    // recording is finishing. In disk mode each miss can wait 200 ms, so the end
                    // is seen roughly seven polls, about 1.4 s, after the queue runs dry.
                    if (attemptsToGetFrame++ > 5) {
                        RegulaLog.d("Empty frame get, attempt: " + attemptsToGetFrame);
                        if (isLastFrame()) {
                            RegulaLog.d("Buffer is empty. Last frame added");
                            break; // all frame processed. Finish
                        }
                    }

                    continue;
                }
                attemptsToGetFrame = 0;

                RegulaLog.d("come new frame to store video");
                // OutOfMemoryError cancels the whole recording; any other exception drops only
                // this frame and the loop goes on.
                try {
                    onAddFrame(frame);
                } catch (OutOfMemoryError ex) {
                    state = STATE_CANCELED;
                    RegulaLog.e(ex.getMessage());
                } catch (Exception ex) {
                    RegulaLog.e(ex.getMessage());
                }

                // Checked after every frame so a finish request ends the loop as soon as the queue
                // empties, without going through the empty-poll retries.
                if (isLastFrame()) {
                    RegulaLog.d("Last frame added");

                    break;
                } else if (state == STATE_CANCELED) {
                    break;
                }
            }

            RegulaLog.d("add Frame finished");
            // The codec is drained and released before the listener is told about the file.
            onStop();
            notifyEncodeFinish();
        }
    };

    // thread for reading stored frames from file
    private Thread frameReadThread;
    private final File videoDir;

    /**
     * Disk mode waits up to 200 ms on frameQueue, fixed-size mode returns at once from the
     * in-memory list. Returns null on timeout, interrupt or empty list. An interrupt is caught and
     * logged here, so the encoder loop stops only because interruptEncode also sets
     * STATE_CANCELED.
     */
    private VideoFrame getNextFrame() {
        RegulaLog.d("Poll new frame for encoder, isFixedVideoSize: " + isFixedVideoSize);

        if (!isFixedVideoSize) {
            try {
                VideoFrame result = frameQueue.poll(200, TimeUnit.MILLISECONDS);
                RegulaLog.d("New frame has polled for encoder");
                
                return result;
            } catch (InterruptedException e) {
                RegulaLog.e(e);
            }
        } else if (frameQueueList.size() > 0) {
            // The size check and the remove are separate calls, and addFrame can trim the list in
            // between; the catch covers a list emptied meanwhile.
            try {
                VideoFrame result = frameQueueList.remove(0);
                RegulaLog.d("New frame has polled for encoder");

                return result;
            } catch (IndexOutOfBoundsException e) {
                RegulaLog.e(e);
            }
        }
        
        RegulaLog.d("No next frames for encoder");
        
        return null;
    }
    
    /**
     * True only after a finish request and once the queue for the current mode is empty; in disk
     * mode the reader must also have ended, so no stored frame is left behind.
     */
    private boolean isLastFrame() {
        if (state == STATE_RECORDING_UNTIL_LAST_FRAME) {
            if (isFixedVideoSize) {
                return frameQueueList.isEmpty();
            } else {
                return frameQueue.isEmpty() && !frameReadThread.isAlive();
            }
        }    
        
        return false;
    }

    /**
     * instantiate the video encoder object
     */
    public Encoder(Context context, boolean isFixedVideoSize, String absolutePath) {
        // hh is the 12-hour field and no AM/PM marker is included.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS", Locale.getDefault());

        videoDir = new File(absolutePath);
        videoDir.mkdirs();

        // Frames go under app-private storage, not under absolutePath. The millisecond suffix
        // keeps instances created at different times apart.
        File videoFramesDir = new File(context.getFilesDir(), videoDir.getName() + "/TEMP/VideoFrames_" + System.currentTimeMillis());

        if (!videoFramesDir.exists()) {
            videoFramesDir.mkdirs();
        }

        tempFramesPath = videoFramesDir.getPath();

        frameQueueList = Collections.synchronizedList(new CopyOnWriteArrayList<VideoFrame>()); // temp frame queue
        this.isFixedVideoSize = isFixedVideoSize;

        final File outputFile = new File(videoDir, "recording_" + df.format(new Date(System.currentTimeMillis())) + ".mp4");

        setOutputFilePath(outputFile.getPath());
    }

    // for store in another thread compressed frame
    class FrameStoreRunnable implements Runnable {
        private final File file;
        private final long presentationTime;
        private byte[] data;

        /**
         * Resizing runs here, on the thread calling addFrame, so the input array is read before
         * addFrame returns. On OutOfMemoryError the whole recording is cancelled and run does
         * nothing.
         */
        FrameStoreRunnable(byte[] data, File file, long presentationTime) {
            this.file = file;
            this.presentationTime = presentationTime;

            try {
                this.data = CameraUtil.resizeYuv(data, getWidth(), getHeight(), getVideoWidth(), getVideoHeight());
            } catch (OutOfMemoryError ex) {
                this.data = null;
                state = STATE_CANCELED;
                RegulaLog.e(ex.getMessage());
            }
        }

        @Override
        public void run() {
            if (data == null) {
                return;
            }

            RegulaLog.d("store frame in disk: start");

            try {
                file.createNewFile();

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }

                presentationTimes.put(file.getPath(), presentationTime);
                storeQueue.put(file.getPath());

                totalSavedFrames++;

                RegulaLog.d("store frame in disk: finished, count:" + totalSavedFrames + " name: " + file.getName());
            } catch (Exception e) {
                RegulaLog.e(e.getMessage());
            }

            // Frees a slot under the MAX_THREADS_STORE_FRAMES cap checked in addFrame. The broad
            // catch above lets this line run after a failed write too.
            frameThreadList.remove(Thread.currentThread());

            RegulaLog.d("Thread list count: " + frameThreadList.size());
        }
    }

    /**
     * Moves frames from disk into frameQueue: takes a path, parses the name, reads the file and
     * deletes it. It stops after the seventh empty 200 ms poll in a row, about 1.4 s with nothing
     * stored, and in disk mode only once the recording is no longer running. An interrupt counts
     * as an empty poll.
     */
    class FrameReadRunnable implements Runnable {
        private int skipCount = 0;

        @Override
        public void run() {
            while (true) {
                String result = null;

                try {
                    RegulaLog.d("Poll new frame for read");
                    result = storeQueue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    RegulaLog.e(e);
                }

                RegulaLog.d("New frame has polled for read");
                if (result == null) {
                    if (skipCount++ > 5 && (isFixedVideoSize || state != STATE_RECORDING)) {
                        RegulaLog.d("Finish frameReadThread");
                        break;
                    } else {
                        continue;
                    }
                }

                skipCount = 0;

                // data
                // file name format: Live_[timestamp]_[orientation]_[bool].nv21
                String[] pathParts = result.split("/");
                // For example, ".../Live_1234_90_true.nv21" becomes "1234_90_true" and splits into
                // timestamp, orientation and front-camera flag.
                String frameName = pathParts[pathParts.length - 1].replace("Live_", "").replace(".nv21", "");

                String[] nameParts = frameName.split("_");

                VideoFrame videoFrame = new VideoFrame();

                videoFrame.setOrientation(Integer.parseInt(nameParts[1]));
                videoFrame.setFrontCamera(Boolean.parseBoolean(nameParts[2]));
                videoFrame.setWidth(getVideoWidth());
                videoFrame.setHeight(getVideoHeight());
                videoFrame.setColorFormat(colorFormat);
                videoFrame.setPresentationTime(presentationTimes.get(result));

                try {
                    long fileTimeStamp = Long.parseLong(nameParts[0]);

                    // Store threads can finish out of order, so a frame whose name timestamp is
                    // older than the last accepted one is skipped; equal timestamps pass. A
                    // skipped file stays on disk until the temp directory is deleted.
                    if (fileTimeStamp < lastStoredTimeFrame) {
                        RegulaLog.d("skip frame: " + result);
                        continue;
                    } else {
                        lastStoredTimeFrame = fileTimeStamp;
                    }
                } catch (NumberFormatException e) {
                    continue;
                }

                RegulaLog.d("read stored frame: " + result);

                if (result == null) {
                    continue;
                }

                byte[] byteFrame = FileUtil.readFile(result);
                videoFrame.setData(byteFrame);

                // Deleted once its bytes are in memory, so each stored frame is read at most once.
                new File(result).delete();

                // add frame to another queue
                try {
                    frameQueue.put(videoFrame);
                } catch (InterruptedException e) {
                    RegulaLog.e(e);
                }

                actualTotalSavedFrames++;

                RegulaLog.d("read stored frame: added to queue, count = " + actualTotalSavedFrames);
            }
        }
    }

    /**
     * encoding video frames
     */
    protected abstract void onAddFrame(VideoFrame frame);

    /**
     * initialize the encoder
     */
    protected abstract void onStart();

    /**
     * finalize the encoder
     */
    protected abstract void onStop();

    /**
     * Set output video size parameters
     */
    public void setOutputSize(int w, int h) {
        width = w;
        height = h;
        // Each side is divided by the resize factor and bumped to even when odd. For example,
        // w=1921 with factor 1 gives 1921 + 1 = 1922, and 4000x3000 (sum 7000, factor 4) gives
        // 1000x750. width and height must be set first because getVideoResize reads them.
        videoWidth = w / getVideoResize() + w / getVideoResize() % 2;
        videoHeight = h / getVideoResize() + h / getVideoResize() % 2;
    }

    int getHeight() {
        return height;
    }

    int getWidth() {
        return width;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    /**
     * The factor depends on width+height: up to 3000 keeps full size, up to 5000 halves, above
     * that quarters. For example, 1920x1080 (3000) gives 1 and 2560x1440 (4000) gives 2.
     */
    private int getVideoResize() {
        int result;

        if (getHeight() + getWidth() <= 3000) {
            result = 1;
        } else if (getHeight() + getWidth() <= 5000) {
            result = 2;
        } else {
            result = 4;
        }

        return result;
    }

    /**
     * returns current encoder state
     */
    public int getCurrentState() {
        return state;
    }

    /**
     * return video encoding status
     */
    public int getCurrentVideoStatus() {
        return videoState;
    }

    /**
     * return is fixed video size model
     */
    public boolean getIsFixedVideoSize() {
        return isFixedVideoSize;
    }

    /**
     * remove encoder listener
     */
    public void removeListener() {
        encoderListener = null;
    }

    /**
     * start recording video
     */
    public void startEncode(EncoderListener encoderListener) {
        RegulaLog.d("start encode video");

        // restart sets STATE_IDLE and recreates the temp frame directory, which interruptEncode
        // and notifyEncodeFinish delete.
        restart();

        if (state == STATE_CANCELED || state == STATE_RECORDING_UNTIL_LAST_FRAME) {
            return;
        }

        this.encoderListener = encoderListener;
        startEncodeTime = System.currentTimeMillis();

        // onStart runs on the caller's thread before either worker starts, so the codec exists
        // before the encoder thread calls onAddFrame.
        onStart();

        state = STATE_RECORDING;

        // Started in both modes; in fixed-size mode storeQueue stays empty and the thread exits
        // after its empty-poll limit. It starts first, as the encoder loop's isLastFrame reads it.
        frameReadThread = new Thread(new FrameReadRunnable());
        frameReadThread.start();

        encodingThread = new Thread(mRunnableEncoder);
        encodingThread.setName("EncodeThread");
        encodingThread.start();
    }

    /**
     * stop recording video
     */
    public void interruptEncode() {
        RegulaLog.d("stop encode video");

        if (encodingThread != null && encodingThread.isAlive()) {
            encodingThread.interrupt();
        }

        if (frameThreadList.size() > 0) {
            for (Thread t : frameThreadList) {
                if (t != null && t.isAlive()) {
                    t.interrupt();
                }
            }

            frameThreadList.clear();
        }

        if (frameReadThread != null) {
            frameReadThread.interrupt();
        }

        // Set after the interrupts; the encoder loop ends on this state.
        state = STATE_CANCELED;

        File file = new File(outputFilePath);
        boolean deleteRes = file.delete();

        RegulaLog.d("video file removed: " + deleteRes);

        FileUtil.deleteDirectory(tempFramesPath);

        removeListener();
    }

    /**
     * restart recording video
     */
    public void restart() {
        state = STATE_IDLE;

        File videoFramesDir = new File(tempFramesPath);

        if (!videoFramesDir.exists()) {
            videoFramesDir.mkdirs();
        }
    }

    /**
     * stop encode video after finished queue frames
     */
    public void finishEncode(int vStatus) {
        RegulaLog.d("finish video encode");

        // Only a running recording can be finished. vStatus is stored before the state change that
        // lets the encoder loop end.
        if (getCurrentState() == STATE_RECORDING && getCurrentState() != STATE_RECORDING_UNTIL_LAST_FRAME) {
            videoState = vStatus;
            notifyLastFrameAdded();
        }
    }

    /**
     * notify encode finished
     */
    private void notifyEncodeFinish() {
        // Cancelled vs finished is captured before state is forced to STATE_FINISHED, which makes
        // addFrame reject further frames.
        final int stateAtFinish = state == STATE_CANCELED ? STATE_CANCELED : STATE_FINISHED;

        state = STATE_FINISHED;

        // notify listener what encoder finished
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                RegulaLog.d("Notify encoder finished");

                if (encoderListener != null) {
                    encoderListener.videoEncodingFinished(stateAtFinish, getOutputFilePath());
                    removeListener();
                }
            }
        });

        long endEncodeTime = System.currentTimeMillis();

        RegulaLog.d("Encode video finished, ms: " + (endEncodeTime - startEncodeTime) + " frames: " + addedFrameCount);

        // Remove temp folder
        FileUtil.deleteDirectory(tempFramesPath);
    }

    /**
     * store video frames for the encoding thread
     */
    public void addFrame(byte[] data, long presentationTime, int orientation, boolean isFrontCamera) {
        // Frames arriving in STATE_IDLE are accepted.
        if (state == STATE_CANCELED) {
            return;
        } else if (state == STATE_RECORDING_UNTIL_LAST_FRAME || state == STATE_FINISHED) {
            return;
        } else if (data == null) {
            return;
        } else if (frameThreadList.size() >= MAX_THREADS_STORE_FRAMES) {
            // can't store in threads other frames. over max buffer
            return;
        }

        if (isFixedVideoSize) {
            // store last 3 second frames in video
            byte[] resizedData;

            try {
                // Resized to the video size into a new array, as in disk mode, so the stored frame
                // does not share the caller's array.
                resizedData = CameraUtil.resizeYuv(data, getWidth(), getHeight(), getVideoWidth(), getVideoHeight());
            } catch (OutOfMemoryError ex) {
                resizedData = null;
                state = STATE_CANCELED;
                frameQueueList.clear();
                RegulaLog.e(ex.getMessage());
            }

            if (resizedData == null) {
                return;
            }

            frameQueueList.add(new VideoFrame(resizedData, presentationTime, orientation, isFrontCamera, getVideoWidth(), getVideoHeight(), colorFormat));

            if (frameQueueList.size() >= frameCount) {
                frameQueueList.remove(0);
            }
        } else {
            long frameTime = System.currentTimeMillis();
            // Name format parsed back in FrameReadRunnable: Live_<ms>_<orientation>_<front>.nv21.
            // The ms value orders frames there.
            File file = new File(tempFramesPath + "/" + "Live_" + frameTime + "_" + orientation + "_" + isFrontCamera + ".nv21");

            // One short-lived thread per frame, bounded by MAX_THREADS_STORE_FRAMES.
            Thread frameThread = new Thread(new FrameStoreRunnable(data, file, presentationTime));
            frameThreadList.add(frameThread);
            frameThread.start();

            RegulaLog.d("Current thread count: " + frameThreadList.size());
        }
    }

    /**
     * set output file path for video
     */
    public void setOutputFilePath(String path) {
        outputFilePath = path;
    }

    /**
     * returns current output path for video file
     */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    /**
     * notify about last frame for video
     */
    public void notifyLastFrameAdded() {
        // The encoder loop ends once the active queue is empty, and addFrame rejects frames from
        // now on.
        state = STATE_RECORDING_UNTIL_LAST_FRAME;
    }

    /**
     * clear temp files, created for save each frames on disk
     */
    public void clearTempFiles() {
        if (videoDir == null) {
            return;
        }

        FileUtil.deleteDirectory(new File(tempFramesPath).getParent());
    }
}
