package com.gardavo.enbusifree;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Says that the card was added; its close button answers result code 3, on which the share screen
 * closes too.
 */
public class ShareSuccessActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_success);
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share screen closes on result code 3, so this value and its check must
                // change together.
                setResult(3);
                finish();
            }
        });
    }
}
