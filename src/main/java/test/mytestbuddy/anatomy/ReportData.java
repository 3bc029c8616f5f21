/*
 * Holds a topic name and a percentage, both as strings. The constructor sets them and setters can
 * replace them, with no other logic.
 */
package test.mytestbuddy.anatomy;

public class ReportData {
	private String Topic;
	private String Percentage;

	public ReportData(String Topic, String Percentage) {
		this.Topic = Topic;
		this.Percentage = Percentage;
	}

	public void setTopic(String Topic) {
		this.Topic = Topic;
	}

	public String getTopic() {
		return Topic;
	}

	public void setPercentage(String Percentage) {
		this.Percentage = Percentage;
	}

	public String getPercentage() {
		return Percentage;
	}
}
