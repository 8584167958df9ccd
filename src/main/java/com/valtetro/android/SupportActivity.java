/*
 * Shows support contacts for one venue and opens the matching app when a button is tapped.
 * onCreate takes the venue from the intent's "stadium" extra, or else the one AppUtil saved.
 * initScreen then derives a call number and a text number from it and hides each button whose
 * number is empty. The email button is never hidden here and mails the address held in string
 * resources. Every launch goes through open, so a device with no dialer, messaging or mail app
 * shows a toast instead of crashing.
 */
package com.valtetro.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.Venue;

/**
 * Ways to get help, opened from the left menu: call or text the venue last chosen (when it gives
 * a number) and email the ordering support address.
 */
public class SupportActivity extends BaseActivity {

    /**
     * Stays null when neither source has a venue; initScreen then hides the name and both number
     * buttons.
     */
    private Venue mVenue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_screen);
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTitle(R.string.support_title);
        setupActionBarButtonColorsIfTheyExist();

        // The extra takes precedence, so a caller can show support for a venue other than the
        // saved one.
        mVenue = getIntent().getParcelableExtra("stadium");
        if (mVenue == null) {
            mVenue = AppUtil.getSavedVenue(this);
        }
        initScreen();
    }

    private void initScreen() {
        TextView venueName = (TextView) findViewById(R.id.support_venue_name);
        Button call = (Button) findViewById(R.id.support_call);
        Button text = (Button) findViewById(R.id.support_text);
        Button email = (Button) findViewById(R.id.support_email);

        // Prefers the dedicated call number and falls back to the general tel. For example, a null
        // call number with tel set makes the call button dial tel. TextUtils.isEmpty treats null
        // and an empty string alike.
        final String callNumber = mVenue == null ? null
                : !TextUtils.isEmpty(mVenue.getCallNumber()) ? mVenue.getCallNumber() : mVenue.getTel();
        final String textNumber = mVenue == null ? null : mVenue.getTextNumber();

        // The name shows only when at least one number button will show, so it never heads an
        // empty section.
        if (mVenue != null && (!TextUtils.isEmpty(callNumber) || !TextUtils.isEmpty(textNumber))) {
            venueName.setText(mVenue.getName());
            venueName.setVisibility(View.VISIBLE);
        } else {
            venueName.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(callNumber)) {
            call.setVisibility(View.GONE);
        } else {
            call.setText(getString(R.string.support_call, callNumber));
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills in the dialer, so the user confirms the call and no
                    // call permission is needed.
                    open(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callNumber, null)));
                }
            });
        }

        if (TextUtils.isEmpty(textNumber)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(getString(R.string.support_text, textNumber));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", textNumber, null)));
                }
            });
        }

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email_address), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                open(intent);
            }
        });

        // Started on its own there may be no configuration yet; the layout's colours stay then.
        if (AppetizeSession.getInstance(this).getColorConfigurator() != null) {
            for (Button button : new Button[]{call, text, email}) {
                AppUtil.setBtnBackgroundProgramatically(button, this);
                button.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
            }
        }
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.support_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
