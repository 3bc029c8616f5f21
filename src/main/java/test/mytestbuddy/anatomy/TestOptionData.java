/*
 * Holds one answer option as five strings: its text, id, number, answer value and TotalPer. No
 * check or conversion is done on any of them.
 */
package test.mytestbuddy.anatomy;

public class TestOptionData 
{
	private String Option;
	private String OptionId;
	private String OptionNumber;
	private String Answer;
	private String TotalPer;
	
	/**
	 * All five arguments are strings, so swapping two of them still compiles; the order here is
	 * Option, OptionId, OptionNumber, Answer, TotalPer.
	 */
	public TestOptionData(String Option, String OptionId, String OptionNumber, String Answer, String TotalPer)
	{
		this.Option = Option;
		this.OptionId = OptionId;
		this.OptionNumber = OptionNumber;
		this.Answer = Answer;
		this.TotalPer = TotalPer;
	}

	public void setOption(String Option)
	{
		this.Option = Option;
	}
	public String getOption()
	{
		return Option;
	}
	
	public void setOptionId(String OptionId)
	{
		this.OptionId = OptionId;
	}
	public String getOptionId()
	{
		return OptionId;
	}
	
	public void setOptionNumber(String OptionNumber)
	{
		this.OptionNumber = OptionNumber;
	}
	public String getOptionNumber()
	{
		return OptionNumber;
	}
	
	public void setAnswer(String Answer)
	{
		this.Answer = Answer;
	}
	public String getAnswer()
	{
		return Answer;
	}
	
	public void setTotalPer(String TotalPer)
	{
		this.TotalPer = TotalPer;
	}
	public String getTotalPer()
	{
		return TotalPer;
	}
}
