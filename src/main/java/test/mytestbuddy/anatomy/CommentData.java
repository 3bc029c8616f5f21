/*
 * Holds one discussion comment as four strings: its text, a date-time, the author's name and an
 * image reference, each with a getter and setter.
 */
package test.mytestbuddy.anatomy;

public class CommentData {
    private String Discussion;
    private String DateTime;
    private String Name;
    private String Image;
    
    /**
     * Stores the values as given; DateTime stays plain text and is never parsed here.
     */
    public CommentData(String Discussion, String DateTime, String Name, String Image)
    {
        this.Discussion = Discussion;
        this.DateTime = DateTime;
        this.Name = Name;
        this.Image = Image;
    }

    public void setDiscussion(String Discussion) {
        this.Discussion = Discussion;
    }

    public String getDiscussion() {
        return Discussion;
    }

    public void setDateTime(String DateTime) {
        this.DateTime = DateTime;

    }

    public String getDateTime() {
        return DateTime;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getName() {
        return Name;
    }

    public void setImage(String Image) {
        this.Image = Image;
    }

    public String getImage() {
        return Image;
    }
    
}
