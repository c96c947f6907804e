/*
 * Runs a timed drawing screen that opens in a viewing mode, showing the Utility.testResourceID
 * picture with its title. The toggle button switches to a drawing mode over
 * Utility.matrixResourceID and adds pen, eraser, undo, redo and finish buttons to the button row.
 * Each start resets Utility.startTime and launches a clock thread, which posts the elapsed seconds
 * through threadHandler to the clock view every 100 ms. Finish encodes the canvas as PNG bytes
 * into the launching intent and returns OK, next returns RESULT_FIRST_USER, and back returns
 * RESULT_CANCELED. Finish and next clear the run flag themselves, while back leaves that to
 * onStop.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sdraw.AbstractSettingView;
import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.sdraw.SettingView;

import java.io.ByteArrayOutputStream;

/**
 * Implements Runnable so the activity itself is the body of the clock thread; run compares mThread
 * with the current thread to know whether it is still the live clock.
 */
public class DrawActivity extends Activity implements Runnable {
	public static final String TAG = "SpeedDraw::DrawActivity";
	private CanvasView mCanvasView;
	private SettingView mSettingView;
	
	private ImageButton mToggleBtn;
    private ImageButton mPenBtn;
    private ImageButton mEraserBtn;    
    private ImageButton mRedoBtn;
    private ImageButton mUndoBtn;
    private ImageButton mFinishBtn;
    private ImageButton mNextBtn;
    private TextView mClockView;
    private TextView mTitleView;
    private LinearLayout mLinearLayout;
    private PenSettingInfo defPenSettings;
    /**
     * Shared by the UI thread and the clock thread: run sets it true when it begins, and onStop,
     * finish, next and any exception in the loop set it false.
     */
    private boolean mThreadRun;
    private ProgressDialog mDialog;    
    /**
     * The newest clock thread; an older thread whose loop finds another thread here exits.
     */
    private Thread mThread;
    protected boolean _active = true;
    protected int _splashTime = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.draw_view);
		
		mToggleBtn = (ImageButton) findViewById(R.id.toggleBtn);
        mPenBtn = (ImageButton) findViewById(R.id.settingBtn);
        mEraserBtn = (ImageButton) findViewById(R.id.eraseBtn);
		mUndoBtn = (ImageButton) findViewById(R.id.undoBtn);
        mRedoBtn = (ImageButton) findViewById(R.id.redoBtn);
        mFinishBtn = (ImageButton) findViewById(R.id.finishBtn);
        mToggleBtn.setOnClickListener(mBtnClickListener);
        mPenBtn.setOnClickListener(mBtnClickListener);
        mEraserBtn.setOnClickListener(mBtnClickListener);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
        mFinishBtn.setOnClickListener(mFinishBtnClickListener);
        
        mNextBtn = (ImageButton) findViewById(R.id.nextBtn);
        mNextBtn.setOnClickListener(mNextBtnClickListener);
        
        mCanvasView = (CanvasView) findViewById(R.id.canvas_view);
        mSettingView = (SettingView) findViewById(R.id.setting_view);
        
        mCanvasView.setSettingView(mSettingView);
        // Undo and redo buttons follow the canvas history through historyChangeListener.
        mCanvasView.setOnHistoryChangeListener(historyChangeListener);
        
        mSettingView.setOnSettingChangeListener(settingChangeListener);
        
        // One settings object is reused by every start; onStart sets its width to 25 and hands it
        // to the canvas.
        defPenSettings = new PenSettingInfo();
        
        mClockView   			 = (TextView) findViewById(R.id.theClock);
        mTitleView			 	 = (TextView) findViewById(R.id.imageTitle);
		
        // Shown by finish and next, and dismissed in onDestroy if it is still visible.
        mDialog                  = new ProgressDialog(this);
        mDialog.setCanceledOnTouchOutside(true);
        
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (mTitleView.getParent() == null) // Stopped in drawing mode: the toggle brings the title back
			mBtnClickListener.onClick(mToggleBtn);
		defPenSettings.setPenWidth(25);
		
		// The background's bitmap is shared through the resource cache, so it is dropped here, not
		// recycled: a recycled bitmap would break every later load of the same picture.
		if( mCanvasView.getBackground() != null) // If the background is already set
		{
			mCanvasView.setBackgroundDrawable(null);
		}
		
		// Set the default pen size to 25
        mCanvasView.setPenSettingInfo(defPenSettings);
        
        // Set the image to be drawn as the background
		mCanvasView.setBackgroundResource(Utility.testResourceID);
		// Full opacity here undoes the alpha of 100 that the toggle's viewing branch sets, so a
		// restart through the toggle call above still shows the picture unfaded.
		mCanvasView.getBackground().setAlpha(255);
		
		// Set the colors or buttons to default
		mToggleBtn.setBackgroundColor(Color.WHITE);
		mPenBtn.setBackgroundColor(Color.WHITE);
		mEraserBtn.setBackgroundColor(Color.WHITE);
		mUndoBtn.setBackgroundColor(Color.WHITE);
		mRedoBtn.setBackgroundColor(Color.WHITE);
		mNextBtn.setBackgroundColor(Color.WHITE);
		mFinishBtn.setBackgroundColor(Color.WHITE);
		
        mToggleBtn.setEnabled(true);
        // A disabled pen button marks viewing mode, and the toggle listener reads that state to
        // choose its branch.
        mPenBtn.setEnabled(false);
        mEraserBtn.setEnabled(false);
        mCanvasView.setVisibility(View.VISIBLE);
       
        mCanvasView.setDrawable(false); // Set the drawing canvas as not enabled by default
         
        mTitleView.setText(Utility.testTextResourceID); // Set the text in the title bar
        
        mLinearLayout = (LinearLayout) mTitleView.getParent(); // Get the linear layout
        
        // The drawing-only buttons leave the row here, and the toggle listener inserts them again
        // at indices 2 to 6.
        mLinearLayout.removeView(mPenBtn);
        mLinearLayout.removeView(mEraserBtn);
        mLinearLayout.removeView(mUndoBtn);
        mLinearLayout.removeView(mRedoBtn);
        mLinearLayout.removeView(mFinishBtn);

        mUndoBtn.setEnabled(false);
        mRedoBtn.setEnabled(false);
        mFinishBtn.setEnabled(false);
        // Elapsed time counts from here, and run recomputes Utility.testTime from this value on
        // every tick.
        Utility.startTime = System.currentTimeMillis();
        Utility.testTime  = 0;
        
        // A new clock thread is started on each start; stop, the finish and next buttons or an
        // exception set the run flag false, and a thread replaced by a newer one ends as well.
        mThread = new Thread(this);
		mThread.start();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	 @Override
	protected void onPause()
	{
		super.onPause();	
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		mThreadRun = false; // onStart starts a new clock thread
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing a dialog that is still showing keeps its window from outliving the activity.
		if ( mDialog != null && mDialog.isShowing() )
		{
			mDialog.dismiss();
		}		
		
		mCanvasView.setBackgroundDrawable(null);
		mCanvasView.clearAll();
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed()
    {	
		// Back button has been pressed
		Intent i = this.getIntent();
		// The launching intent goes back unchanged with RESULT_CANCELED, and the clock stops
		// through onStop.
		setResult(RESULT_CANCELED, i);
		finish();
    }
    
    private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {

            // The view is compared by identity with the stored buttons; any other view only
            // refreshes the two buttons.
            if (v == mUndoBtn){
                mCanvasView.undo();
            }else if(v == mRedoBtn){
                mCanvasView.redo();
            }
            
            // Re-reading the canvas history after the step disables whichever action is no longer
            // available.
            mUndoBtn.setEnabled(mCanvasView.isUndoable());
            mRedoBtn.setEnabled(mCanvasView.isRedoable());
        }
    };        
    
    private View.OnClickListener mFinishBtnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			mDialog.setMessage("Preparing image. Please wait...");
	        mDialog.show();
	        // Clearing the flag ends the clock's updates of Utility.testTime within one 100 ms
	        // tick.
	        mThreadRun = false;
	        final Intent intent = getIntent();
	        // A white background gives the saved PNG an opaque backing behind the strokes. It is
	        // set here, on the UI thread, as views may only be touched from this thread.
	        mCanvasView.setBackgroundColor(Color.WHITE);
	        Thread worker = new Thread() {
	            public void run() {
	            	try {
	            		ByteArrayOutputStream bs = new ByteArrayOutputStream();
	            		boolean drawnOnly =  false;
	            		// getBitmap is called with drawnOnly false; PNG is lossless, so the
	            		// quality argument of 50 does not alter the pixels.
	            		mCanvasView.getBitmap(drawnOnly).compress(Bitmap.CompressFormat.PNG, 50, bs);
	            		// The bytes ride back in the launching intent under
	            		// ResultActivity.DRAWN_IMAGE, and an exception before this line leaves the
	            		// extra unset.
	            		intent.putExtra(ResultActivity.DRAWN_IMAGE, bs.toByteArray() );
	            		
	            	} catch (Exception e) {
	            		e.printStackTrace(); // no image: the result below is then a cancel
					} finally {
					   // Inside run, this is the worker thread, the same object the UI thread
					   // joins below; the join returns once run ends, even if encoding fails.
					   synchronized (this) {
		                   notifyAll();    
		               }
					}
	            }
	        };
	        worker.start();
	        // Blocks the UI thread until the worker has ended, so the result is set only after the
	        // extra is written, and is OK only if it was.
	        synchronized (worker) {
	            try {
	                worker.join();
	            } catch (Exception e) {
	                // do nothing
	            } 
	        } 
	        setResult(intent.hasExtra(ResultActivity.DRAWN_IMAGE) ? RESULT_OK : RESULT_CANCELED, intent);
	        finish();
	        
		}
	}; 
    
    private View.OnClickListener mNextBtnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			mDialog.setMessage("Cancelling image. Please wait...");
	        mDialog.show();
	        mThreadRun = false;
	        final Intent intent = getIntent();
	        // RESULT_FIRST_USER sets this outcome apart from finish (OK or CANCELED) and back
	        // (CANCELED), and no image extra is added.
	        setResult(RESULT_FIRST_USER, intent);
	        finish();
	        
		}
	};
    
    /**
     * Shared by the toggle, pen and eraser buttons; the toggle branch swaps the row between
     * viewing and drawing buttons, and onStart also calls it directly to leave drawing mode.
     */
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            if (v.getId() == mToggleBtn.getId()) {
                
                // A disabled pen button means viewing mode, so switch to drawing mode
            	if(!mPenBtn.isEnabled())
            	{
            		mCanvasView.setDrawable(true);
                    mPenBtn.setEnabled(true);
                    mEraserBtn.setEnabled(true);
                        
                    mUndoBtn.setEnabled(mCanvasView.isUndoable());
                    mRedoBtn.setEnabled(mCanvasView.isRedoable());
                    
                    // Drawing mode shows the matrix resource at full opacity behind the strokes.
                    mCanvasView.setBackgroundResource(Utility.matrixResourceID);
                    mCanvasView.getBackground().setAlpha(255);
                
                    mCanvasView.setVisibility(View.VISIBLE);
                    
                    // Title and next are removed before the inserts, so the first two children of
                    // the row stay in place and pen, eraser, undo, redo and finish take indices 2
                    // to 6 in that order.
                    mLinearLayout.removeView(mTitleView);
                    mLinearLayout.removeView(mNextBtn);
                    
                    mToggleBtn.setImageResource(R.drawable.view_raised);
                    mFinishBtn.setEnabled(true);
            		mLinearLayout.addView(mPenBtn, 2);
                    mLinearLayout.addView(mEraserBtn,3);
                    mLinearLayout.addView(mUndoBtn,4);
                    mLinearLayout.addView(mRedoBtn,5);
                    mLinearLayout.addView(mFinishBtn,6);
            	}
                else
                {
                	mCanvasView.setDrawable(false);
                    mPenBtn.setEnabled(false);
                    mEraserBtn.setEnabled(false);
                        
                    mUndoBtn.setEnabled(false);
                    mRedoBtn.setEnabled(false);
                    
                
                    mCanvasView.setBackgroundResource(Utility.testResourceID);
                    // An alpha of 100 out of 255 fades the reference picture in viewing mode.
                    mCanvasView.getBackground().setAlpha(100);
                
                    mCanvasView.setVisibility(View.VISIBLE);
                    
                    mLinearLayout.addView(mTitleView, 2);
                    mLinearLayout.addView(mNextBtn,3);
                    
                    mToggleBtn.setImageResource(R.drawable.draw_raised);
                    mFinishBtn.setEnabled(false);
                    
                    mLinearLayout.removeView(mPenBtn);
                    mLinearLayout.removeView(mEraserBtn);
                    mLinearLayout.removeView(mUndoBtn);
                    mLinearLayout.removeView(mRedoBtn);
                    mLinearLayout.removeView(mFinishBtn);
                }
            } else if (v.getId() == mPenBtn.getId()) {
                // Mode 1 is the pen and mode 2 the eraser, and the same numbers pick the matching
                // settings panel below.
                mCanvasView.changeModeTo(1);
                
                mPenBtn.setSelected(true);
                mEraserBtn.setSelected(false);
                
                // A second press while panel 1 is open closes it; otherwise panel 1 opens.
                if (mPenBtn.isSelected()) {
                    if (mSettingView.isShown(1)) {
                        mSettingView.closeView();
                    } else {
                        mSettingView.showView(1);
                    }
                } else {
                    if (mSettingView.isShown(2)) {
                        mSettingView.closeView();
                    }
                }
            } else if (v.getId() == mEraserBtn.getId()) {
                mCanvasView.changeModeTo(2);
                
                mEraserBtn.setSelected(true);
                mPenBtn.setSelected(false);

                // Same toggling as the pen button, but for panel 2.
                if (mEraserBtn.isSelected()) {
                    if (mSettingView.isShown(2)) {
                        mSettingView.closeView();
                    } else {
                        mSettingView.showView(2);
                    }
                } else {
                    if (mSettingView.isShown(1)) {
                        mSettingView.closeView();
                    }
                }
            } 
        }
    };

    /**
     * Created on the UI thread, so handleMessage runs there and may set the clock text, which run
     * cannot touch from its own thread.
     */
    private Handler threadHandler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) 
        {             
            String clockStr = msg.getData().getString("clockUpdate");
            mClockView.setText(clockStr);
        } 
    }; 
 
    /**
     * Only writes each change to the debug log; no state of this activity changes.
     */
    private AbstractSettingView.SettingChangeListener settingChangeListener = new AbstractSettingView.SettingChangeListener() {

        public void onPenTypeChanged(int penType) {
            // Type codes 0 to 3 map to solid, brush, pencil and highlighter, and any other code is
            // not logged.
            if (penType == 1) {
                Log.d(TAG, "Pen Type = Brush");
            } else if (penType == 2) {
                Log.d(TAG, "Pen Type = Pencil");
            } else if (penType == 0) {
                Log.d(TAG, "Pen Type = Solid");
            } else if (penType == 3) {
                Log.d(TAG, "Pen Type = Hilighter");
            }
        }   
        
        public void onPenWidthChanged(int penWidth) {
            Log.d(TAG, "Pen Width = " + penWidth);
        }
        
        public void onPenAlphaChanged(int penAlpha) {
            Log.d(TAG, "Pen Alpha Color = " + penAlpha);
        }
        
        public void onColorChanged(int penColor) {
            Log.d(TAG, "Pen RGB Color = (" + Color.red(penColor) + ", " + Color.green(penColor) + ", " + Color.blue(penColor) + ")"); 
        }

        public void onClearAll() {
            Log.d(TAG, "Canvas Clear All!");
        }
        
        public void onEraserWidthChanged(int eraserWidth) {
            Log.d(TAG, "Eraser Width = " + eraserWidth);
        }
    };

    
    /**
     * Keeps undo and redo enabled exactly when the canvas reports them available.
     */
    private CanvasView.OnHistoryChangeListener historyChangeListener = new CanvasView.OnHistoryChangeListener() {
        
        public void onHistoryChanged(boolean undoable, boolean redoable) {
            mUndoBtn.setEnabled(undoable);
            mRedoBtn.setEnabled(redoable);
        }
    };


	public void run() {
		/*************************************************************/
		/* This method runs the thread that updates the clock display*/ 
		/*************************************************************/
		mThreadRun = true;
		// Milliseconds between ticks, so the shown seconds lag real time by about a tenth of a
		// second.
		long clockUpdateInterval = 100;
		
		Log.i(TAG, "Starting processing thread");
		// Both checks are needed: the flag stops the loop on stop or finish, but a newer thread
		// sets it true again, so only the identity check ends an older clock.
		while (mThreadRun && mThread == Thread.currentThread()) {
			try {
				Utility.testTime = System.currentTimeMillis() -   Utility.startTime;
				// For example, 12,345 ms since start shows "12s", and from 10,000,000 ms (10,000
				// s) on, five asterisks are shown instead.
				Bundle b = new Bundle();
				if(Utility.testTime<10000000L)// Very long times are not printed
					b.putString("clockUpdate", Long.toString(Utility.testTime/1000)+'s'); 
				else
					b.putString("clockUpdate", "*****");
					
				Message msg = new Message(); 
				msg.setData(b);
				// A fresh Message and Bundle each tick carry the text to threadHandler on the UI
				// thread.
				threadHandler.sendMessage(msg);
				Thread.sleep(clockUpdateInterval);

				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including an interrupt during the sleep, ends this clock.
				mThreadRun = false;
			}
		}
	}
}
