/*
 * Shows the conversation list by inflating its layout, with no logic of its own.
 */
package cn.com.selrebex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ConversationListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation_list);
	}

}
