/*
 * Runs a floating mini-player that a media playback service draws over other apps. buildFloat adds
 * a draggable FrameLayout to the WindowManager and attaches the listeners built in the constructor
 * to its buttons, seek bar and list. The service then pushes state through updateFloat and
 * notifyChange, and each button calls back into the service. While the expanded view shows and
 * playback runs, a handler keeps re-posting itself to move the seek bar. The queue list is filled
 * by a FloatLoaderTask, whose cursor arrives in onCursorLoadded. buildFloat must run before the
 * update, show, hide and notify calls, and killFloat removes the window and drops the view
 * references.
 */
package com.ellevik.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellevik.player.adapters.ServiceTrackAdapter;
import com.ellevik.player.classes.FloatLoaderTask;
import com.ellevik.player.uicomponents.AdaptiveImageView;
import com.ellevik.player.uicomponents.RepeatingImageButton;

import java.lang.ref.WeakReference;

public class FloatHelper
{  
    /**
     * One click listener serves every button. It switches on the view id, so the min and max
     * variants of a control run the same action.
     */
    private View.OnClickListener mControlsListener;    
    /**
     * These listeners turn the hold time of a pressed prev or next button into a scan position
     * within the track.
     */
    private RepeatingImageButton.RepeatListener mRewListener, mFfwdListener;
    private SeekBar.OnSeekBarChangeListener mProgressListener;
    private FrameLayout Container;
    private WindowManager windowManager;
    private TextView mTextMin1, mTextMax1, mTextMin2, mTextMax2;
    private ImageButton mPlayPauseButtonMin, mPlayPauseButtonMax;
    private RepeatingImageButton mPrevButtonMin, mNextButtonMin, mPrevButtonMax, mNextButtonMax;
    private ImageButton mExpandButton, mCollapseButton, mCloseButtonMax, mFullscreenButtonMin, mFullscreenButtonMax, mQueueButton, mCloseButtonMin;
    private AdaptiveImageView mArtMin;
    private SeekBar mProgress;
    private final MediaPlaybackService mService;
    /**
     * mIsPlaying gates the refresh loop. mQueueVisible decides whether a loaded cursor is kept or
     * closed. mExpanded decides whether a state change restarts the refresh loop.
     */
    private boolean mIsPlaying, mQueueVisible, mExpanded;
    private ListView mListView;
    private ContextThemeWrapper mThemedContext;
    private LayoutInflater mInflater;
    
    /**
     * mPosOverride is a position in ms that is shown instead of the service position while the
     * user drags or scans; -1 means no override. mLastSeekEventTime holds clock time for seek-bar
     * drags but scan distance for the repeat scans. mStartSeekPos is the position where a scan
     * began.
     */
    private long mLastSeekEventTime, mPosOverride = -1, mStartSeekPos = 0;
    /**
     * This is the message code for RefreshHandler, not a time value.
     */
    private static final int REFRESH_TIME = 1;
    
    private ServiceTrackAdapter mAdapter;
    private RefreshHandler mHandler;
    
    public FloatHelper(MediaPlaybackService service)
    {
        mService = service;
        
        // Wraps the service in a theme so that views inflated from it get the floating style.
        mThemedContext = new ContextThemeWrapper(mService, R.style.FloatingTheme);
        
        mThemedContext.getTheme();
        mInflater = LayoutInflater.from(mThemedContext);
        windowManager = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
       
        // The listeners must exist before buildFloat, because buildFloat attaches them to the
        // views.
        initOnClickListener();
        
        // The handler keeps only a weak reference back to this helper.
        mHandler = new RefreshHandler(this);
    }
    
    public void buildFloat()
    {
        // Each call builds a new container, and killFloat removes it again.
        Container = new FrameLayout(mThemedContext);

     
        // A phone-type overlay window sized to its content. FLAG_NOT_FOCUSABLE keeps key input
        // with the app behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the window
        // starts 100 px down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        
        // The container is attached first, so the layout is inflated straight into the shown
        // window.
        windowManager.addView(Container, params);
        
        mInflater.inflate(R.layout.floating_player, Container);
        
        try
        {
            // Drags the window. On down it records the window position and the raw touch point,
            // and on move it sets the position to start plus finger travel. Example: a window at
            // (0,100), a touch at (50,300) and a move to (80,250) give (30,50).
            Container.setOnTouchListener(new View.OnTouchListener() {
                // This is the same params object the window was added with, so the moved position
                // carries over to the next gesture.
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
    
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
    
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(Container, paramsF);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the container's own touch
                    // handling still runs.
                    return false;
                }
            });
        }
        catch(Exception e) { }
              
