/*
 * Holds one question's text, given to the constructor and replaceable through the setter.
 */
package test.mytestbuddy.anatomy;

public class Question {
	
	private String Question;

	public Question(String Question){
		this.Question = Question;
	}
	
	public void setQuestion(String Question) {
		this.Question = Question;
	}
	
	public String getQuestion(){
		return Question;
	}

}
