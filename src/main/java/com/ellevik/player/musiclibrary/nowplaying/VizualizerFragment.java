/*
 * Draws a dotted spectrum bar from the audio FFT. onCreateView starts a background HandlerThread.
 * Once layout has measured the container, the band count and dot size are set, and RefreshHandler
 * turns each FFT capture into that many smoothed levels from 0 to 10, handing them to the view via
 * onUpdateVizualizer. mIsPlaying, taken from MusicUtils on play-state events, and mIsPaused, set
 * by the lifecycle, gate queueNextRefresh. While both allow it, each frame queues the next after
 * RefreshInterval; otherwise a zero array is drawn. onDestroyView and stop quit the thread's
 * looper.
 */
package com.ellevik.player.musiclibrary.nowplaying;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.classes.VisualizerUtils;
import com.ellevik.player.musiclibrary.MusicServiceActivity;
import com.ellevik.player.uicomponents.SimpleVisualizerView;

import java.lang.ref.WeakReference;

public class VizualizerFragment extends Fragment implements MusicServiceActivity.MusicEventListener {

	private static final int REFRESH = 1;
	/**
	 * Delay in milliseconds between frames, passed to sendMessageDelayed.
	 */
	public final static int RefreshInterval = 20;
	/**
	 * Zero until layout runs; the zero-level draw in queueNextRefresh is skipped while it is zero.
	 */
	private int NumberOfBands = 0;
	private RefreshHandler mHandler;
	private SimpleVisualizerView mVizualizerView;
	private boolean mIsPlaying = false;
	/**
	 * Starts true so nothing refreshes before onResume.
	 */
	private boolean mIsPaused = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onDestroyView ends this thread, so each new view starts its own.
		final HandlerThread thread = new HandlerThread("MusVizHandler", 9);
		thread.start();
		// Zero bands: REFRESH does nothing until setNumberOfBands supplies a size.
		mHandler = new RefreshHandler(this, thread.getLooper(), 0);
		final View view = inflater.inflate(R.layout.audio_player_vizualizer, null);
		final Activity activity = getActivity();
		mVizualizerView = (SimpleVisualizerView)view.findViewById(R.id.visualizerView);
		Utils.doAfterLayout(view, new Runnable() {
			public void run() {
				final View container = activity.findViewById(R.id.vizualizer_container);
				int size = container.getWidth();
				size -= activity.getResources().getDimensionPixelSize(R.dimen.vizualizer_dotbar_padding);
				// A container hidden or not wider than the padding still gets one band.
				if(size < 3)
					size = 3;
				// Example: 1000 px after padding gives divider 20, 50 bands, blocksize 20, dot 13
				// and a 1000×200 view; 3 px gives divider 3, one band, blocksize 3.
				int divider = size / 50;
				if(divider == 0)
					divider = 3;
				NumberOfBands = (int)Math.floor(size / divider);
				int blocksize = (int)Math.floor(size / NumberOfBands);
				
				//Set the dot shape params
				int dotsize = (int)Math.floor(blocksize / 1.5);
				mVizualizerView.setVizualiserParams(dotsize, blocksize);
				
				int realwidth = NumberOfBands * blocksize;
				int realheight = blocksize * 10;
				
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realwidth, realheight);
				mVizualizerView.setLayoutParams(params);
				
				mHandler.setNumberOfBands(NumberOfBands);
				UpdateState();
			}
		});
        ((MusicServiceActivity)getActivity()).registerMusicListener(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mIsPaused = false;
		if(mIsPlaying)
			queueNextRefresh(0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mIsPaused = true;
		// Turns off capture while paused; onResume restarts the refresh chain.
		if(mIsPlaying)
			VisualizerUtils.setEnabled(false);
	}
	
	@Override
	public void onDestroyView() {
		mVizualizerView.stop();
		mHandler.removeMessages(REFRESH);
        ((MusicServiceActivity)getActivity()).unregisterMusicListener(this);
        VisualizerUtils.setEnabled(false);
        // This ends the HandlerThread started in onCreateView.
        mHandler.getLooper().quit();
		super.onDestroyView();
	}
	
	public void onUpdateVizualizer(int[] bandlevels) {
		// Skips drawing while the activity is finishing or recreating.
		if(mVizualizerView != null && getActivity() != null && !getActivity().isFinishing() && !getActivity().isChangingConfigurations())
			mVizualizerView.updateVisualizer(bandlevels);
	}


    private static final class RefreshHandler extends Handler {
        
    	private int[] mData = null;
    	private final WeakReference<VizualizerFragment> mAudioVizualizer;

        public RefreshHandler(VizualizerFragment vizualizer, Looper looper, int numbands) {
        	super(looper);
        	mAudioVizualizer = new WeakReference<VizualizerFragment>(vizualizer);
        	if(mData == null)
        		mData = new int[numbands];
        }
        
        public void setNumberOfBands(int numbands) {
        	mData = new int[numbands];
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:                	
                	// With no bands nothing is drawn or re-queued, so the chain stops until
                	// queueNextRefresh runs again.
                	if(mData.length != 0) {
                		final byte[] Fft = new byte[Visualizer.getCaptureSizeRange()[1]];
                		if(!VisualizerUtils.getFFT(Fft)) {
        					onJobDone(false);
                			break;
                		} 

        				// A zero result would divide by zero below, so the frame is skipped but
        				// the next refresh is still queued.
        				int samplingrate = VisualizerUtils.getSamplingRate() / 1000;
        				if(samplingrate == 0) {
        					onJobDone(false);
        					break;
        				}
                		int[] Levels = new int[mData.length];

            			// Example: 1024 bytes at 44100 gives startbin 5 and lastusedbin 116; with
            			// 50 bands Step is 4, so i runs 10, 14, … and the loop breaks once 50
            			// levels are filled.
            			int startbin = (Fft.length * 500 / samplingrate) / 2;
            			int lastusedbin = (Fft.length * 10000 / samplingrate) / 2;
            	
            			int Step = (int)Math.floor((lastusedbin - startbin) / mData.length) * 2;
            			int starpos = startbin *2;
            			int lastpos = lastusedbin * 2;
            			int Avglevel = 0;
            			int cnt = 0;
                		for(int i = starpos; i <= lastpos; i += Step) {
                			final byte rfk = Fft[i];
                			final byte ifk = Fft[i+1];			
                			// The bytes at i and i+1 are taken as a real/imaginary pair. A zero
                			// pair gives negative infinity, which ends up as a negative int and is
                			// clamped to 0 below.
                			int dbValue = (int) (10*Math.log10((rfk*rfk + ifk*ifk)));
                			float multiplier;
                			// The first quarter of bands gets 0.4, the second quarter 0.5 and the
                			// rest 0.6.
                			if(cnt < mData.length / 4)
                				multiplier = 0.4f;
                			else if(mData.length / 4 <= cnt && cnt < mData.length /2)
                				multiplier = 0.5f;
                			else
                				multiplier = 0.6f;
                			int BandLevel = (int)Math.floor(dbValue * multiplier);
                			if(BandLevel < 0)
                				BandLevel = 0;
                			Avglevel += BandLevel;
                			if(cnt >= mData.length)
                				break;
                			Levels[cnt] = BandLevel;
                			cnt ++;
                		}
                		
                		Avglevel /= cnt;
                		float scalefactor;
                		// Example: an average of 14 gives factor 0.5, pulling the average down to
                		// about 7; averages of 7 or less are left unscaled.
                		if(Avglevel > 7)
                			scalefactor = (float)7/Avglevel;
                		else
                			scalefactor = 1.0f;
                		
                		for(int i = 0; i < mData.length; i++) {
                			int BandLevel = (int)(Levels[i]*scalefactor);
                			// The cap of 10 matches the view height of ten blocks.
                			if(BandLevel > 10)
                				BandLevel = 10;
                			Levels[i] = BandLevel;
                    		// Averages with the previous frame: previous 8 and new 4 store 6.
                    		mData[i] = (mData[i] + Levels[i]) / 2;     			
                		}
                		
        				onJobDone(true);
                	}
                    break;
                default:
                	break;
            }
        }
        
        /**
         * Runs on the handler thread. A collected fragment ends the chain; otherwise the next
         * refresh is queued even after a failed capture.
         */
        private void onJobDone(boolean result) {
        	final VizualizerFragment vizualizer = mAudioVizualizer.get();
        	if(vizualizer != null) {
        		if(result)
        			vizualizer.onUpdateVizualizer(mData);
    			vizualizer.queueNextRefresh(RefreshInterval);
        	}
        }

    }
    
	private void queueNextRefresh(long delay) {
		if(!mIsPaused && mIsPlaying) {
			VisualizerUtils.setEnabled(true);
			final Message message = mHandler.obtainMessage(REFRESH);
			// Removes any pending REFRESH so only one frame is ever queued.
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(message, delay);
		} else if(!mIsPaused && !getActivity().isFinishing() && !getActivity().isChangingConfigurations() && NumberOfBands != 0)
			onUpdateVizualizer(new int[NumberOfBands]);
	}


	public void UpdateState() {
		final PlayerFragment playerFragment = (PlayerFragment)getParentFragment();
		// Skipped while the parent animates.
		if(playerFragment == null || !playerFragment.isAnimating()) {
			mIsPlaying = MusicUtils.isPlaying();
			queueNextRefresh(0);
		}
	}
	
	public void stop() {
		// After this both flags are false, so queueNextRefresh sends no more frames.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.getLooper().quit();
		mVizualizerView.stop();
		mIsPaused = true;
		mIsPlaying = false;
	}


	@Override
	public void dispatchServiceBound() {
		UpdateState();
	}


	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		if("com.ellevik.player.ncs.playstatechanged".equals(what))
			UpdateState();
	}
}
