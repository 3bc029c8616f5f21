/*
 * Mutable holder for seven strings describing a note: an id, name, image, content, formula,
 * example and image gallery. The constructor fills every field at once, and each field then has
 * its own getter and setter. No value is checked, so any field may hold null or empty text exactly
 * as it was passed in.
 */
package test.mytestbuddy.anatomy;

public class ViewNoteData 
{
	/**
	 * The id is held as a string, so callers compare it as text rather than as a number.
	 */
	private String UserNoteId;
	private String NoteName;
	private String NoteImage;
	private String NoteContent;
	private String Formula;
	private String Example;
	/**
	 * Held as one string; any structure inside it is left for callers to interpret.
	 */
	private String ImageGallery;
	
	/*Constructor*/
	public ViewNoteData(String UserNoteId,String NoteName,String NoteImage,String NoteContent,String Formula,String Example,String ImageGallery) 
	{
		this.UserNoteId 	= UserNoteId;
		this.NoteName 		= NoteName;
		this.NoteImage 		= NoteImage;
		this.NoteContent 	= NoteContent;
		this.Formula 		= Formula;
		this.Example 		= Example;
		this.ImageGallery 	= ImageGallery;
	}
	
	// getter and setter methods
	public void setUserNoteId(String userNoteId) 
	{
		this.UserNoteId = userNoteId;
	}
	public String getUserNoteId() 
	{
		return this.UserNoteId;	
	}
	
	public void setNoteName(String noteName) 
	{
		this.NoteName = noteName;
	}
	public String getNoteName() 
	{
		return this.NoteName;	
	}
	
	public void setNoteImage(String noteImage) 
	{
		this.NoteImage = noteImage;
	}
	public String getNoteImage() 
	{
		return this.NoteImage;	
	}
	
	public void setNoteContent(String noteContent) 
	{
		this.NoteContent = noteContent;
	}
	public String getNoteContent() 
	{
		return this.NoteContent;	
	}
	
	public void setFormula(String formula)
	{
		this.Formula = formula;
	}
	public String getFormula() 
	{
		return this.Formula;	
	}
	
	public void setExample(String example) 
	{
		this.Example = example;
	}
	public String getExample() 
	{
		return this.Example;	
	}
	
	public void setImageGallery(String imageGallery) 
	{
		this.ImageGallery = imageGallery;
	}
	public String getImageGallery() 
	{
		return this.ImageGallery;	
	}
}
