/*
 * Lists topics read from the local database in a spinner, remembers the chosen topic's id, and on
 * Start replaces the content frame with a TopicWiseQuestion fragment given that id and the checked
 * question-count label. Topic names and ids live in two parallel lists, with index 0 as a "Select
 * Topic" placeholder whose id is "0". The spinner listener writes TopicId, and the Start button
 * reads it, so a topic has to be picked before Start does anything but show the validation
 * message. onResume takes over the Back key to clear the back stack and show Home.
 */
package test.mytestbuddy.anatomy;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Test extends Fragment {
	Spinner spnTopics;
    /**
     * Parallel to lstTopicId: index i in both lists describes the same row, so a spinner position
     * can pick the id straight out of lstTopicId.
     */
    final List<String> lstTopic = new ArrayList<String>();
    final List<String> lstTopicId = new ArrayList<String>();
    ArrayAdapter<String> aaOption;
    /**
     * Written only by the spinner listener; "0" stands for the placeholder entry.
     */
    String TopicId;
    Button btnStartTest;
    View flMain;
    TextView tvValidation;
    /**
     * The checked radio button's label, passed on as text and not parsed.
     */
    String TotalQuestion;
    private RadioGroup NoOfQuestionsGroup;
	private RadioButton NoOfQuestionsButton;
	
	//Fragment Manager of the hosting activity
	FragmentManager fm = null;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		final View rootView = inflater.inflate(R.layout.test, container, false);
		
		fm = getActivity().getSupportFragmentManager();
		
		flMain = rootView.findViewById(R.id.frame);
	    spnTopics = (Spinner) rootView.findViewById(R.id.spnTopics);
	    tvValidation = (TextView) rootView.findViewById(R.id.tvValidation);
	    btnStartTest = (Button) rootView.findViewById(R.id.btnStartTest);
	    NoOfQuestionsGroup = (RadioGroup) rootView.findViewById(R.id.radioNoOfQuestions);
	    
	    //For Get Topic from Database
	    ConnectionAdapter dbCon = new ConnectionAdapter(getActivity());
	    // createDatabase and open have to run before getTopic is called on this connection.
	    dbCon.createDatabase();
	    dbCon.open();
	    Cursor curTopic  = dbCon.getTopic();
	  	//Default Choice of Topic
	  	lstTopic.add("Select Topic");
	  	lstTopicId.add("0");
	  	if (curTopic != null) 
		{
			 if (curTopic.moveToFirst()) 
			 {
		            do 
		            {
		            	lstTopic.add(curTopic.getString(curTopic.getColumnIndex("Topic")));
		            	lstTopicId.add(curTopic.getString(curTopic.getColumnIndex("TopicId")));
		            } while (curTopic.moveToNext());
		        }
		     
		     // The adapter is only attached when the cursor is non-null; otherwise the spinner
		     // gets no adapter.
		     aaOption = new ArrayAdapter<String>(getActivity(), R.layout.spinner_view, lstTopic);
			 spnTopics.setAdapter(aaOption);
			 curTopic.close();
		}
		 dbCon.close();
	   	//End Get Topic from Database
		 
		 //Start Topic selecting listener
		 spnTopics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		 {
			// [Start] When Option selected
			 public void onItemSelected(final AdapterView<?> parentView, View selectedItemView, final int position, long id) 
			 {
				 // Position 0 (the placeholder) and any real row both end up as an id string.
				 if(position>0)
				 TopicId =  lstTopicId.get(position);
				 else
				 TopicId =  "0";
			 }
			 // [End] When Option selected
			 
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {
			 }
		 });
		 //End Topic selecting listener
		
		btnStartTest.setOnClickListener(new View.OnClickListener() 
    	{ 
			
			public void onClick(View arg0) 
			{
				if(TopicId!="0")
				{
					// Finds the checked button by its id inside this layout so its label can be
					// read.
					int selectedId = NoOfQuestionsGroup.getCheckedRadioButtonId();
					NoOfQuestionsButton = (RadioButton) rootView.findViewById(selectedId);
					TotalQuestion = (String) NoOfQuestionsButton.getText();
					
					// popBackStack queues one pop per call, so the loop asks for one pop per entry
					// before the new fragment is added.
					for(int i=0; i < fm.getBackStackEntryCount(); ++i) 
					{ 
						fm.popBackStack(); 
					}
					((FrameLayout) flMain).removeAllViews();
					TopicWiseQuestion TPWiseQuestion = new TopicWiseQuestion();
					Bundle bundle = new Bundle();
					// The question fragment receives the topic under "TopicId" and the count label
					// under "TotalQuestions".
					bundle.putString("TopicId", TopicId);
					bundle.putString("TotalQuestions", TotalQuestion);
					TPWiseQuestion.setArguments(bundle);
					fm.beginTransaction().add(R.id.frame, TPWiseQuestion).commit();
				}
				else
				{
					// With no topic chosen, nothing is replaced; only the red message is shown.
					tvValidation.setText("Please Select Topic");
					tvValidation.setTextColor(Test.this.getResources().getColor(R.color.red));
				}	
			}	
    	});
		
		return rootView;
	}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    // The root view has to hold focus, or the key listener below never receives Back.
	    getView().setFocusableInTouchMode(true);
	    getView().requestFocus();
	    getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acting only on ACTION_UP turns one press into one transition. Returning true
                // consumes Back so the activity does not handle it as well.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                	for(int i=0; i < fm.getBackStackEntryCount(); ++i) 
                	{ 
                		fm.popBackStack(); 
                	}
                	((FrameLayout) flMain).removeAllViews();
                	Home home = new Home();
                	Bundle bundle = new Bundle();
                	// Home receives "Back" = "Home" as its argument.
                	bundle.putString("Back", "Home");
                	home.setArguments(bundle);
                	
                	fm.beginTransaction().add(R.id.frame, home).commit();
                	return true;
                }
                return false;
            }
        });    
	}
    
}
