package com.e1c.edms;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

/**
 * Test screen: each button press runs the token self-test and shows the resulting event JSON in
 * the scrollable text view.
 */
public class MainActivity extends AppCompatActivity {
    private final MutableLiveData<String> mTokenLabel = new MutableLiveData<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView textToken = findViewById(R.id.text_test);
        textToken.setMovementMethod(new ScrollingMovementMethod());
        // Observing with this activity as owner stops updates once it is destroyed; postValue from
        // worker threads lands here on the main thread.
        mTokenLabel.observe(this, textToken::setText);

        findViewById(R.id.btn_test).setOnClickListener(view ->
                MainApp.TestLabel(this, mTokenLabel));
    }
}
