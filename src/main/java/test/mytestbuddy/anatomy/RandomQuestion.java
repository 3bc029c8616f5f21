/*
 * Runs a quiz screen. BindAdapter loads one random question and its options from the database into
 * parallel lists and a list view. Each tap on an option saves a response row, disables that row
 * and shows a phrase picked by how many taps this question has taken. A correct tap ends the
 * question: the points fall from 100 to 50 to 25 to 0 with each earlier tap, Next is enabled, and
 * an accuracy of 100 divided by the taps is saved. Next clears the lists, counters and pos, then
 * binds a new question; End Test returns to MainActivity with the time this screen opened.
 */
package test.mytestbuddy.anatomy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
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

public class RandomQuestion extends Activity {

	/**
	 * Used only by BindAdapter; the two save methods open their own ConnectionAdapter.
	 */
	ConnectionAdapter dbCon;

	/**
	 * Positions already tapped for this question; the adapter disables these rows.
	 */
	ArrayList<Integer> pos = new ArrayList<Integer>();
	ListView lvRQOptions;
	TextView tvRQPoint,tvRQQuestion,tvRQAnswer,tvOption;
	ImageView imgRQImage;	
	/**
	 * Taps on options for the current question, reset to 0 by Next; a Double, so 100 / click keeps
	 * its fraction, e.g. 3 taps give 33.333….
	 */
	Double click = 0.0;
	/**
	 * ResponseId holds the id returned by the latest SaveUserResponse and is passed to
	 * SaveAccuracy; LastDate is the time the screen opened.
	 */
	String ResponseId,LastDate;
	Button btnRQNext,btnRQEndTest;
    /**
     * Correct becomes "1" only on a first-tap correct answer, Point is the value shown and saved,
     * Finish becomes "yes" after a correct tap and "no" on Next, and Image is the drawable name
     * handed to ZoomImage.
     */
    String  Correct = "0",Point = "0",Finish = "no",Image;
    /**
     * Pending task that blanks tvRQPoint; each tap removes it, so an older timer cannot blank a
     * newer point.
     */
    Runnable runnable;
	
	/**
	 * These five lists run in parallel: index i of each describes row i of the option list, so the
	 * tapped position reads all of them.
	 */
	final List<String> lstQId = new ArrayList<String>();
	final List<String> lstDescription = new ArrayList<String>();
	final List<String> lstOption = new ArrayList<String>();
	final List<String> lstOptId = new ArrayList<String>();
	final List<String> lstAnswer = new ArrayList<String>();
	/**
	 * Backs the SimpleAdapter; each map holds one option's text under the key "option".
	 */
	ArrayList<Map<String, String>> aaOptions = new ArrayList<Map<String, String>>();

	/**
	 * Phrase sets for a correct answer reached on tap 1, 2, 3, or 4–5; one phrase is drawn at
	 * random.
	 */
	String[] lstCorrect1 = { "Correct!", "Bingo", "Genius", "Perfecto!! Muy caliente"};
	String[] lstCorrect2 = { "Well Done", "Not Bad", "Good Enough", "That’s the one" };
	String[] lstCorrect3 = { "So, you finally got it", "It was about time you answered correct", "Lucky number 3",
	"I was wondering if you would ever answer this" };
	String[] lstCorrect4 = { "No Wonder you’re a Genius!", "Ah! Finally", "Homerun at last",
	"And we have a Winner" };
	
	/**
	 * Phrase sets for a wrong answer on tap 1, 2, 3, or 4–5, drawn at random in the same way.
	 */
	String[] lstWrong1 = { "Umm, Think again", "What would be your next guess?", "Strike One",
	"Nah, what would be your next answer" };
	String[] lstWrong2 = { "Nope not this either", "You may want to  Read the Question again", "Strike Two",
	"Incorrect again" };
	String[] lstWrong3 = { "How hard can this be?", "C’mon it never gets this easy","Never played before? Huh sport, well here’s another chance", 
	"Don’t bluff around, choose your answer carefully" };
	String[] lstWrong4 = { "Take a wild guess", "This should be easy",
	"I bet you won’t miss it now", "Okay this shouldn’t be too hard on  you now" };

