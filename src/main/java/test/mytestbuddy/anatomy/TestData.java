/*
 * Holds one quiz's id, name, image and MoreRecords value as strings. The constructor sets all four
 * together, and each can be read or replaced on its own. No check or conversion is done, so null
 * or empty values pass through unchanged.
 */
package test.mytestbuddy.anatomy;

public class TestData 
{
	private String QuizId;
	private String QuizName;
	private String QuizImage;
	private String MoreRecords;
	
	public TestData(String QuizId, String QuizName, String QuizImage, String MoreRecords)
	{
		this.QuizId = QuizId;
		this.QuizName = QuizName;
		this.QuizImage = QuizImage;
		this.MoreRecords = MoreRecords;
	} 
	
	public void setQuizId(String QuizId)
	{
		this.QuizId = QuizId;
	}
	public String getQuizId()
	{
		return QuizId;
	}
	
	public void setQuizName(String QuizName)
	{
		this.QuizName = QuizName;
	}
	public String getQuizName()
	{
		return QuizName;
	}
	
	public void setQuizImage(String QuizImage)
	{
		this.QuizImage = QuizImage;
	}
	public String getQuizImage()
	{
		return QuizImage;
	}
	
	public void setMoreRecords(String MoreRecords)
	{
		this.MoreRecords = MoreRecords;
	}
	public String getMoreRecords()
	{
		return MoreRecords;
	}
}
