/*
 * Shows a list of six drawing categories, starts a timed test for the tapped one and, when the
 * test screen returns, offers to upload the drawings. A tap calls Utility.startTest with the row
 * index and opens ResultActivity with request code 0. On return, onActivityResult sums the draw
 * times of the current category's test cases; a positive sum updates the score and time labels and
 * asks about uploading. Yes either opens Preferences with request code 1 when no Username is
 * stored, whose return starts the upload, or uploads at once. emailResults mails each drawn case
 * on a worker thread and reports progress to the dialog through threadHandler.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class CategoryListActivity extends Activity {
	private ImageButton mHelpBtn, mBlogBtn, mSettingsBtn;
	private TextView mScoreView, mTimeView;
	
	private Activity mainActivity;
	
    /**
     * Row labels for the list; emailResults also reads elements[Utility.testCategoryID] as the
     * category name in each mail, so an index must name the same category here and in Utility.
     */
    private String[] elements = { 
    		"Shapes",
    		"Fruit",
    		"Landmarks",
    		"Art",
    		"People",
    		"Transport"
	};
    
    private ListView lv; 
    
    protected ProgressDialog mDialog;
    /**
     * Set true when the upload thread starts and cleared in its finally block, so it is false once
     * the thread ends, whether the loop completed or was interrupted.
     */
    protected boolean _active = true;
    protected int _splashTime = 120000; // 2 minutes
    
    private OnItemClickListener mClickListener = new OnItemClickListener() {
    	
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
           
        	Utility.testJustStarted = true;
      	    // The adapter row id is the row position, used as the category index, so the row order
      	    // must match the testMatrix category order.
      	    Utility.startTest((int) id);

      	    // Request code 0 makes onActivityResult take its result branch rather than the
      	    // upload-after-settings branch used for code 1.
      	    Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
    	 	startActivityForResult(intent, 0);
        } 
    };
    
    /**
     * Created as a field of the activity, so its messages are handled on the UI thread; the upload
     * thread sends text under the key "msgUpdate" here instead of touching mDialog itself.
     */
    private Handler threadHandler = new Handler()
    {
		public void handleMessage(Message msg)
		{
			mDialog.setMessage(msg.getData().getString("msgUpdate"));
		}
    };
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
             	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         	    
         	    // A missing Username reads as the default "", so both missing and blank names
         	    // defer the upload until Preferences returns with request code 1.
         	    if ("".equals(preferences.getString("Username", ""))){
         	    	Intent settingsActivity = new Intent(getBaseContext(),
                        Preferences.class);
        	    	startActivityForResult(settingsActivity,1);        	    	
         	    }
         	    else {
         	       	dialog.dismiss();
         	        emailResults();        	  
         	    }
            	
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //for removing title bar
        setContentView(R.layout.category_view);
          
            lv = (ListView)findViewById(R.id.categoryListView);            
            lv.setAdapter(createAdapter());
            lv.setOnItemClickListener(mClickListener);
      	    TextView title = (TextView)findViewById(R.id.categoryTitle);      	    
      	    title.setText(R.string.categories);
            
            mScoreView = (TextView) findViewById(R.id.score);
            mScoreView.setText("Score 0000");
            
            mTimeView = (TextView) findViewById(R.id.time);           
            mTimeView.setText("Time 0s");
            
            mHelpBtn = (ImageButton) findViewById(R.id.helpBtn);
            mHelpBtn.setOnClickListener(mBtnClickListener);
            mHelpBtn.setBackgroundColor(Color.BLACK);
            
            mBlogBtn = (ImageButton) findViewById(R.id.blogBtn);
            mBlogBtn.setOnClickListener(mBtnClickListener);
            mBlogBtn.setBackgroundColor(Color.BLACK);
            
            mSettingsBtn = (ImageButton) findViewById(R.id.settingsBtn);
            mSettingsBtn.setOnClickListener(mBtnClickListener);
            mSettingsBtn.setBackgroundColor(Color.BLACK);

            
    		mainActivity = this;
    }
        
    /**
     * The drawable array is matched to elements by position, so both must hold six entries in the
     * same order; each row is built from the categories layout using its text1 and image1 views.
     */
    protected ImageAdapter createAdapter() {

    	ImageAdapter adapter = new ImageAdapter(this, R.layout.categories, R.id.text1, R.id.image1, elements,
    					new int[] {
		                    R.drawable.shapes, R.drawable.fruit,
		                    R.drawable.landmarks, R.drawable.art,
		                    R.drawable.people, R.drawable.transport
		                });
    	return adapter;
    }
    
    @Override
	protected void onStart() {
		super.onStart();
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
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private OnClickListener mBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Buttons are told apart by view id, so the three ids in category_view must differ.
			if (v.getId() == mHelpBtn.getId()) {			
				startActivity(new Intent(getApplicationContext(), HelpActivity.class));
			}
			else if (v.getId() == mSettingsBtn.getId()) {
				startActivity(new Intent(getApplicationContext(), Preferences.class));
			}
			else if (v.getId() == mBlogBtn.getId()) {
				Utility.openURL(mainActivity, getResources().getString(R.string.blogurl));
			}
		}
	};
	
    private void emailResults(){
          	       
    	// Touching outside closes the dialog, but the worker thread keeps uploading and later
    	// calls dismiss and setMessage on it.
    	mDialog = new ProgressDialog(this);
    	mDialog.setCanceledOnTouchOutside(true);
    	mDialog.setMessage("Uploading. Please wait...");
    	mDialog.show();
    	
    	Thread uploadThread = new Thread() {
    			@Override
    			public void run() {    	    		    				
    				_active = true;    					
    				
    				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    				
    				try {
    					// Walks every test case of the current category but mails only those with
    					// drawTime above zero; with five cases of which two were drawn, two mails
    					// and two progress messages are sent.
    					for (int i=0; i< Utility.testMatrix[Utility.testCategoryID].length; i++){    						
    						TestCase t = Utility.testMatrix[Utility.testCategoryID][i];    						
    						
    						if (t.drawTime>0) { 
    							//upload to the email address
    							String mailReturnStr = Utility
    									.sendMail(
    											mDialog.getContext(),
    											"Speed drawer user '"
    													+ preferences.getString(
    															"Username", "")
    													+ "' submitted",
    											elements[Utility.testCategoryID],
    											getResources().getString(
    													t.textResourceID),
    											t.score,
    											t.drawTime,
    											getResources().getString(
    													t.textResourceID)
    													+ " score "
    													+ t.score
    													+ " time "
    													+ t.drawTime
    													+ "s", t.drawnBitmap);
    							
    							//update
    							Bundle bundleTxt = new Bundle();
    							if (mailReturnStr != "OK") {
    								bundleTxt.putString("msgUpdate",
    										getResources().getString(t.textResourceID) + " upload NOT OK. Please wait ...");
    							} else {
    								bundleTxt.putString("msgUpdate",
    										getResources().getString(t.textResourceID) + " upload OK. Please wait ...");
    							}
    							// Posting the bundle through threadHandler moves the dialog update
    							// onto the UI thread, since this code runs on the worker thread.
    							Message msg = new Message();
    							msg.setData(bundleTxt);
    							threadHandler.sendMessage(msg);
    						}
    						
    						// The 100 ms pause is the only call that throws InterruptedException,
    						// so an interrupt here ends the loop and skips the remaining cases.
    						sleep(100);
    					}
    					_active = false;
    					
    				} catch (InterruptedException e) {
    					// interrupted: stop uploading, the dialog is closed below
    				}
    				
    				finally {
    					// Runs after a normal finish, an interrupt or any runtime exception from
    					// sendMail, so the dialog is closed in each case.
    					mDialog.dismiss();
    					_active = false;
    				}
    			}
    		};
    	    		
    		uploadThread.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	        
    	long totalDrawTime = 0;
    	    	
    	// Re-summed on every return, for either request code, from whatever test cases Utility
    	// currently holds for testCategoryID.
    	for (int i=0; i<Utility.testMatrix[Utility.testCategoryID].length;i++){
    		totalDrawTime += Utility.testMatrix[Utility.testCategoryID][i].drawTime;
    	}
    	
    	// Any return from the settings screen started with code 1 begins the upload, whatever the
    	// user did there.
    	if (requestCode==1 ) {
    		emailResults();
    	}
	    else {	    	
	        // When every test case still has drawTime 0, nothing was drawn, so the labels stay
	        // unchanged and no upload is offered.
	        if (totalDrawTime>0){
	        	   // The score is shown against a maximum of 10000, as Utility.totalScore followed
	        	   // by "/10000".
	        	   mScoreView.setText("Score " + Utility.totalScore + "/10000");
	        	   mTimeView.setText("Time " + Utility.totalTime/1000 + "s");
	        	    	   
	        	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	               // Both buttons share dialogClickListener, which tells them apart by the which
	               // argument; only the positive one acts.
	               builder.setMessage("Would you like to upload your drawings to the " + getResources().getString(R.string.blogname) + "?")
	                   .setPositiveButton("Yes", dialogClickListener)
	                   .setNegativeButton("No", dialogClickListener);
	               AlertDialog mQuestion = builder.create();
	               mQuestion.show();
	        } 
	    }
    }  
}
