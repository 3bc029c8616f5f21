/*
 * Mutable holder for six strings describing a quiz: id, name, image, description and two totals.
 * The constructor sets them all together, and single getters and setters read or replace each one
 * afterwards, with no validation.
 */
package test.mytestbuddy.anatomy;

public class ViewTestData 
{
	private String QuizId;
	private String QuizName;
	private String QuizImage;
	private String Description;
	/**
	 * Both totals are stored as strings, so callers must parse them before doing arithmetic; a
	 * non-numeric value is not rejected here.
	 */
	private String TotalQuestion;
	private String TotalStudent;
	
	/*Constructor*/
	public ViewTestData(String QuizId,String QuizName,String QuizImage,String Description,String TotalQuestion,String TotalStudent) 
	{
		this.QuizId 			= QuizId;
		this.QuizName 			= QuizName;
		this.QuizImage 			= QuizImage;
		this.Description 		= Description;
		this.TotalQuestion 		= TotalQuestion;
		this.TotalStudent 		= TotalStudent;
	}
	
	//QuizId
	public void setQuizId(String quizId) 
	{
		this.QuizId = quizId;
	}
	public String getQuizId() 
	{
		return this.QuizId;
	}
	
	//QuizName
	public void setQuizName(String quizName) 
	{
		this.QuizName = quizName;
	}
	public String getQuizName() 
	{
		return this.QuizName;
	}
	
	//QuizImage
	public void setQuizImage(String quizImage) 
	{
		this.QuizImage = quizImage;
	}
	public String getQuizImage() 
	{
		return this.QuizImage;
	}
	
	//Description
	public void setDescription(String description) 
	{
		this.Description = description;
	}
	public String getDescription() 
	{
		return this.Description;
	}
	
	//TotalQuestion
	public void setTotalQuestion(String totalQuestion) 
	{
		this.TotalQuestion = totalQuestion;
	}
	public String getTotalQuestion() 
	{
		return this.TotalQuestion;
	}
	
	//TotalStudent
	public void setTotalStudent(String totalStudent) 
	{
		this.TotalStudent = totalStudent;
	}
	public String getTotalStudent() 
	{
		return this.TotalStudent;
	}
}
