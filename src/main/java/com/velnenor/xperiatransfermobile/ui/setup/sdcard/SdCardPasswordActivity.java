/*
 * Password screen for both SD card paths, chosen by the "isSender" extra, which defaults to true.
 * The continue button drives everything through onClick. On the backup side, the first press keeps
 * the entry and asks for it again; a matching second entry stores a random password, derives the
 * key and opens SdCardBackupListActivity, and a mismatch starts over. On the restore side,
 * checkRestorePassword reads the backup's encryption metadata, derives a key from the entry and
 * verifies the manifest signature; wrong entries are counted in AppPreferences, so the count
 * survives leaving the screen. Reaching MAX_ATTEMPTS disables the field and starts a countdown
 * whose end resets the count.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.SignatureUtil;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import org.json.JSONException;

import java.io.IOException;

/**
 * Password of the SD card backup. A backup asks for a password of at least six characters and
 * then for it once more, and derives the backup key from it with a new salt. A restore reads the
 * salt and signature of the backup, and takes only the password whose key matches the signature;
 * after five wrong passwords the input is locked for 30 seconds.
 */
public class SdCardPasswordActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Once the count of wrong restore passwords reaches this number, at the fifth wrong entry, the
     * field is locked.
     */
    private static final int MAX_ATTEMPTS = 5;

    EditText passwordInput;

    FooterButton continueButton;

    /**
     * Wrong restore passwords so far; only checkRestorePassword increments it, so it stays 0 on
     * the backup side.
     */
    int attemptCount;

    /**
     * True once the first backup entry is taken, until a mismatch sets it back to false.
     */
    boolean confirmingPassword;

    /** The info text stays shown while typing only on the restore side. */
    boolean infoAlwaysVisible;

    private boolean isSender;

    /**
     * Kept for comparison with the second entry; a mismatch leaves it set, but the next first
     * entry overwrites it.
     */
    private String firstPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_card_password);
        isSender = getIntent().getBooleanExtra("isSender", true);
        infoAlwaysVisible = !isSender;

        passwordInput = (EditText) findViewById(R.id.sd_card_password);
        passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
        passwordInput.setOnEditorActionListener(new PasswordEditorActionListener(this));
        continueButton = (FooterButton) findViewById(R.id.continue_button);
        continueButton.setSender(isSender);
        continueButton.setOnClickListener(this);
        continueButton.setEnabled(false);

        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardResizeListener(this, content,
                new Rect(), (ViewGroup.MarginLayoutParams) content.getLayoutParams()));

        // The callback is queued until TempDirCleaner has finished any cleanup.
        TempDirCleaner.getInstance().runWhenCleanedUp(new PasswordCleanupCallback(this));
        // Wrong restore passwords count across visits.
        attemptCount = isSender ? 0 : AppPreferences.getNumberOfPasswordAttempts(this);
        // A count already at five from an earlier visit locks the field at once, before anything
        // is typed.
        if (attemptCount >= MAX_ATTEMPTS) {
            lockInput();
        }
    }

    @Override
    public void onClick(View v) {
        String password = passwordInput.getText().toString();
        if (!isSender) {
            checkRestorePassword(password);
        } else if (!confirmingPassword) {
            // First press: the entry is kept and the field cleared, so the same text must be typed
            // a second time.
            firstPassword = password;
            confirmingPassword = true;
            clearPassword();
            updateViews();
        } else if (password.equals(firstPassword)) {
            // Runs only after both entries match exactly under equals; the key is derived from the
            // confirmed password after the random password is stored.
            KeyManager2.storeRandomPassword(getApplicationContext());
            KeyManager2.deriveKey(getApplicationContext(), password);
            openNext(SdCardBackupListActivity.class);
        } else {
            // A mismatch goes back to the first entry, so both passwords must be typed again.
            confirmingPassword = false;
            clearPassword();
            updateViews();
            // Called after updateViews, which sets the prompt text and the normal colour, so the
            // red error replaces the prompt.
            showInfoError(R.string.sd_card_password_mismatch);
        }
    }

    private void checkRestorePassword(String password) {
        Context context = getApplicationContext();
        boolean correct = false;
        try {
            // The backup's metadata is read before the key is derived from the typed password,
            // then the manifest signature is checked with that key against the stored signature.
            ManifestJsonWriter.readEncryptionMetaData(context);
            KeyManager2.deriveKey(context, password);
            correct = SignatureUtil.verifySignature(ManifestJsonWriter.getSdCardManifestPath(context),
                    KeyManager2.getKey(), AppPreferences.getSdCardEncryptionSignature(context));
        } catch (IOException | JSONException e) {
            TransferLogger.error("Backup encryption data cannot be read", e);
            showInfoError(R.string.sd_card_integrity_check_failed_text);
            return;
        }
        if (correct) {
            // A correct password resets the stored count, so the next visit starts from 0.
            AppPreferences.setNumberOfPasswordAttempts(context, 0);
            openNext(SdCardRestoreListActivity.class);
            return;
        }
        // Counted and saved before the lock check, so the fifth wrong entry stores 5 and locks at
        // once.
        attemptCount++;
        AppPreferences.setNumberOfPasswordAttempts(context, attemptCount);
        clearPassword();
        showInfoError(R.string.sd_card_password_wrong);
        if (attemptCount >= MAX_ATTEMPTS) {
            lockInput();
        }
    }

    private void lockInput() {
        passwordInput.setEnabled(false);
        // Runs 30000 ms with a tick every 1000 ms.
        new PasswordCountdownTimer(this, 30000L, 1000L).start();
    }

    private void showInfoError(int textId) {
        TextView info = (TextView) findViewById(R.id.sd_card_password_info);
        info.setVisibility(View.VISIBLE);
        info.setText(textId);
        info.setTextColor(getResources().getColor(R.color.red));
    }

    private void openNext(Class<?> next) {
        Intent intent = new Intent(this, next);
        intent.putExtra("isSender", isSender);
        startActivity(intent);
        // finish removes this screen, so Back from the next one does not return to the password
        // entry.
        finish();
    }

    final void clearPassword() {
        passwordInput.setText("");
    }

    final void updateViews() {
        TextView info = (TextView) findViewById(R.id.sd_card_password_info);
        info.setVisibility(View.VISIBLE);
        info.setTextColor(getResources().getColor(R.color.small_information_text_selector));
        // The confirm title is shown while confirming; otherwise the text depends on the side,
        // backup or restore.
        info.setText(confirmingPassword ? R.string.confirm_password_title
                : isSender ? R.string.sd_card_password_info_text : R.string.sd_card_password_restore_text);
        // Any countdown is hidden whenever the prompt is reset.
        findViewById(R.id.sd_card_password_countdown).setVisibility(View.GONE);
    }

    final void updateCountdown(int secondsLeft) {
        TextView countdown = (TextView) findViewById(R.id.sd_card_password_countdown);
        countdown.setVisibility(View.VISIBLE);
        countdown.setText(getString(R.string.sd_card_password_countdown, secondsLeft));
    }

    final void onCountdownFinished() {
        // Both the in-memory and the stored count go back to 0, so another five wrong entries are
        // needed to lock again.
        attemptCount = 0;
        AppPreferences.setNumberOfPasswordAttempts(getApplicationContext(), 0);
        passwordInput.setEnabled(true);
        updateViews();
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(isSender ? R.color.sender_main_color : R.color.receiver_main_color);
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
