package test.mytestbuddy.anatomy;

import java.util.List;

/**
 * Plain holder for one saved IMP question as GetImpQuestionData returns it (Gson fills the fields):
 * its path, dates, the user's note and earlier choice, and the options with their answer share.
 */
public class MyImpQuestionViewData 
{
	/**
	 * Gson matches JSON keys to these field names, capitals included, so renaming a field stops it
	 * being filled.
	 */
	private String Category;
	private String Subject;
	private String Topic;
	private String DateTime;
	private String Question;
	private String Message;
	private String Description;
	private String Option;
	private String AttemptDate;
	private String Image;
	
	/**
	 * Stays null when the reply has no Options.
	 */
	private List<TestOptionData> Options;
	
	public String getCategory()
	{
		return Category;
	}
	
	public String getSubject()
	{
		return Subject;
	}
	
	public String getTopic()
	{
		return Topic;
	}
	
	public String getDateTime()
	{
		return DateTime;
	}
	
	public String getQuestion()
	{
		return Question;
	}
	
	public String getMessage()
	{
		return Message;
	}
	
	public String getDescription()
	{
		return Description;
	}
	
	public String getOption()
	{
		return Option;
	}
	
	public String getAttemptDate()
	{
		return AttemptDate;
	}
	
	public String getImage()
	{
		return Image;
	}
	
	public List<TestOptionData> getOptions()
	{
		return Options;
	}
}