        Container.findViewById(R.id.content_main).setBackgroundResource(R.drawable.floating_player_bg);
        
            
        mCloseButtonMin = (ImageButton) Container.findViewById(R.id.control_min_destroy);
        mCloseButtonMin.setOnClickListener(mControlsListener);
        
        mCloseButtonMax = (ImageButton) Container.findViewById(R.id.control_max_destroy);
        mCloseButtonMax.setOnClickListener(mControlsListener);
        
        mFullscreenButtonMin = (ImageButton) Container.findViewById(R.id.control_min_fullscreen);
        mFullscreenButtonMin.setOnClickListener(mControlsListener);
        
        mFullscreenButtonMax = (ImageButton) Container.findViewById(R.id.control_max_fullscreen);
        mFullscreenButtonMax.setOnClickListener(mControlsListener);
        
        mExpandButton = (ImageButton) Container.findViewById(R.id.control_float_expand);
        mExpandButton.setOnClickListener(mControlsListener);
        
        mCollapseButton = (ImageButton) Container.findViewById(R.id.control_float_collapse);
        mCollapseButton.setOnClickListener(mControlsListener);
        
        mQueueButton = (ImageButton) Container.findViewById(R.id.control_max_queue);
        mQueueButton.setOnClickListener(mControlsListener);
        
        mPrevButtonMin = (RepeatingImageButton) Container.findViewById(R.id.control_prev_min);
        // A tap goes to the click listener (previous track), and repeat events go to mRewListener
        // (backward scan).
        mPrevButtonMin.setOnClickListener(mControlsListener);
        mPrevButtonMin.setRepeatListener(mRewListener, 260);
        
        mPrevButtonMax = (RepeatingImageButton) Container.findViewById(R.id.control_prev_max);
        mPrevButtonMax.setOnClickListener(mControlsListener);
        mPrevButtonMax.setRepeatListener(mRewListener, 260);
        
        mNextButtonMin = (RepeatingImageButton) Container.findViewById(R.id.control_next_min);
        mNextButtonMin.setOnClickListener(mControlsListener);
        mNextButtonMin.setRepeatListener(mFfwdListener, 260);
        
        mNextButtonMax = (RepeatingImageButton) Container.findViewById(R.id.control_next_max);
        mNextButtonMax.setOnClickListener(mControlsListener);
        mNextButtonMax.setRepeatListener(mFfwdListener, 260);
        
        mArtMin = (AdaptiveImageView) Container.findViewById(R.id.albumart);
        
        mTextMin1 = (TextView) Container.findViewById(R.id.text1_content_min);
        mTextMax1 = (TextView) Container.findViewById(R.id.text1_content_max);
        mTextMin2 = (TextView) Container.findViewById(R.id.text2_content_min);
        mTextMax2 = (TextView) Container.findViewById(R.id.text2_content_max);
        
        mPlayPauseButtonMin = (ImageButton) Container.findViewById(R.id.control_play_min);
        mPlayPauseButtonMin.setOnClickListener(mControlsListener);
        
        mPlayPauseButtonMax = (ImageButton) Container.findViewById(R.id.control_play_max);
        mPlayPauseButtonMax.setOnClickListener(mControlsListener);
        
        // The seek bar and the list use framework ids, not app ids.
        mProgress = (SeekBar) Container.findViewById(android.R.id.progress);
        mProgress.setOnSeekBarChangeListener(mProgressListener);
        
