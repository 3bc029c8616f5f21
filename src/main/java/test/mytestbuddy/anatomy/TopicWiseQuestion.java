/*
 * Runs a topic quiz one question at a time from the local database, listing the options of the
 * current question. BindAdapter loads a question and fills parallel lists whose index i describes
 * option row i. Each tap on an option records a response. A correct tap locks the list, enables
 * Next, scores the question by how many taps it took and saves an accuracy figure. Next clears all
 * per-question state and either loads another question or, once the completed count equals
 * TotalQuestions, swaps in EndTestReportCard. A back-key release swaps in the Test fragment
 * instead.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TopicWiseQuestion extends Fragment {
		
	TextView tvNumQuestion;
	TextView tvTWQuestion,tvTWAnswer,tvOption,tvTWPoint;
	Button btnTWNext;
	ListView lvTWOptions;

	ImageView imgTWImage;
	
	/**
	 * Positions already tapped for the current question; the adapter's isEnabled reads it so a
	 * chosen option cannot be tapped again, and Next empties it.
	 */
	ArrayList<Integer> pos = new ArrayList<Integer>();
	/**
	 * Taps on the current question, kept as a Double so 100 / click gives a fraction, for example
	 * 3 taps gives 33.33.
	 */
	Double click = 0.0;
	
	/**
	 * Correct and Point are the strings passed to SaveUserResponse for a correct tap. LastDate is
	 * stamped when the view is built and handed to the report card.
	 */
	String TopicId,Image,TotalQuestions,Correct="0",Point="0", LastDate, Attempt, ResponseId;
	/**
	 * Set to "yes" by a correct tap, which triggers the accuracy save. Reset to "no" by Next.
	 */
	String Finish = "no";
	
	/**
	 * Count of questions finished. The label shows it plus one, and it is compared as text with
	 * TotalQuestions.
	 */
	int TestTotalQuestions = 0;
	
	/**
	 * Parallel lists filled by BindAdapter; they must be cleared and refilled together so that a
	 * tapped position still points at the same option in every list.
	 */
	final List<String> lstQId = new ArrayList<String>();	//List of Question Id
	final List<String> lstDescription = new ArrayList<String>();	//List of Descriptions
	final List<String> lstOption = new ArrayList<String>(); //List of Options
	final List<String> lstOptId = new ArrayList<String>(); //List of Option Id
	final List<String> lstAnswer = new ArrayList<String>();	//List of Answers
	
	/**
	 * Backing rows for the SimpleAdapter, one map per option under the key "option".
	 */
	ArrayList<Map<String, String>> aaOptions = new ArrayList<Map<String, String>>();
	
	Dialog dialogDesc;
		
	ConnectionAdapter dbCon;
	View flMain;
	
	/**
	 * Praise pools chosen by tap count: the first pool for a first-tap answer, and so on up to the
	 * fourth pool for taps four and five.
	 */
	String[] lstCorrect1 = { "Correct!", "Bingo", "Genius", "Perfecto!! Muy caliente" };
	String[] lstCorrect2 = { "Well Done", "Not Bad", "Good Enough", "That\u2019s the one" };
	String[] lstCorrect3 = { "So, you finally got it", "It was about time you answered correct", "Lucky number 3",
			"I was wondering if you would ever answer this" };
	String[] lstCorrect4 = { "No Wonder you\u2019re a Genius!", "Ah! Finally", "Homerun at last", "And we have a Winner" };
	
	/**
	 * Wrong-answer pools picked the same way, one pool per tap number from one to five.
	 */
	String[] lstWrong1 = { "Umm, Think again", "What would be your next guess?", "Strike One", "Nah, what would be your next answer" };
	String[] lstWrong2 = { "Nope not this either", "You may want to  Read the Question again", "Strike Two", "Incorrect again" }; 
	String[] lstWrong3 = { "How hard can this be?", "C\u2019mon it never gets this easy",
			"Never played before? Huh sport, well here\u2019s another chance",
			"Don\u2019t bluff around, choose your answer carefully" };
	String[] lstWrong4 = { "Take a wild guess", "This should be easy", "I bet you won\u2019t miss it now",
			"Okay this shouldn\u2019t be too hard on  you now" };
	
	/**
	 * The pending job that blanks the point label, kept so the next tap can cancel it.
	 */
	Runnable runnable;
	
	FragmentManager fm = null;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.topicwise_question2, container, false);
		
	    fm = getActivity().getSupportFragmentManager();
	    
	    flMain = rootView.findViewById(R.id.frame);
		
		tvTWPoint = (TextView) rootView.findViewById(R.id.tvTWPoint);
		tvNumQuestion = (TextView) rootView.findViewById(R.id.tvNumQuestion);  //Question Number
		tvTWQuestion = (TextView) rootView.findViewById(R.id.tvTWQuestion);  //Question
		imgTWImage = (ImageView) rootView.findViewById(R.id.imgTWImage); //Image
		lvTWOptions = (ListView) rootView.findViewById(R.id.lvTWOptions); //Options
		tvTWAnswer = (TextView) rootView.findViewById(R.id.tvTWAnswer); //Correct or Wrong text
		btnTWNext = (Button) rootView.findViewById(R.id.btnTWNext); //Next Button
		btnTWNext.setEnabled(false);	//Disabling button 
		btnTWNext.setBackgroundResource(R.drawable.gray_bg);
		btnTWNext.setTextColor(getResources().getColor(R.color.white));
		
		DateFormat dateFormat = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				Calendar calendar = 
				Calendar.getInstance();	
				Date newDate = calendar.getTime();	
				// Start time of this run, passed on to EndTestReportCard at the end of the test.
				LastDate = dateFormat.format(newDate);		
		
		// The fields outlive the view, so any entries left from an earlier view are dropped before
		// new ones are loaded.
		aaOptions.clear();
		lstQId.clear();
		lstDescription.clear();
		lstOption.clear();
		lstOptId.clear();
		lstAnswer.clear();
		
		tvTWAnswer.setVisibility(View.GONE);
		
		//Getting parameters passed through fragment arguments
		Bundle bndTopicId = this.getArguments();		
		if (bndTopicId != null) {	
			TopicId = bndTopicId.getString("TopicId");
			TotalQuestions = bndTopicId.getString("TotalQuestions");
		}
		
		// With nothing finished and TotalQuestions "10", this shows "1 of 10".
		tvNumQuestion.setText((TestTotalQuestions + 1) +
				" of " + TotalQuestions);
		
		//Method call to bind adapter and set adapter to list view
		BindAdapter();		
		
		// Opens ZoomImage with the current image name; returning false leaves the touch
		// unconsumed.
		imgTWImage.setOnTouchListener(new View.OnTouchListener() {//onclick of image touch
			
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
            	Intent openZoomImage=new Intent(getActivity(), ZoomImage.class);		    	
            	openZoomImage.putExtra("Image",Image);				
				startActivity(openZoomImage);
                return false;
            }
        });
		
		//Option click event
		lvTWOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("InlinedApi")
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
            	// Recording the position before grading makes the adapter disable this row for any
            	// later tap.
            	pos.add(position);
            	tvTWAnswer.setVisibility(View.VISIBLE);
            	
            	// Cancels the blanking job from an earlier correct tap before the label is changed
            	// again.
            	tvTWPoint.removeCallbacks(runnable);
            	tvTWPoint.setText(""); 
            	
            	// An Answer value of "1" marks the correct option; any other value counts as
            	// wrong.
            	if (lstAnswer.get(position).equals("1"))
                {
            		// Locking the list stops further taps, so click and the score are final for
            		// this question.
            		lvTWOptions.setEnabled(false);
            		btnTWNext.setEnabled(true);	//Enabling the next button
            		btnTWNext.setBackgroundResource(R.drawable.green_bg);
            		btnTWNext.setTextColor(getResources().getColor(R.color.white));
            		            		
            		// Worked case: wrong, wrong, then correct leaves click at 3, which gives Point
            		// "25" and Correct "0". Correct is "1" only for a first-tap answer.
            		click = click + 1;            		
            		Finish = "yes";
            		//Displaying message for correct answer
            		if(click==1){
            			tvTWAnswer.setText(lstCorrect1[new Random().nextInt(lstCorrect1.length)]);
            			Correct = "1";
            			Point = "100"; //Score for first attempt
            		}
            		else if(click==2){
            			tvTWAnswer.setText(lstCorrect2[new Random().nextInt(lstCorrect2.length)]);
            			Correct = "0";
            			Point = "50";	//Score for second attempt
            		}
            		else if(click==3){
            			tvTWAnswer.setText(lstCorrect3[new Random().nextInt(lstCorrect3.length)]);
            			Correct = "0";
            			Point = "25";	//Score for third attempt
            		}
            		else if(click==4 || click==5){
            			tvTWAnswer.setText(lstCorrect4[new Random().nextInt(lstCorrect4.length)]);
            			Correct = "0";
            			Point = "0";	//Score for fourth or fifth attempt
            		}
            		
            		//Saving user response
            		ResponseId = SaveUserResponse(lstQId.get(position),lstOptId.get(position),Point,Correct, "1");

            		//Displaying Point
            		tvTWPoint.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.layout.translate));
            		// The correct response is saved with attempt flag "1", and its returned id is
            		// kept in ResponseId for SaveAccuracy. The "+Point" text is then blanked after
            		// 3000 ms unless a later tap cancels that.
            		tvTWPoint.setText("+" + Point);
            		tvTWPoint.postDelayed(runnable= new Runnable(){
            			@Override
            			public void run() {
            				tvTWPoint.setText(""); 
            			}
            		}, 3000);
            		
            		//Dialog to show description
            		if ((lstDescription.get(position) != null) && !lstDescription.get(position).toString().equals("")) {
        				// The description is shown only when it is non-null and non-empty. It is
        				// the question's own text, copied onto every option row.
        				dialogDesc = new Dialog(getActivity());
        				dialogDesc.requestWindowFeature(Window.FEATURE_NO_TITLE);        				
        				dialogDesc.setContentView(R.layout.test_description);        				
        				
        				// Converts the dialog width from dp to pixels. At density 2.0 a phone gets
        				// (int)(300 * 2 + 0.5) = 600 px and a tablet 1000 px.
        				float scale = getActivity().getResources().getDisplayMetrics().density;
        				boolean tabletSize = CheckDevice.isTablet(getActivity());
        				if (tabletSize)
        					dialogDesc.getWindow().setLayout(((int) (500 * scale + 0.5f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        				else
        					dialogDesc.getWindow().setLayout(((int) (300 * scale + 0.5f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        				
        				dialogDesc.show();
        				
        				TextView tvDescription = (TextView) dialogDesc.findViewById(R.id.tvDescription);

        					// Serves as the image getter, so img tags in the description HTML are
        					// fetched through URLImageParser.
        					URLImageParser p = new URLImageParser(tvDescription, getActivity());
        					Spanned htmlSpan = Html.fromHtml(lstDescription.get(position).toString(), p, null);        					     					
        			        
        			        tvDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
        			        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        			        tvDescription.setText(htmlSpan);
        				
        				Button btnOk = (Button) dialogDesc.findViewById(R.id.btnOk);
        				btnOk.setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						// Clearing the field lets the next correct answer build a fresh
        						// dialog.
        						dialogDesc.dismiss();
        						dialogDesc = null;
        					}
        				});        				
        			}
            		
            		//Changing text colour to Green
            		tvTWAnswer.setTextColor(getResources().getColor(R.color.green)); 
            		
            		//Changing option selected icon  to Green
            		((ImageView) view.findViewById(R.id.twicon)).setImageResource(R.drawable.ic_correct_answer);
            		//Changing text colour 
            		((TextView)view.findViewById(R.id.twoption)).setTextColor(Color.GRAY);
            		
                }
                else
                {
                	// A wrong tap leaves the list enabled for another try and keeps Next off. Its
                	// response is saved with point "0", correct "0" and attempt flag "0", and the
                	// returned id is discarded.
                	btnTWNext.setEnabled(false); //Button disabled for wrong answer
                	btnTWNext.setBackgroundResource(R.drawable.gray_bg);
                	btnTWNext.setTextColor(getResources().getColor(R.color.white));
                	
                	click = click + 1;	//Increasing click counter
                	
                	//Displying message for wrong answer
            		if(click==1){
            			tvTWAnswer.setText(lstWrong1[new Random().nextInt(lstWrong1.length)]);
            		}
            		else if(click==2){
            			tvTWAnswer.setText(lstWrong2[new Random().nextInt(lstWrong2.length)]);
            		}
            		else if(click==3){
            			tvTWAnswer.setText(lstWrong3[new Random().nextInt(lstWrong3.length)]);
            		}
            		else if(click==4 || click==5){
            			tvTWAnswer.setText(lstWrong4[new Random().nextInt(lstWrong4.length)]);
            		}
                	
            		//Saving user response
        			SaveUserResponse(lstQId.get(position),lstOptId.get(position),"0","0", "0");
        			
        			//Changing text colour to red for wrong answer
        			tvTWAnswer.setTextColor(getResources().getColor(R.color.red));
        			
        			//Changing option selected icon  to red
        			((ImageView) view.findViewById(R.id.twicon)).setImageResource(R.drawable.ic_incorrect_answer);
        			//Changing text colour 
            		((TextView)view.findViewById(R.id.twoption)).setTextColor(Color.GRAY);      			
                }
                // Accuracy is 100 / click, rounded to two places and read back as a Float. One tap
                // gives "100.0", two give "50.0" and three give "33.33". It is saved against the
                // tapped row's QId and the id returned by the correct save.
                if(Finish.equals("yes"))
        		{
        			// A decimal point whatever the device's language, as Float.valueOf reads it.
        			DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        			
        			//Calculating Accuracy
    				String Accuracy = String.valueOf(Float.valueOf(twoDForm.format(100/ click)));					
        			
        			//Saving Accuracy
        			SaveAccuracy(lstQId.get(position),ResponseId,Accuracy);
        		} 
            }
        });
		
		//Next Button click event
		btnTWNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// Every per-question value is reset before the next load; stale lists would
				// misalign positions and stale pos entries would disable new rows.
				Finish = "no";
			
				aaOptions.clear();
				lstQId.clear();
				lstDescription.clear();
				lstOption.clear();
				lstOptId.clear();
				lstAnswer.clear();
				
				lvTWOptions.setEnabled(true); //Enabling the options
				click=0.0;
				
				pos.clear();
				
				tvTWAnswer.setVisibility(View.GONE); //Hiding the correct or wrong answer text
				
				btnTWNext.setEnabled(false);  //Disabling the next button
				btnTWNext.setBackgroundResource(R.drawable.gray_bg);
				btnTWNext.setTextColor(getResources().getColor(R.color.white));
								
				tvTWPoint.setText("");
				
				// Increments first and then compares. With TotalQuestions "10", finishing the
				// tenth question makes ttq "10" and ends the test.
				TestTotalQuestions++;			
				String ttq = Integer.toString(TestTotalQuestions);
				
				if (ttq.equals(TotalQuestions)) //For end of test
				{					
					// Pops the back stack, empties the frame and adds the report card, which
					// receives LastDate.
					for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
						fm.popBackStack();				    
					}				
					((FrameLayout)flMain).removeAllViews();
					EndTestReportCard endTestReportCard = new EndTestReportCard();
					Bundle bundle=new Bundle();
					bundle.putString("LastDate", LastDate);
					endTestReportCard.setArguments(bundle);
					
					fm.beginTransaction().add(R.id.frame, endTestReportCard).commit();
					
				}
				else //Continue new questions
				{					
					//Displaying question number
					tvNumQuestion.setText((TestTotalQuestions + 1) +
							" of " + TotalQuestions);
					
					BindAdapter(); //Binding updated adapter
				}
			}
		});
		
		return rootView;
	}		
		
	//Function to set adapter to view
	public void BindAdapter(){
		
		// Each load opens its own connection, fetches the question for TopicId and that question's
		// options by QId, and closes the connection again.
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
        dbCon.createDatabase();
        dbCon.open();
        
        Cursor curQuestion = dbCon.getTopicWiseQuestion(TopicId);        
        String Question = curQuestion.getString(curQuestion.getColumnIndex("Question"));
        Cursor curOption = dbCon.getOptions(curQuestion.getString(curQuestion.getColumnIndex("QId")));
        dbCon.close();
        
        tvTWQuestion.setText(Html.fromHtml(Question));
        
        // A null Image column hides the view. Otherwise the value is looked up as a drawable
        // resource name in this package, and the name is kept for the zoom screen.
        if (curQuestion.getString(curQuestion.getColumnIndex("Image")) != null) {
	        imgTWImage.setVisibility(View.VISIBLE);	        
	        Image = curQuestion.getString(curQuestion.getColumnIndex("Image"));
	        
	        int resID = this.getResources().getIdentifier(curQuestion.getString(curQuestion.getColumnIndex("Image")),
	        	    "drawable",getActivity().getPackageName());
        	imgTWImage.setImageResource(resID);
        }
        else {
        	imgTWImage.setVisibility(View.GONE);
        }
		
        // An empty or null option cursor leaves every list empty, so no options are shown.
        if((curOption != null) && curOption.moveToFirst())
			{
				do
				{
					lstQId.add(curOption.getString(curOption.getColumnIndex("QId")));
					// The description comes from the question cursor, so every option row repeats
					// the same text.
					lstDescription.add(curQuestion.getString(curQuestion.getColumnIndex("Description")));
					lstOption.add(curOption.getString(curOption.getColumnIndex("Option")));
					lstOptId.add(curOption.getString(curOption.getColumnIndex("OptId")));
					lstAnswer.add(curOption.getString(curOption.getColumnIndex("Answer")));
					
					Map<String, String> m = new HashMap<String, String>();
		        	m.put("option", curOption.getString(curOption.getColumnIndex("Option")));		        	
		        	aaOptions.add(m);
				}
				while(curOption.moveToNext());
			}
        curQuestion.close();
        curOption.close();
        
        //Adding options to adapter; already chosen options are disabled
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
        		aaOptions, 
        		R.layout.topicwise_question1, 
        		new String[] { "option" }, 
        		new int[] { R.id.twoption })
        {           
           // The override disables rows whose positions are in pos.
           @Override
           public boolean isEnabled(int position) {
              // A position is disabled once it has been chosen.
              if (!pos.contains(position)){
                 return true;
              }
              else {
                 return false;
              }
           }
        };
        
        
        lvTWOptions.setAdapter(adapter);
        ListViewSize.getListViewSize(lvTWOptions,getActivity());
	}
	
	//Function for saving user response
	@SuppressLint("SimpleDateFormat")
	public String SaveUserResponse(String QId,String OptId,String Point,String Correct, String Attempt){

		// Stamps the response with the current time and returns the id string produced by
		// ConnectionAdapter.SaveUserResponse.
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
	    dbCon.createDatabase();
	    dbCon.open();
	    
	    DateFormat dateFormat = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	 
				Date date = new Date();
				
			String URId = dbCon.SaveUserResponse(QId,OptId,Point,Correct,dateFormat.format(date), Attempt);
			dbCon.close();
		return URId;
	}
	
	//Function for saving accuracy
	public void SaveAccuracy(String QId,String ResponseId,String Accuracy){
			
		// Opens a separate connection just for this save and closes it afterwards.
		ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
	    dbCon.createDatabase();
	    dbCon.open();

	    dbCon.SaveAccuracy(QId,ResponseId,Accuracy); 
	    dbCon.close();
	}
	
	/**
	 * The root view is made focusable and given focus so that its key listener receives the back
	 * key.
	 */
	@Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only on the back key's release, swapping in a new Test fragment, and
                // returns true to consume it. Every other key returns false and passes on.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ){
                	for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
        				fm.popBackStack();				    
        			}				
                	((FrameLayout)flMain).removeAllViews();
	            	Test test = new Test();				
					fm.beginTransaction().add(R.id.frame, test).commit();
                    return true;
                }
                return false;
            }
        });
    }
}
