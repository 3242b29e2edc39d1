/*
 * Shows a message form whose button builds an email to a fixed recipient with the app name as
 * subject and opens the system app chooser to send it. If the field is empty it only shows a
 * toast. Otherwise the body gets the app version, SDK level and device name appended, and the
 * activity finishes after starting the chooser.
 */
package com.allevia.tohfah;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Email extends Activity {

    public Intent emailIntent;
    public String recipient, subject, messageBody;
    public EditText messageField;

    private void sendEmail(View view) {
        recipient = "contact@mail.example";
        subject = getString(R.string.app_name);
        if (messageField.getText().toString().isEmpty()) {
            showToast(getString(R.string.email_message));
        } else {
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Example body: "Hi" + "\n\nVersion: 1.0\n OS: 33\nGoogle Pixel 7".
                messageBody = messageField.getText().toString() + "\n\nVersion: " + version + "\n OS: " + Build.VERSION.SDK_INT + "\n" + getDeviceName();
            } catch (Exception e) {
                // If the package lookup fails, version -1 is used and the device name is left out.
                messageBody = messageField.getText().toString() + "\n\nVersion: -1\n OS: " + Build.VERSION.SDK_INT;
            }
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            emailIntent.setType("message/rfc822");
            // The chooser lets the user pick an email app; finish closes the form even if the user
            // then cancels.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email)));
            finish();
        }
    }

    /**
     * Returns "" for null or empty input and upper-cases only the first character: "pixel" gives
     * "Pixel".
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, case ignored:
        // "samsung" with "samsung SM-X" gives "Samsung SM-X", and "Google" with "Pixel 7" gives
        // "Google Pixel 7".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_text_area);

        messageField = findViewById(R.id.editText3);
        Button sendBtn = findViewById(R.id.button);
        sendBtn.setOnClickListener(view -> sendEmail(view));
    }

    public final void showToast(String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
