package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.config.Config;
import com.lanviza.engine.SessionController;

/**
 * The example app: one screen that starts the SDK against the backend and records a session.
 */
public class ExampleActivity extends Activity {
    /** Where the backend is; ExampleAppRun sets it. */
    static String backendUrl = "http://127.0.0.1:8080";
    /** Set once a feedback has been sent. */
    static volatile FeedbackContent sentFeedback;

    /**
     * ExampleAppRun reads this to follow the session, find its storage path and stop it.
     */
    SessionController lanviza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the example app. Shake to send feedback.");
        setContentView(text);

        FeedbackOptions options = new FeedbackOptions().setCallback(new FeedbackOptions.Callback() {
            @Override
            public void onFeedbackSent(FeedbackContent content) {
                // This may be called off the main thread. The field is volatile so that
                // ExampleAppRun's polling sees the write.
                sentFeedback = content;
            }

            @Override
            public void onFeedbackCancelled() {
            }

            @Override
            public void onFeedbackFailed(int reason, FeedbackContent content) {
            }
        });
        // backendUrl is read here in onCreate, so ExampleAppRun has to set it before the activity
        // is built.
        Config config = new Config(backendUrl, "example-app-token", options);
        lanviza = new SessionController(getApplication(), config);
        lanviza.startSession(this, config, true);
    }
}
