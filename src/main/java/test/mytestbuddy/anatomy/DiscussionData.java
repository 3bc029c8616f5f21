/*
 * Holds one discussion forum entry as nine String fields. They are set through the constructor and
 * read or replaced through plain getters and setters, with no checks or conversion.
 */
package test.mytestbuddy.anatomy;

public class DiscussionData {
	private String ForumId, Title, Description, Name, PortraitName, CreateDateTime;
	/**
	 * Rating and UserRating are stored as text, so any numeric use needs parsing first.
	 */
	private String Rating, UserRating, User;
	
	/**
	 * All nine parameters are Strings, so passing them out of order still compiles. They must come
	 * in the order ForumId, Title, Description, Name, PortraitName, CreateDateTime, Rating,
	 * UserRating, User.
	 */
	public DiscussionData(String ForumId, String Title, String Description, 
			String Name, String PortraitName, String CreateDateTime, 
			String Rating, String UserRating, String User) {
		
		this.ForumId = ForumId;
		this.Title = Title;
		this.Description = Description;
		this.Name = Name;
		this.PortraitName = PortraitName;
		this.CreateDateTime = CreateDateTime;
		this.Rating = Rating;
		this.UserRating = UserRating;
		this.User = User;
	}
	
	
	public void setForumId(String ForumId) {
		this.ForumId = ForumId;
	}

    public String getForumId() {
        return this.ForumId;
    }
	
    public void setTitle(String Title) {
		this.Title = Title;
	}

    public String getTitle() {
        return this.Title;
    }
	
    public void setDescription(String Description) {
		this.Description = Description;
	}

    public String getDescription() {
        return this.Description;
    }
    
    public void setName(String Name) {
		this.Name = Name;
	}

    public String getName() {
        return this.Name;
    }
    
    public void setPortraitName(String PortraitName) {
		this.PortraitName = PortraitName;
	}

    public String getPortraitName() {
        return this.PortraitName;
    }
    
	public void setCreateDateTime(String CreateDateTime) {
		this.CreateDateTime = CreateDateTime;
	}

    public String getCreateDateTime() {
        return this.CreateDateTime;
    }
    
    public void setRating(String Rating) {
		this.Rating = Rating;
	}

    public String getRating() {
        return this.Rating;
    }
    
    public void setUserRating(String UserRating) {
		this.UserRating = UserRating;
	}

    public String getUserRating() {
        return this.UserRating;
    }
    
    public void setUser(String User) {
		this.User = User;
	}

    public String getUser() {
        return this.User;
    }
}
