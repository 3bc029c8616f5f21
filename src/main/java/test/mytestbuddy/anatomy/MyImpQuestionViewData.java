package test.mytestbuddy.anatomy;

import java.util.List;

/**
 * Plain holder for one saved IMP question as GetImpQuestionData returns it: its path, dates, the
 * user's note and earlier choice, and the options with their answer share.
 */
public class MyImpQuestionViewData 
{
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
	
	private List<TestOptionData> Options;
	
	public void setCategory(String Category)
	{
		this.Category = Category;
	}
	public String getCategory()
	{
		return Category;
	}
	
	public void setSubject(String Subject)
	{
		this.Subject = Subject;
	}
	public String getSubject()
	{
		return Subject;
	}
	
	public void setTopic(String Topic)
	{
		this.Topic = Topic;
	}
	public String getTopic()
	{
		return Topic;
	}
	
	public void setDateTime(String DateTime)
	{
		this.DateTime = DateTime;
	}
	public String getDateTime()
	{
		return DateTime;
	}
	
	public void setQuestion(String Question)
	{
		this.Question = Question;
	}
	public String getQuestion()
	{
		return Question;
	}
	
	public void setMessage(String Message)
	{
		this.Message = Message;
	}
	public String getMessage()
	{
		return Message;
	}
	
	public void setDescription(String Description)
	{
		this.Description = Description;
	}
	public String getDescription()
	{
		return Description;
	}
	
	public void setOption(String Option)
	{
		this.Option = Option;
	}
	public String getOption()
	{
		return Option;
	}
	
	public void setAttemptDate(String AttemptDate)
	{
		this.AttemptDate = AttemptDate;
	}
	public String getAttemptDate()
	{
		return AttemptDate;
	}
	
	public void setImage(String Image)
	{
		this.Image = Image;
	}
	public String getImage()
	{
		return Image;
	}
	
	public void setOptions(List<TestOptionData> Options)
	{
		this.Options = Options;
	}
	public List<TestOptionData> getOptions()
	{
		return Options;
	}
}
