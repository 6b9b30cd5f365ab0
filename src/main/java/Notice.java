/**
 * Counter subclass carrying a title and either a Stage or a body with a speaker id; the second
 * constructor always passes 69.
 */
public final class Notice extends Counter {
	String title="";
	String body="";
	Stage stage=null;
	boolean visible=true;
	boolean done=false;
	int speakerId;
	
	Notice(int type, String title, Stage stage) {
		super(type);
		this.title=title;
		this.stage=stage;
	}

	Notice(int type, String title, String body, int speakerId) {
		super(69);
		this.title=title;
		this.body=body;
		this.speakerId=speakerId;
	}

}
