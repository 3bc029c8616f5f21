/*
 * Shows a retry screen on a white background; pressing Retry closes this activity and starts
 * Splash again.
 */
package test.mytestbuddy.anatomy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ConnectionCheck extends Activity {

	Button btnRetry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connectioncheck);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		TextView tvFooterLink = (TextView) findViewById(R.id.tvFooterLink); 
		// The cast needs the footer text to be a Spannable; a plain String would throw
		// ClassCastException here.
		StringUtil.removeUnderlines((Spannable)tvFooterLink.getText());

		btnRetry = (Button)findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// finish() removes this screen from the back stack, so Back from Splash does not
				// return to it.
				ConnectionCheck.this.finish();
				Intent openStartingPoint = new Intent(ConnectionCheck.this, Splash.class);
				startActivity(openStartingPoint);
			}
		});
	}
}
