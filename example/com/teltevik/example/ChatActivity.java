/*
 * Builds a chat screen in code, with a conversation view above a bar holding an emoticons button,
 * an edit text and a send button, and wires the SDK to it. Teltevik.init runs before any SDK view
 * is constructed and before the emoticons button is attached to the layout. Each tap on send
 * encodes the edit text's content, appends it to the received log, shows the whole log in the
 * conversation view and clears the input.
 */
package com.teltevik.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.TeltevikTextView;

/**
 * A host app's chat screen, built in code: a conversation, an edit text, an emoticons button and a
 * send button that sends the encoded message.
 */
public class ChatActivity extends Activity {

    /**
     * Package-private so ExampleLauncher can reach the conversation, the edit text and the send
     * button directly.
     */
    TeltevikTextView conversation;
    TeltevikEditText editText;
    Button send;
    /**
     * Holds every message sent so far for the activity's lifetime, one per line.
     */
    private final StringBuilder received = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Teltevik.init(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        conversation = new TeltevikTextView(this);
        // A height of 0 with weight 1 makes the conversation take all the vertical space the bar
        // leaves.
        root.addView(conversation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        ImageView emoticonsButton = new ImageView(this);
        editText = new TeltevikEditText(this);
        send = new Button(this);
        send.setText("Send");
        bar.addView(emoticonsButton);
        // A width of 0 with weight 1 stretches the edit text between the emoticons button and the
        // send button.
        bar.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(send);
        root.addView(bar);
        setContentView(root);

        Teltevik.makeButtonTeltevikEmoticonsButton(emoticonsButton, root, editText, null, true);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What would travel to the other side: plain text that carries the icons.
                String message = Teltevik.encodeMessage(editText.getText());
                // A newline is added only before later messages, so sending "a" and then "b" gives
                // "a\nb".
                received.append(received.length() == 0 ? "" : "\n").append(message);
                // The whole builder is set each time, so the view always shows the full log.
                conversation.setText(received);
                editText.setText("");
            }
        });
    }
}
