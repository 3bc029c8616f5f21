/*
 * Holds a user's name, image, score and one further text value as mutable strings, read and
 * replaced through plain getters and setters.
 */
package test.mytestbuddy.anatomy;

public class TopListUserData {
   private String Name;
   private String Image;
   private String Score;
   private String MoreData;
   /**
    * Stores the four values as given, with no checks on null or empty text.
    */
   public TopListUserData(String Name, String Image, String Score, String MoreData)
   {
       this.Name=Name;
       this.Image=Image;
       this.Score=Score;
       this.MoreData=MoreData;
   }
   public void setName(String Name){
       this.Name=Name;
   }
   public String getName(){
       return Name;
   }
   public void setImage(String Image){
       this.Image=Image;
   }
   public String getImage(){
       return Image;
   }
   public void setScore(String Score){
       this.Score=Score;
   }
   public String getScore(){
       return Score;
   }
   public void setMoreData(String MoreData){
       this.MoreData=MoreData;
   }
   public String getMoreData(){
       return MoreData;
   }
}
