/*
 * Holds one mutable user id string, set at construction and replaceable through its setter.
 */
package test.mytestbuddy.anatomy;

public class User {
   private String UserId;
  
   public User(String UserId)
   {
       this.UserId=UserId;
   }
  
   public void setUserId(String UserId){
       this.UserId=UserId;
   }
   public String getUserId(){
       return UserId;
   }
}