	@SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.random_question2);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        
        dbCon = new ConnectionAdapter(this);
        
        tvRQPoint = (TextView)findViewById(R.id.tvRQPoint);
        tvRQQuestion = (TextView)findViewById(R.id.tvRQQuestion);
        imgRQImage = (ImageView)findViewById(R.id.imgRQImage);
        lvRQOptions = (ListView) findViewById(R.id.lvRQOptions);
        tvRQAnswer = (TextView)findViewById(R.id.tvRQAnswer);
        btnRQNext = (Button)findViewById(R.id.btnRQNext);
        btnRQEndTest = (Button)findViewById(R.id.btnRQEndTest);
        
        btnRQNext.setEnabled(false);
        btnRQNext.setBackgroundColor(getResources().getColor(R.color.gray));
        btnRQNext.setTextColor(getResources().getColor(R.color.white));
        
        TextView tvFooterLink = (TextView)findViewById(R.id.tvFooterLink);
        StringUtil.removeUnderlines((Spannable)tvFooterLink.getText());
        
        // Records when this screen opened; End Test sends it to MainActivity as "LastDate".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar. getInstance();
        Date newDate = calendar.getTime();
        LastDate = dateFormat.format(newDate);

        // BindAdapter only appends, so the lists must be empty before the first bind.
        aaOptions.clear();		
		lstQId.clear();
		lstDescription.clear();;
		lstOption.clear();
		lstOptId.clear();
		lstAnswer.clear();
		
	    // The feedback line stays hidden until the first tap.
	    tvRQAnswer.setVisibility(View.GONE);
	    BindAdapter();
	    
	   
	    
	    // Runs on any touch event, not only a tap, and returns false, so the event is not
	    // consumed; it opens ZoomImage with the current drawable name.
	    imgRQImage.setOnTouchListener(new OnTouchListener() {
		     public boolean onTouch(View v, MotionEvent event) {
		    	 Intent openZoomImage = new Intent(RandomQuestion.this, ZoomImage.class);
		    	 openZoomImage.putExtra("Image", Image);
				 startActivity(openZoomImage);
		         return false;
		     }
		   });
	    
	    lvRQOptions.setOnItemClickListener(new OnItemClickListener() {
	    	@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 
			  // Recording the position makes the adapter's isEnabled report this row as disabled.
			  pos.add(position);
			  
			  tvRQAnswer.setVisibility(View.VISIBLE);
			  // Cancels the blanking timer of an earlier tap before the new point is shown.
			  tvRQPoint.removeCallbacks(runnable);
			  tvRQPoint.setText("");
			  
			  // An Answer value of "1" marks the correct option.
			  if(lstAnswer.get(position).equals("1")){			  	 
				   // Disabling the whole list stops further taps once the answer is found.
				   lvRQOptions.setEnabled(false);
				   btnRQNext.setEnabled(true);
			       btnRQNext.setBackgroundColor(getResources().getColor(R.color.green));
			       btnRQNext.setTextColor(getResources().getColor(R.color.white));
			       
			       // The correct tap is counted too, so a first-try answer leaves click at 1 and
			       // scores 100.
			       click++;
			       Finish = "yes";
			       
			       if(click == 1){
			    	   final Random myRandom = new Random();
			    	   tvRQAnswer.setText(lstCorrect1[myRandom.nextInt(lstCorrect1.length)]);
			    	   // Only a first-try answer is stored as Correct "1"; later correct taps
			    	   // still score points but save "0".
			    	   Correct = "1";
			    	   Point = "100";
			       }else if(click == 2){
			    	    final Random myRandom = new Random();
				    	tvRQAnswer.setText(lstCorrect2[myRandom.nextInt(lstCorrect2.length)]);
			    		Correct = "0";
			    		Point = "50";
					   }else if(click == 3){
						    final Random myRandom = new Random();
						    tvRQAnswer.setText(lstCorrect3[myRandom.nextInt(lstCorrect3.length)]);
			        		Correct = "0";
			        		Point = "25";
					   }else if(click == 4 || click == 5){
						    final Random myRandom = new Random();
						    tvRQAnswer.setText(lstCorrect4[myRandom.nextInt(lstCorrect4.length)]);
			        		Correct = "0";
			        		Point = "0";
				   }
			       
			       // Saves the correct tap with Attempt "1" and keeps the returned id for
			       // SaveAccuracy below.
			       ResponseId = SaveUserResponse(lstQId.get(position),lstOptId.get(position),Point,Correct,"1");
			       
			       // Animates the "+points" label, then blanks it after 3000 ms unless a later tap
			       // cancels runnable first.
			       Animation animation1 = AnimationUtils.loadAnimation(RandomQuestion.this,R.layout.translate);
					tvRQPoint.setAnimation(animation1);
					tvRQPoint.setText("+" + Point);
					tvRQPoint.postDelayed(runnable = new Runnable() {
					  @Override
						public void run() {
						  tvRQPoint.setText("");
						}
					}, 3000);
			       
				  // Shows the question's Description only when it is non-null and non-empty,
				  // rendered from HTML in a dialog whose links can be followed.
				  if((lstDescription.get(position)) != null && !(lstDescription.get(position)).toString().equals("")){
					  
					   final TextView tv = new TextView(getApplicationContext());
					   tv.setMovementMethod(LinkMovementMethod.getInstance());
					   tv.setText(Html.fromHtml(lstDescription.get(position).toString()));
					   
					   final AlertDialog alertDialog = new AlertDialog.Builder(RandomQuestion.this).create();
		    	       
					   alertDialog.setView(tv, 15, 10, 15, 10);
					   alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
					   alertDialog.cancel();
				   	       }
					   });
	     	       		alertDialog.show();
				  }
		          
			      tvRQAnswer.setTextColor(getResources().getColor(R.color.green));
				  // view is the tapped row, so only that row gets the correct icon and grey text.
				  ImageView image = (ImageView) view.findViewById(R.id.rqicon); 
				  image.setImageResource(R.drawable.ic_correct_answer);
				  TextView text = (TextView) view.findViewById(R.id.rqoption); 
				  text.setTextColor(Color.GRAY);
	 		  
			  }else{
				  // A wrong tap leaves Next disabled and grey.
				  btnRQNext.setEnabled(false);
				  btnRQNext.setBackgroundColor(getResources().getColor(R.color.gray));
				  btnRQNext.setTextColor(getResources().getColor(R.color.white));
				  
				  click++;
				  if(click == 1){
					   final Random myRandom = new Random();
					   tvRQAnswer.setText(lstWrong1[myRandom.nextInt(lstWrong1.length)]);
				  }else if(click == 2){
					   final Random myRandom = new Random();
					   tvRQAnswer.setText(lstWrong2[myRandom.nextInt(lstWrong2.length)]);
				  }else if(click == 3){
					   final Random myRandom = new Random();
					   tvRQAnswer.setText(lstWrong3[myRandom.nextInt(lstWrong3.length)]);
				  }else if(click == 4 || click == 5){
					   final Random myRandom = new Random();
					   tvRQAnswer.setText(lstWrong4[myRandom.nextInt(lstWrong4.length)]);
				  }		
			
				  // Wrong taps are saved with Point "0", Correct "0" and Attempt "0".
				  ResponseId = SaveUserResponse(lstQId.get(position),lstOptId.get(position),"0","0","0");
			   	  tvRQAnswer.setTextColor(getResources().getColor(R.color.red));
			      ImageView image = (ImageView) view.findViewById(R.id.rqicon);
				  image.setImageResource(R.drawable.ic_incorrect_answer);
				  TextView text = (TextView) view.findViewById(R.id.rqoption); 
				  text.setTextColor(Color.GRAY);
			  }
			  
			  // Finish is "yes" only after a correct tap, and the list is disabled then, so
			  // accuracy is saved once per question.
			  if(Finish.equals("yes")){
				   // A decimal point whatever the device's language, as Float.valueOf reads it.
				   DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				   // E.g. 2 taps: 100/2.0 = 50.0, formatted "50", read as 50.0f, stored as "50.0";
				   // 3 taps: 33.333… becomes "33.33" and stays "33.33".
				   String Accuracy = String.valueOf(Float.valueOf(twoDForm.format(100/click)));
				   SaveAccuracy(lstQId.get(position),ResponseId,Accuracy);
			   }
		
			}

	    });
	    
	    btnRQNext.setOnClickListener(new OnClickListener() {
	    	
	    	@Override
	        public void onClick(View arg0) {
       	       // Resets all per-question state before BindAdapter appends the next question's
       	       // rows.
       	       Finish = "no";
	    	   tvRQPoint.setText("");
	    	   aaOptions.clear();		
	           lstQId.clear();
	    	   lstDescription.clear();;
	    	   lstOption.clear();
	    	   lstOptId.clear();
	    	   lstAnswer.clear();		
	    	   lvRQOptions.setEnabled(true);
	    	   click = 0.0;
	    	   pos.clear();
	     	   tvRQAnswer.setVisibility(View.GONE);
	     	   btnRQNext.setEnabled(false);
	    	   btnRQNext.setBackgroundColor(getResources().getColor(R.color.gray));
	    	   btnRQNext.setTextColor(getResources().getColor(R.color.white));
	    	   BindAdapter();
	    		
	        }

		});
	    
	    
	    btnRQEndTest.setOnClickListener(new OnClickListener() {
	    	
	    	@Override
	        public void onClick(View arg0) {
	    		// Closes this screen, then opens MainActivity with CLEAR_TOP, which closes any
	    		// activities above an existing MainActivity in the task.
	    		finish();
	    		Intent openReportCard = new Intent(RandomQuestion.this, MainActivity.class);
	    		openReportCard.putExtra("LastDate",LastDate);
	    		openReportCard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  			startActivity(openReportCard);
	    	}
	    
	    });
    
	}
	   
	/**
	 * Appends to the lists, so callers clear them first. curQuestion is read with no move call, so
	 * it relies on getRandomQuestion returning a cursor already on a row.
	 */
	public void BindAdapter(){
		
		dbCon.createDatabase();
		dbCon.open();
		Cursor curQuestion = dbCon.getRandomQuestion();
		String Question = curQuestion.getString(curQuestion.getColumnIndex("Question"));
		Cursor curOption = dbCon.getOptions(curQuestion.getString(curQuestion.getColumnIndex("QId")));
		dbCon.close();
		
		tvRQQuestion.setText(Html.fromHtml(Question));
		// A null Image column hides the image; otherwise the name is resolved as a drawable in
		// this package, and getIdentifier gives 0 when no drawable matches.
		if((curQuestion.getString(curQuestion.getColumnIndex("Image"))) != null){
			imgRQImage.setVisibility(View.VISIBLE);
			Image = curQuestion.getString(curQuestion.getColumnIndex("Image"));
			int resID = getResources().getIdentifier(curQuestion.getString(curQuestion.getColumnIndex("Image")), "drawable",  
			getApplicationContext().getPackageName());		
			imgRQImage.setImageResource(resID);
		}else{
			imgRQImage.setVisibility(View.GONE);
		}
		
		// One entry per option row; the question's Description is copied into every row so any
		// tapped position can read it.
		if(curOption != null && curOption.moveToFirst()){
			do {
				lstQId.add(curOption.getString(curOption.getColumnIndex("QId")));
				lstDescription.add(curQuestion.getString(curQuestion.getColumnIndex("Description")));
				lstOption.add(curOption.getString(curOption.getColumnIndex("Option")));
				lstOptId.add(curOption.getString(curOption.getColumnIndex("OptId")));
				lstAnswer.add(curOption.getString(curOption.getColumnIndex("Answer")));
				
				Map<String, String> m = new HashMap<String, String>();
				m.put("option",curOption.getString(curOption.getColumnIndex("Option")));
				aaOptions.add(m);

			} while (curOption.moveToNext());
		}
		curQuestion.close();
		curOption.close();
		
		// Rows use random_question1, with the "option" value shown in rqoption.
		SimpleAdapter adapter=new SimpleAdapter(this, aaOptions, R.layout.random_question1, new String[] {"option"}, new int[] {R.id.rqoption})
	    {
	    	@Override
	    	public boolean isEnabled(int position) {
	    		// A row is disabled once tapped.
	    		if (!(pos.contains(position))) {
	    			return true;
	    		}
	    		else {
	    			return false;
	    		}
	    	}
	    };
	    
	    lvRQOptions.setAdapter(adapter);
	    ListViewSize.getListViewSize(lvRQOptions,this);
	   
	 
      }
	
	
	/**
	 * Opens its own connection, stamps the response with the current time as "yyyy-MM-dd
	 * HH:mm:ss", and returns the id that dbCon.SaveUserResponse gives back.
	 */
	@SuppressLint("SimpleDateFormat")
	public String SaveUserResponse(String QId,String OptId,String Point,String Correct,String Attempt){
		ConnectionAdapter dbCon = new ConnectionAdapter(this);
		dbCon.createDatabase();
		dbCon.open();
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String URId = dbCon.SaveUserResponse(QId,OptId,Point,Correct,dateFormat.format(date),Attempt);
		dbCon.close();
		return URId;
	}
	
	/**
	 * Stores the accuracy string against the question and the response id, through a connection
	 * opened and closed here.
	 */
	public void SaveAccuracy(String QId,String ResponseId ,String Accuracy){
		ConnectionAdapter dbCon = new ConnectionAdapter(this);
		dbCon.createDatabase();
		dbCon.open();
		dbCon.SaveAccuracy(QId,ResponseId,Accuracy);
		dbCon.close();
	}

}
