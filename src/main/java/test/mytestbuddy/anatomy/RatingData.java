/*
 * Stores three strings exactly as given, with a getter and setter for each; nothing checks or
 * converts them, so null or any text is kept unchanged.
 */
package test.mytestbuddy.anatomy;

//holder for a rating, its user and the user's rating
public class RatingData {
	
	private String Rating,User,UserRating;

	public RatingData(String Rating,String User,String UserRating){
		this.Rating = Rating;
		this.User = User;
		this.UserRating = UserRating;
	}
	
	public void setRating(String Rating) {
		this.Rating = Rating;
	}
	
	public String getRating(){
		return Rating;
	}
	
	public void setUser(String User) {
		this.User = User;
	}
	
	public String getUser(){
		return User;
	}
	
	public void setUserRating(String UserRating) {
		this.UserRating = UserRating;
	}
	
	public String getUserRating(){
		return UserRating;
	}
	
}
