/*
 * Pairs a message string with a `CheckQuestion` string. Both are given at construction and can be
 * replaced through the setters, and the class does nothing else.
 */
package test.mytestbuddy.anatomy;

public class ShowMessage {

	private String Message, CheckQuestion;

	public ShowMessage(String Message, String CheckQuestion) {
		this.Message = Message;
		this.CheckQuestion = CheckQuestion;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}

	public String getMessage() {
		return Message;
	}

	public void setCheckQuestion(String CheckQuestion) {
		this.CheckQuestion = CheckQuestion;
	}

	public String getCheckQuestion() {
		return CheckQuestion;
	}

}
