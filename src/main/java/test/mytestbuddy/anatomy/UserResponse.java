/*
 * Mutable holder for three strings, QId, OptionId and ResponseDate, which the constructor sets
 * together and the getters and setters then read or replace one at a time.
 */
package test.mytestbuddy.anatomy;

public class UserResponse 
{
	private String QId;
	private String OptionId;
	/**
	 * Kept as text exactly as passed in; nothing here parses or checks its format.
	 */
	private String ResponseDate;
	
	/*Constructor*/
	public UserResponse(String QId,String OptionId,String ResponseDate) 
	{
		this.QId 			= QId;
		this.OptionId 		= OptionId;
		this.ResponseDate 	= ResponseDate;
	}
	
	//QId
	public void setQId(String qId) 
	{
		this.QId = qId;
	}
	public String getQId() 
	{
		return this.QId;
	}
	
	//OptionId
	public void setOptionId(String optionId) 
	{
		this.OptionId = optionId;
	}
	public String getOptionId() 
	{
		return this.OptionId;
	}
	
	//ResponseDate
	public void setResponseDate(String responseDate) 
	{
		this.ResponseDate = responseDate;
	}
	public String getResponseDate() 
	{
		return this.ResponseDate;
	}
}