        mListView = (ListView) Container.findViewById(android.R.id.list);
    }
    
    /**
     * Fills both the min and max text views from the caller's values and takes the art from the
     * service. It records the play state that the play/pause toggle reads, but it does not start
     * the refresh loop.
     */
    public void updateFloat(String album, String artist, String track, long albumid, boolean isPlaying)
    {        
        mTextMin1.setText(artist);
        mTextMax1.setText(artist);
        
        mTextMin2.setText(track);
        mTextMax2.setText(track);
        
        mArtMin.setImageBitmap(mService.getAlbumArt());
       
        mPlayPauseButtonMin.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play);
        mPlayPauseButtonMax.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play);
        
        mIsPlaying = isPlaying;
    }
    
    /**
     * Dispatches on broadcast action strings and ignores any other string.
     */
    public void notifyChange(String what)
    {        
        if (what.equals("com.ellevik.player.ncs.playstatechanged")) 
        {
            mIsPlaying = mService.isPlaying();
            mPlayPauseButtonMin.setImageResource(mIsPlaying ? R.drawable.pause : R.drawable.play);
            mPlayPauseButtonMax.setImageResource(mIsPlaying ? R.drawable.pause : R.drawable.play);
            
            // Restarts the seek-bar refresh at once; queueNextRefresh posts only while playing.
            if(mExpanded)
                queueNextRefresh(0);
        }
        else if (what.equals("com.ellevik.player.ncs.metachanged"))
        {
            String artist = mService.getArtistName();
            String track = mService.getTrackName();
            
            mTextMin1.setText(artist);
            mTextMin2.setText(track);
            
            mTextMax1.setText(artist);
            mTextMax2.setText(track);
            
            mArtMin.setImageBitmap(mService.getAlbumArt());
            
            // Redraws the queue list so that it shows the new current track.
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
            
            if(mExpanded)
            	queueNextRefresh(0);
        }  
        else if (what.equals("com.ellevik.player.ncs.queuechanged"))
        {
            // Reloads the queue only while it is shown, since otherwise there is no list to fill.
            if(mQueueVisible)
            {
                FloatLoaderTask loader = new FloatLoaderTask(mService, this);
                loader.execute();
            }
        }
    }
    
    public void updateImage(Bitmap drw)
    {
        mArtMin.setImageBitmap(drw);
    }
  
    /**
     * Clearing mQueueVisible before removing the window makes a loader that finishes later close
     * its cursor instead of attaching it. The pending refresh is removed even when no container
     * exists.
     */
    public void killFloat()
    {
        if(Container != null)
        {
            mArtMin.setOnDrawableChangeListener(null);
            mQueueVisible = false;
            releseData();
            windowManager.removeView(Container);
            releaseUI();
        }
        
        mHandler.removeMessages(REFRESH_TIME);
    }
    
    /**
     * Hides the window without removing it, so showFloat can bring it back.
     */
    public void hideFloat()
    {
        Container.setVisibility(View.GONE);
    }
    
    public void showFloat()
    {
        Container.setVisibility(View.VISIBLE);
    }
    
    private void initOnClickListener()
    {
        mControlsListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.control_next_min:
                    case R.id.control_next_max:
                        mService.gotoNext(true);
                        break;
                        
                    case R.id.control_prev_min:
                    case R.id.control_prev_max:
                        mService.prev();
                        break;
                        
                    case R.id.control_play_min:
                    case R.id.control_play_max:
                        // mIsPlaying is the last state reported by updateFloat or notifyChange, so
                        // the button toggles from that state.
                        if (mIsPlaying) 
                            mService.pause();
                        else 
                            mService.play();
                        break;
                        
                    case R.id.control_min_destroy:
                    case R.id.control_max_destroy:
                        // The close buttons ask the service to leave floating mode instead of
                        // removing the window here.
                        mService.toggleFloatingMode();
                        break;
                    
                    case R.id.control_min_fullscreen:
                    case R.id.control_max_fullscreen:
                        // NEW_TASK is needed to start an activity from a service context.
                        // CLEAR_TOP brings an existing viewer forward by clearing the activities
                        // above it.
                        Intent intent = new Intent("com.ellevik.player.PLAYBACK_VIEWER");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mService.startActivity(intent);
                        break;
                    
                    case R.id.control_max_queue:
                        toggleQueue();
                        break;
                        
                    case R.id.control_float_expand:
                        expand();
                        break;
                        
                    case R.id.control_float_collapse:
                        collapse();
                        break;
                }
            }
        };
        
        mRewListener = new RepeatingImageButton.RepeatListener() {
            public void onRepeat(View v, long howlong, int repcnt) {
                scanBackward(repcnt, howlong);
            }
        };
        
        mFfwdListener = new RepeatingImageButton.RepeatListener() {
            public void onRepeat(View v, long howlong, int repcnt) {
                scanForward(repcnt, howlong);
            }
        };
        
        mProgressListener = new SeekBar.OnSeekBarChangeListener() 
        {
            public void onStartTrackingTouch(SeekBar bar) 
            {
                // Resetting the time lets the first drag event seek at once.
                mLastSeekEventTime = 0;
            }
            
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) 
            {
                if (!fromuser) 
                    return;
                
                long now = SystemClock.elapsedRealtime();
                // Limits user drags to one seek per 250 ms.
                if ((now - mLastSeekEventTime) > 250) 
                {
                    mLastSeekEventTime = now;
                    try
                    {
                        // Progress runs on a 0 to 1000 scale, as in refreshCurrentTime. Example: a
                        // duration of 200000 ms and progress 250 give 50000 ms. Multiplying before
                        // dividing keeps the precision.
                        mPosOverride = mService.duration() * progress / 1000;
                        mService.seek(mPosOverride);
                    }
                    catch(Exception e)
                    {
                        
                    }
                }
           }
            
            public void onStopTrackingTouch(SeekBar bar) 
            {
                // Ending the drag hands the display back to the real service position.
                mPosOverride = -1;
            }
        };
    }
    
    /**
     * repcnt 0 marks the first callback and records the start position. After that, hold time is
     * mapped to scan distance: 10x for the first 5000 ms, then 40x. So 3000 gives 30000, and 7000
     * gives 50000 + 2000*40 = 130000.
     */
    private void scanBackward(int repcnt, long delta) 
    {
        if(repcnt == 0) 
        {
            mStartSeekPos = mService.position();
            mLastSeekEventTime = 0;
        } 
        else 
        {
            if(delta < 5000) 
                delta = (delta * 10) ;
            else 
                delta = 50000 + (delta - 5000) * 40;
            
            long newpos = mStartSeekPos - delta;
            // Scanning past the start moves to the previous track and shifts both positions by
            // that track's duration, which is read after prev(). Example: a start of 20000 and a
            // distance of 30000 give -10000, which becomes 170000 in a 180000 ms track.
            if (newpos < 0) 
            {
                mService.prev();
                
                long duration = mService.duration();
                mStartSeekPos += duration;
                newpos += duration;
            }
            
            // Seeks only when the scan distance has grown more than 250 ms past the last seek. A
            // negative repcnt forces a final seek. Here mLastSeekEventTime stores distance, not
            // clock time.
            if ( delta > mLastSeekEventTime + 250 || repcnt < 0) 
            {
                mService.seek(newpos);
                mLastSeekEventTime = delta;
            }
            
            // While the button is held, the display follows the scan position, and a negative
            // repcnt clears the override.
            if (repcnt >= 0) 
                mPosOverride = newpos;
            else 
                mPosOverride = -1;
        }
    }
    
    /**
     * Mirrors scanBackward, including the 10x/40x mapping and the repcnt 0 start, but moves
     * forward through the track.
     */
    private void scanForward(int repcnt, long delta) {
        if (repcnt == 0) {
            mStartSeekPos = mService.position();
            mLastSeekEventTime = 0;
        } else {
            if (delta < 5000) 
                // seek at 10x speed for the first 5 seconds 
                delta = delta * 10; 
            else 
                // seek at 40x after that 
                delta = 50000 + (delta - 5000) * 40; 
            
            long newpos = mStartSeekPos + delta;
            // The duration is read before gotoNext, so the old track's length is subtracted.
            // Example: a start of 170000, a distance of 30000 and a duration of 180000 give
            // 200000, which becomes 20000 into the next track.
            long duration = mService.duration();
            
            if (newpos >= duration) 
            {
                // move to next track 
                mService.gotoNext(true);
                mStartSeekPos -= duration; 
                newpos -= duration; 
            }
            
            // Applies the same 250 ms throttle as scanBackward, written as a difference.
            if ((delta - mLastSeekEventTime) > 250 || repcnt < 0) {
                mService.seek(newpos);
                mLastSeekEventTime = delta;
            }
            
            if (repcnt >= 0) 
                mPosOverride = newpos;
            else 
                mPosOverride = -1;
        }
    }
    
    /**
     * A static class with a weak reference means queued messages do not hold the helper strongly.
     * The refresh chain stops if the helper is collected.
     */
    private static final class RefreshHandler extends Handler
    {
        
        private final WeakReference<FloatHelper> mMiniPlayer;
        
        public RefreshHandler(FloatHelper player)
        {
            mMiniPlayer = new WeakReference<FloatHelper>(player);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_TIME:
                    FloatHelper player = mMiniPlayer.get();
                    if(player != null)
                    {
                        // Each refresh schedules the next one with the delay it computes, so the
                        // chain runs until playback stops or the messages are removed.
                        long next = player.refreshCurrentTime();                    
                        player.queueNextRefresh(next);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Posts only while playing. Removing the older messages first keeps at most one refresh
     * pending; the newly obtained message is not queued yet, so it is not removed.
     */
    private void queueNextRefresh(long delay) 
    {
        if (mIsPlaying) 
        {
            Message message = mHandler.obtainMessage(REFRESH_TIME);
            mHandler.removeMessages(REFRESH_TIME);
            mHandler.sendMessageDelayed(message, delay);
        }
    }
    
    /**
     * Returns the delay in ms until the next update. Example: at pos 12300 the next full second is
     * 700 ms away. With dur 240000 and width 480 a pixel takes 500 ms, which is not above 700, so
     * 500 is used. With dur 600000 and width 320 it takes 1875 ms, so 700 is kept.
     */
    private long refreshCurrentTime() 
    {
        long ret = 500;
        
        try
        {
            // The override shows the drag or scan position instead of the playing position.
            long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
            long dur = mService.duration();
            if (pos >= 0 && dur > 0) 
            {
                int progress = (int)(1000 * pos / dur);
                mProgress.setProgress(progress);
            }
            else
            {
                // A negative position or an unknown duration shows a full bar.
                mProgress.setProgress(1000);
            }
            
            // calculate the number of milliseconds until the next full second
            ret = 1000 - (pos % 1000);
            
            // approximate how often we would need to refresh the slider to move it by one pixel 
            int width = mProgress.getWidth();
            // The width is 0 before layout, so 320 px is assumed.
            if (width == 0) 
                width = 320; 
            
            long smoothrefreshtime = dur / width;
            
            // pick a suitable refresh interval based on the progress
            // bar width and the duration of the current track
            if (smoothrefreshtime <= ret) 
            {
                // The interval never drops below 20 ms, however long the bar or short the track.
                if (smoothrefreshtime < 20) 
                    smoothrefreshtime = 20;
                ret = smoothrefreshtime;
            }
        }
        catch(Exception e)
        {
            // Any failure while reading or drawing falls back to a 500 ms retry.
            ret = 500;
        }
        
        return ret;
    }
    
    /**
     * Shows the expanded layout and starts the refresh at once.
     */
    private void expand()
    {
        Container.findViewById(R.id.float_expanded).setVisibility(View.VISIBLE);
        Container.findViewById(R.id.float_collapsed).setVisibility(View.GONE);
        
        mExpanded = true;
        queueNextRefresh(0);
    }
    
    private void collapse()
    {
        // mExpanded is cleared first so that notifyChange does not restart the refresh. Any shown
        // queue is hidden first, which closes its cursor.
        mExpanded = false;
        
        if(mQueueVisible)
        	toggleQueue();
                
        Container.findViewById(R.id.float_expanded).setVisibility(View.GONE);
        Container.findViewById(R.id.float_collapsed).setVisibility(View.VISIBLE);
        
        mHandler.removeMessages(REFRESH_TIME);
    }
    
    /**
     * Showing the queue sets the flag before the loader starts, so that onCursorLoadded keeps the
     * result. Hiding it closes the cursor through releseData.
     */
    private void toggleQueue()
    {
        if(mQueueVisible)
        {
            Container.findViewById(R.id.float_queue_container).setVisibility(View.GONE);
            releseData();
            mQueueVisible = false;
        }
        else
        {
            mQueueVisible = true;
            FloatLoaderTask loader = new FloatLoaderTask(mService, this);
            loader.execute();
            
            Container.findViewById(R.id.float_queue_container).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The adapter is detached from the list before its cursor is swapped out and closed, so the
     * list never reads a closed cursor. Clearing mAdapter makes the next load build a new adapter.
     */
    private void releseData()
    {
        if(mAdapter != null)
        {
            mListView.setAdapter(null);
            
            Cursor data = mAdapter.swapCursor(null);
            if(data != null)
                data.close();
                
            mAdapter = null;
        }
    }
    
    private void releaseUI()
    {
        mCloseButtonMin  = null;
        mCloseButtonMax = null;
        mFullscreenButtonMin = null;
        mFullscreenButtonMax = null;
        mExpandButton = null;
        mCollapseButton = null;
        mQueueButton = null;
        mPrevButtonMin = null;
        mPrevButtonMax = null;
        mNextButtonMin = null;
        mNextButtonMax = null;
        mArtMin = null;
        mTextMin1 = null;
        mTextMax1 = null;
        mTextMin2= null;
        mTextMax2= null;
        mPlayPauseButtonMin = null;
        mPlayPauseButtonMax = null;
        mProgress = null;
        mListView = null;
    }
    
    /**
     * Receives the loaded queue cursor. If the queue is hidden, the cursor is closed. The first
     * load builds the adapter and scrolls to the current queue position, and later loads swap in
     * the new cursor and close the old one.
     */
    public void onCursorLoadded(Cursor c)
    {
        if(mQueueVisible)
        {
            if(mAdapter == null)
            {
                final int cur = mService.getQueuePosition();
                
                mAdapter = new ServiceTrackAdapter(mService, R.layout.track_list_item, c, new String[] { }, new int[] { }, 0);
                mListView.setAdapter(mAdapter);
                mListView.setSelection(cur);
       
            }
            else
            {
                Cursor old = mAdapter.swapCursor(c);
                if(old != null)
                    old.close();
            }
        }
        else
        {
            c.close();
        }
    }
}
