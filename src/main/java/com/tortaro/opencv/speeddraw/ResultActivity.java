/*
 * Runs the scoring step of a timed drawing test. It launches the drawing screen, receives the
 * drawn image, and compares it with the test picture through a native matcher on a background
 * thread. That thread reports to the UI thread only through three handlers: one for dialog text,
 * one for the score label and one for the result image. onStart allocates the Mats and launches
 * the first test. onStop waits for the scoring thread before it releases those Mats. The score and
 * time add into totals held in Utility, and then the next test starts or the activity finishes.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ResultActivity extends Activity {
	static {
		// The native library must be loaded before MatchImages or the other native methods can be
		// called.
		System.loadLibrary("speeddraw_opencv_jni");
	}
	
	public static final String TAG = "SpeedDraw::ResultActivity";
	
	/**
	 * The key under which the drawn image bytes are read from the extras that the drawing screen
	 * returns.
	 */
	public static String DRAWN_IMAGE = "IMAGE_THAT_WAS_DRAWN";
	
	private Mat mPictureMat; // Image to be matched
	private Mat mDrawnMat; // Image drawn by user
	private Mat mMatchedMat; // Comparison result
	private String mMatchResult;
	
	private ImageView mImageView;
	private TextView mResultTextView;
	private ImageButton mNextBtn;
	private ImageButton mExitBtn;
	
	private Thread resultsThread;
	
	private Bitmap bmpDrawn = null;
	private Bitmap bmpMatched = null;
	
	// Timer related stuff
	protected boolean _active = true;
    /**
     * The dismiss thread polls in 100 ms steps, so this gives at most 50 waits before the dialog
     * closes.
     */
    protected int _splashTime = 5000; // time for which the dialog will be displayed
    
    private ProgressDialog mDialog = null;
    
    private Animation rotate = null;
    
    /**
     * Created while the activity is built on the UI thread, so the dialog is always changed on
     * that thread, even when the message comes from the scoring thread.
     */
    final Handler showDialogHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		if(mDialog != null) {
    			mDialog.setMessage(msg.getData().getString("dialogMsg"));
    			if(!mDialog.isShowing()) {
    				mDialog.show();
    			}
    		}
    	}
    };
    
    /**
     * The message content is ignored; the label always shows the running total from Utility.
     */
    final Handler scoreHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		if(mResultTextView!=null) {
    			mResultTextView.setText("Score "+Utility.totalScore);
    		}
    	}
    };
    
    /**
     * An arg1 of 1 shows the matched bitmap on white; any other value puts the test picture
     * resources back. Either way the rotation animation is cleared.
     */
    final Handler imageHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		mImageView.setAnimation(null);
    		if(msg.arg1==1) {	// Calling thread has indicated success in processing images.
	    		mImageView.setBackgroundDrawable(null);
				mImageView.setBackgroundColor(Color.WHITE);
	    		mImageView.setImageBitmap(bmpMatched);
    		}
    		else {
    			mImageView.setImageResource(Utility.matrixResourceID);
    			mImageView.setBackgroundResource(Utility.testResourceID);
    		}
    	}
    };
	
	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Next moves on while Utility.nextTest reports another test, and finishes otherwise;
			// any other button, meaning exit, finishes at once.
			if(v.getId()==mNextBtn.getId()) {
				if(Utility.nextTest())
					nextTest();
				else
					finishTest();
			}
			else {
				finishTest();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result_view);
		
		mNextBtn = (ImageButton) findViewById(R.id.nextBtn);
		mNextBtn.setOnClickListener(mBtnClickListener);
		mNextBtn.setBackgroundColor(Color.BLACK);
		
		mExitBtn = (ImageButton) findViewById(R.id.exitBtn);
		mExitBtn.setOnClickListener(mBtnClickListener);
		mExitBtn.setBackgroundColor(Color.BLACK);
		
		mImageView = (ImageView)findViewById(R.id.resultView);
		mImageView.setBackgroundColor(Color.WHITE);
		
		mResultTextView = (TextView) findViewById(R.id.resultTxt);
		
		// Dialog to display progress and result messages.
		mDialog = new ProgressDialog(this);
		mDialog.setCanceledOnTouchOutside(false);
		
		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// allocate images...
		mPictureMat = new Mat(); 
        mDrawnMat = new Mat(); 
        mMatchedMat = new Mat();
		
		// Only the first start launches a drawing; nextTest clears the flag, so returning from the
		// drawing screen does not launch it again.
		if(Utility.testJustStarted)  {
			nextTest();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The dialog is closed so it is not left open over the stopped activity.
		if(mDialog!=null && mDialog.isShowing())
			mDialog.dismiss();
		
		// The results thread still reads these images, so it ends before they are released.
		try {
			if(resultsThread != null)
				resultsThread.join();
		}
		catch(InterruptedException ex) {
		}
		
		// release images...
		mPictureMat.release(); 
        mDrawnMat.release(); 
		mMatchedMat.release();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the drawing screen means a drawing came back and is ready to be scored.
		if(resultCode == RESULT_OK) {
			Message msg = showDialogHandler.obtainMessage();
			Bundle msgBundle = new Bundle();
			msgBundle.putString("dialogMsg", "Calculating Score. Please wait...");
			msg.setData(msgBundle);
			showDialogHandler.sendMessage(msg);
			
			mImageView.setImageResource(Utility.testResourceID);
			mImageView.startAnimation(rotate);
			_active = true; // a touch on an earlier result dialog does not end this one
			
			// Scoring runs off the UI thread; an exception inside it stops the rotation and is
			// shown in the dialog, which still closes.
			resultsThread = new Thread() {
				public void run() {
					try {
						ProcessResults(requestCode, resultCode, data);
					}
					catch(Exception ex) {
						imageHandler.sendEmptyMessage(0);
						Message msg = showDialogHandler.obtainMessage();
						Bundle msgBundle = new Bundle();
						msgBundle.putString("dialogMsg", ex.toString());
						msg.setData(msgBundle);
						showDialogHandler.sendMessage(msg);
					}
					finally {
						// This locks the scoring thread object itself, because this refers to the
						// anonymous Thread here.
						synchronized(this) {
							Thread dialogDismissThread = new Thread() {
								public void run() {
									try{
										int waited = 0;
										// The wait is counted only while _active is true, so a
										// touch ends the loop on its next check; the finally block
										// closes the dialog either way.
										while(_active && (waited < _splashTime)) {
											sleep(100);
											if(_active) {
												waited += 100;
											}
										}
									}
									catch(InterruptedException ex) {
									}
									finally {
										if(mDialog!=null) {
											mDialog.dismiss();
										}
									}
								}
							};
							dialogDismissThread.start();
						}
					}
				}
			};
			resultsThread.start();
		}
		else if(resultCode == RESULT_FIRST_USER) {
			// Skip this test...
			if(Utility.nextTest())
				nextTest();
			else
				finishTest();
		}
		else {
			// Any other result code cancels the whole run and hands back the intent this activity
			// was started with.
			Intent i = getIntent();
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}
	
	private void ProcessResults(int requestCode, int resultCode, Intent data) {
		// Load the test picture as Mat
        String resultMessage = "";
        try {
        	// This replaces the Mat allocated in onStart. If loading fails, the earlier Mat is
        	// kept and the exception text becomes the dialog message.
        	mPictureMat = Utils.loadResource(this, Utility.testResourceID, Imgcodecs.IMREAD_COLOR);
        }
        catch(Exception ex) {
        	resultMessage = ex.getMessage();
        }

        // Read user drawn image from intent.
        Bundle userDrawnBundle = data.getExtras();
		// The drawing arrives as encoded bytes under DRAWN_IMAGE and is decoded with the shared
		// Utility options.
		byte[] userDrawnBytes = userDrawnBundle.getByteArray(ResultActivity.DRAWN_IMAGE);
		bmpDrawn = BitmapFactory.decodeByteArray(userDrawnBytes, 0, userDrawnBytes.length, Utility.bmpOptions);
		
		mDrawnMat = Utils.bitmapToMat(bmpDrawn); // convert bitmap to Mat. Utils takes care of all parameters.

		// Find comparison of both images.
		
		Log.d(TAG, "COMPARING IMAGES ["+mPictureMat.width()+","+mPictureMat.height()+"]["+mDrawnMat.width()+","+mDrawnMat.height()+"]");
		
	  	// On a size mismatch both sizes are shown in the dialog, and the drawing is then scaled to
	  	// the picture's size so the matcher gets equal dimensions.
	  	if(mPictureMat.cols() != mDrawnMat.cols() || mPictureMat.rows() != mDrawnMat.rows()) {
                Message sizeMsg = showDialogHandler.obtainMessage();
                Bundle sizeBundle = new Bundle();
                sizeBundle.putString("dialogMsg", "ERROR COMPARING IMAGES ["+mPictureMat.width()+","+mPictureMat.height()+"]["+mDrawnMat.width()+","+mDrawnMat.height()+"]");
                sizeMsg.setData(sizeBundle);
                showDialogHandler.sendMessage(sizeMsg);
                // The drawing is brought to the size of the picture.
                Imgproc.resize(mDrawnMat, mDrawnMat, mPictureMat.size());
        }

        // The native matcher writes its visual result into mMatchedMat through the Mat addresses
        // and returns text; a result starting with NONE gives no score.
        mMatchResult = MatchImages(mPictureMat.getNativeObjAddr(), mDrawnMat.getNativeObjAddr(), mMatchedMat.getNativeObjAddr());
        if(!mMatchResult.startsWith("NONE")) {
        	try {
        		// A result that is not a number is caught below, and its message becomes the
        		// dialog text.
        		float distance = Float.parseFloat(mMatchResult);
        		// maximum score 1000 points
        		// The native value is taken as a distance: 0.25 gives 1000 - 250 = 750; values
        		// above 1 clamp to 0.
        		long testScore = 1000 - (long) (1000 * distance);
        		if(testScore < 0)
        			testScore = 0;

        		resultMessage = "Score " + testScore + "/1000";
				
        		Utility.totalScore += testScore;
        		// testTime is added to the total as it stands, but it is passed to setTestResults
        		// divided by 1000.
        		Utility.totalTime += Utility.testTime;
        		
        		Utility.setTestResults((Utility.testTime/1000), testScore, bmpDrawn);

        		Message msg = scoreHandler.obtainMessage();
        		// arg1 is set here, but scoreHandler does not read it.
        		msg.arg1 = 1;
        		scoreHandler.sendMessage(msg);
        	}
        	catch(Exception ex) {
        		resultMessage = ex.getMessage();
        	}
        }

		// The bitmap gets the matched Mat's size; whether matToBitmap succeeds decides whether the
		// handler shows it or restores the test picture.
		bmpMatched = Bitmap.createBitmap(mMatchedMat.width(), mMatchedMat.height(), Bitmap.Config.ARGB_8888);
		Message msg = imageHandler.obtainMessage();
		if(Utils.matToBitmap(mMatchedMat, bmpMatched))	
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		imageHandler.sendMessage(msg);
		
		// The final dialog text is the score, an error message, or empty when the result started
		// with NONE and nothing failed.
		msg = showDialogHandler.obtainMessage();
		Bundle msgBundle = new Bundle();
		msgBundle.putString("dialogMsg", resultMessage);
		msg.setData(msgBundle);
		showDialogHandler.sendMessage(msg);
	}

	// A touch stops the timer, so the result dialog is dismissed at once
	public boolean onTouchEvent(MotionEvent event){
		// Only ACTION_DOWN stops the timer, but returning true consumes every touch event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}
	
	private void nextTest() {
		Utility.testJustStarted = false;
		Intent i = new Intent(this.getApplicationContext(), DrawActivity.class);
		// Request code 1; the drawing screen's result comes back through onActivityResult.
		startActivityForResult(i, 1);
	}
	
	private void finishTest() {
		Intent i = getIntent();
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * These native entry points take Mat addresses; only MatchImages is called in this class.
	 */
	public native void ExtractSurf(long matAddrGr1, long matAddrGray);
	public native void FindFeatures(long matAddrGr1, long matAddrGray);
	public native String MatchImages(long addr1, long addr2, long matOut);
}
