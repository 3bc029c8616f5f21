/*
 * Holds one question with its text, description, image, rating values, user, ImpQues fields, and
 * its answer options as a list of TestOptionData. Everything except the list is a string, stored
 * and returned without checks, so callers decide what each value means and how it is formatted.
 */
package test.mytestbuddy.anatomy;

import java.util.List;

public class TestQuestionData 
{
	private String QId;
	private String Question;
	private String Description;
	private String Image;
	private String Rating;
	private String UserRating;
	private String User;
	private String ImpQueId;
	private String ImpQues;
	
	/**
	 * The list is stored and returned as the same reference, so the caller and this object share
	 * one list of options.
	 */
	private List<TestOptionData> Options;
	
	/**
	 * The parameter order puts ImpQues before ImpQueId, the reverse of the field order. Both are
	 * strings, so mixing them up still compiles.
	 */
	public TestQuestionData(String QId, String Question, String Description, String Image, String Rating, String UserRating, 
				String User, String ImpQues, String ImpQueId, List<TestOptionData> Options)
	{
		this.QId = QId;
		this.Question = Question;
		this.Description = Description;
		this.Image = Image;
		this.Rating = Rating;
		this.UserRating = UserRating;
		this.User = User;
		this.ImpQueId = ImpQueId;
		this.ImpQues = ImpQues;
		this.Options = Options;
	}
	
	public void setQId(String QId)
	{
		this.QId = QId;
	}
	public String getQId()
	{
		return QId;
	}
	
	public void setQuestion(String Question)
	{
		this.Question = Question;
	}
	public String getQuestion()
	{
		return Question;
	}
	
	public void setDescription(String Description)
	{
		this.Description = Description;
	}
	public String getDescription()
	{
		return Description;
	}
	
	public void setImage(String Image)
	{
		this.Image = Image;
	}
	public String getImage()
	{
		return Image;
	}
	
	public void setRating(String Rating)
	{
		this.Rating = Rating;
	}
	public String getRating()
	{
		return Rating;
	}
	
	public void setUserRating(String UserRating)
	{
		this.UserRating = UserRating;
	}
	public String getUserRating()
	{
		return UserRating;
	}
	
	public void setUser(String User)
	{
		this.User = User;
	}
	public String getUser()
	{
		return User;
	}
	
	public void setImpQueId(String ImpQueId)
	{
		this.ImpQueId = ImpQueId;
	}
	public String getImpQueId()
	{
		return ImpQueId;
	}
	
	public void setImpQues(String ImpQues)
	{
		this.ImpQues = ImpQues;
	}
	public String getImpQues()
	{
		return ImpQues;
	}
	
	/**
	 * Replaces the reference and does not copy, so later changes to the passed list show up here.
	 */
	public void setOptions(List<TestOptionData> Options)
	{
		this.Options = Options;
	}
	public List<TestOptionData> getOptions()
	{
		return Options;
	}
}
