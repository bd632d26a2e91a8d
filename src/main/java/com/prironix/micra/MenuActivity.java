package com.prironix.micra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

/**
 * Menu reached from the top menu icon of every screen; opens the inbox, the outbox or the club card.
 */
public class MenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        opens(R.id.ButtonInbox, InboxActivity.class);
        opens(R.id.ButtonOutbox, OutboxActivity.class);
        opens(R.id.ButtonClubcard, ClubcardActivity.class);
    }

    /**
     * Each button starts its screen on top of the menu, so the menu stays on the back stack.
     */
    private void opens(int buttonId, final Class<? extends Activity> screen) {
        // Every id must exist in activity_menu. Otherwise findViewById gives null and
        // setOnClickListener throws.
        Button btn = (Button) findViewById(buttonId);
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), screen));
            }
        });
    }
}
