/*
 * Shows the last screen of a transfer, choosing its role, illustration and texts from the stored
 * transfer type, then releasing the application's services. For a receiver whose stored selection
 * flags are non-zero, it fills preview cards in a fixed order (photos, contacts, messages, music,
 * applications) from ContentCache and the imported app list. The shared cardCount stops any card
 * beyond the third. The flags are reset to zero once the cards are built. Finishing clears
 * ContentCache and may schedule the default SMS app reminder, and back presses are ignored.
 */
package com.velnenor.xperiatransfermobile.ui;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.apps.Application;
import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.files.FileEntry;
import com.velnenor.xperiatransfermobile.content.files.MusicTrack;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.RateAppDialog;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.AvatarProvider;
import com.velnenor.xperiatransfermobile.util.FileImageFetcher;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.List;

/**
 * The FinishActivity is the last activity.
 */
public class FinishActivity extends TransitionActivity {

    /**
     * True when this device sent the data; it decides the title colour, the footer button role and
     * whether preview cards are built.
     */
    private boolean sender;

    /**
     * Transfer type read from AppPreferences in onCreate; it chooses both the sender role and the
     * congratulations illustration, so it must be set before showCongratsImage runs.
     */
    private int sourceType = 0;

    /**
     * Number of preview cards made visible so far; each card method checks it is below 3 before
     * adding one, so at most three cards appear.
     */
    private int cardCount = 0;

    /**
     * Created only on the receiver path, before any card is built; the photo card and the album
     * art loading both go through it.
     */
    private FileImageFetcher imageLoader;

    /**
     * Set by loadAlbumArt when an embedded picture is found, and read right afterwards by
     * showMusicCard to swap the placeholder for the image.
     */
    private boolean hasAlbumArt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, including those in
        // showCongratsImage.
        setContentView(R.layout.activity_finish);

        // An Android transfer asks the communication manager for the role, a cloud upload always
        // counts as sender, and every other type counts as receiver.
        sourceType = AppPreferences.getTransferType(this);

        switch (sourceType) {
            case XTConstants.TRANSFER_TYPE_ANDROID: {
                TransferApplication app = (TransferApplication)getApplication();
                // The role comes from the live communication manager, so it is read here, before
                // releaseServices runs at the end of onCreate.
                sender = app.getCommunicationManager().isSender();
                break;
            }
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD: {
                sender = true;
                break;
            }
            default: {
                sender = false;
                break;
            }
        }
        // Runs after sourceType is set, since the chosen illustration depends on it.
        showCongratsImage();
        hideHomeAsUp();
        // The dialog appears only when AppConfig does not disable it and the starting intent
        // carried the extra set to true; a missing extra counts as false.
        if (AppConfig.RATE_DIALOG_DISABLED == false && getIntent().getBooleanExtra("EXTRA_DISPLAY_RATE_DIALOG", false)) {
            showRateDialog();
        }
        FooterButton button = (FooterButton) findViewById(R.id.footer_button);
        button.setSender(sender);
        TitleAndHelpIcon titleTextView = (TitleAndHelpIcon) findViewById(R.id.title_and_icon);
        // Receivers get the congratulation title, text and finish button label; senders keep the
        // layout's defaults.
        if (!sender) {
            //noinspection ConstantConditions
            titleTextView.setTitle(R.string.congratulation_preview_title);
            //noinspection ConstantConditions
            titleTextView.setSubtitle(getString(R.string.congratulation_text));
            //noinspection ConstantConditions
            ((FooterButton) findViewById(R.id.footer_button)).setText(getString(R.string.finish_button));

            int transferState = AppPreferences.getSelectedForTransferState(this);
            // Any non-zero flag set means something was selected. If at least one card then shows,
            // the subtitle changes to the preview text and the illustration is hidden.
            if ((transferState) > 0) {
                // Must exist before showSelectedCards, since the photo and music cards load their
                // images through it.
                imageLoader = new FileImageFetcher(this);
                showSelectedCards();
                if (cardCount > 0) {
                    //noinspection ConstantConditions
                    titleTextView.setSubtitle(getString(R.string.congratulation_preview_text));
                    findViewById(R.id.image_congrats).setVisibility(View.GONE);
                }
            }
        }

        TransferApplication app = (TransferApplication)getApplication();
        // Runs for both roles, after the role has already been read from the communication
        // manager.
        app.releaseServices();
    }

    /**
     * Shows the rate dialog unless CustomizationManager reports that the alternative store should
     * be used, in which case nothing is shown.
     */
    private void showRateDialog() {
        if (!CustomizationManager.shouldUseBaiduStore(this)) {
            RateAppDialog dialog = new RateAppDialog().configure(this);
            showDialogFragment(dialog);
        }
    }

    @Override
    protected int getStepNumber() {
        return AppPreferences.getTotalStepsCount(this);
    }

    @Override
    protected int getTitleTextColor() {
        // The colour follows the role chosen in onCreate.
        return sender ? getResources().getColor(R.color.sender_main_color)
                : getResources().getColor(R.color.receiver_main_color);
    }

    /**
     * Sets the congratulations illustration and help anchor for the transfer source.
     */
    protected void showCongratsImage() {
        int iconResource;
        // Windows and iOS sources get their own illustration and help anchor; every other type,
        // Android and cloud types included, falls back to the Android one.
        switch (sourceType) {
            case XTConstants.TRANSFER_TYPE_WINDOWS: {
                iconResource = R.drawable.ill_windows_congrats;
                setHelpAnchor(this, 13);
                break;
            }
            case XTConstants.TRANSFER_TYPE_IOS: {
                iconResource = R.drawable.ill_iphone_congrats;
                setHelpAnchor(this, 10);
                break;
            }
            default: {
                iconResource = R.drawable.ill_android_congrats;
                setHelpAnchor(this, 5);
                break;
            }
        }
        ImageView imageView = (ImageView) findViewById(R.id.image_congrats);
        imageView.setImageResource(iconResource);
    }

    /**
     * Each flag is tested by masking, so several cards can be requested at once. The call order
     * sets priority, because each card method gives up once cardCount reaches 3. For example, with
     * photos, contacts and messages all shown, a flagged music card is skipped.
     */
    private void showSelectedCards() {
        int transferState = AppPreferences.getSelectedForTransferState(this);
        if ((transferState & XTConstants.TRANSFERRED_FLAG_PHOTOS)
                == XTConstants.TRANSFERRED_FLAG_PHOTOS) {
            showPhotosCard();
        }
        if ((transferState & XTConstants.TRANSFERRED_FLAG_CONTACTS)
                == XTConstants.TRANSFERRED_FLAG_CONTACTS) {
            showContactsCard();
        }
        if ((transferState & XTConstants.TRANSFERRED_FLAG_MESSAGES)
                == XTConstants.TRANSFERRED_FLAG_MESSAGES) {
            showMessagesCard();
        }
        if ((transferState & XTConstants.TRANSFERRED_FLAG_MUSIC)
                == XTConstants.TRANSFERRED_FLAG_MUSIC) {
            showMusicCard();
        }
        if ((transferState & XTConstants.TRANSFERRED_FLAG_APPLICATIONS)
                == XTConstants.TRANSFERRED_FLAG_APPLICATIONS) {
            showApplicationsCard();
        }
        // Clears the stored flags after building, so the cards are not rebuilt when the screen is
        // entered again.
        AppPreferences.setSelectedForTransferState(this, 0);
    }

    private void showPhotosCard() {
        // A card is added only while fewer than three show and the cache holds at least one photo.
        if (cardCount < 3) {
            List<FileEntry> photoItems = ContentCache.INSTANCE.getPhotoItems();
            if (photoItems != null && photoItems.size() > 0) {
                cardCount++;
                showCardWithListener(R.id.card_view_photos, new OpenGalleryClickListener(this));
                int itemsCount = photoItems.size();
                // Prevent cards from exceeding the maximum allotted display size.
                // ( So in case when number of phots that were transfered > 4 then last card
                // should have remaining photos.)
                if (itemsCount > 4) {
                    itemsCount = 4;
                    showMorePhotos();
                }
                // Binds slots 1 to itemsCount. With 7 photos, slots 1 to 4 get the first four
                // photos, and slot 4 is dimmed under the more-photos view.
                for (int i = 0; i < itemsCount; i++) {
                    bindPhotoCard(i, photoItems.get(i));
                }
            }
        }
    }

    private void bindPhotoCard(int index, FileEntry photo) {
        // Finds the view card_view_photos_N by name, where N is index plus one, so the layout must
        // define ids 1 to 4.
        int imageViewResource = getResources()
                .getIdentifier("card_view_photos_" + (index + 1), "id", getPackageName());
        ImageView imageView = (ImageView) findViewById(imageViewResource);
        imageLoader.loadImage(photo.getPath(), imageView);
    }

    private void showMorePhotos() {
        // Shows the more-photos view and dims the fourth slot with the dim_background colour
        // filter.
        View morePhotos = findViewById(R.id.view_more_photos);
        morePhotos.setVisibility(View.VISIBLE);
        ImageView lastPhotoView = ((ImageView) findViewById(getResources()
                .getIdentifier("card_view_photos_4", "id", getPackageName())));
        lastPhotoView.setColorFilter(getResources().getColor(R.color.dim_background));
    }

    private void showContactsCard() {
        if (cardCount < 3) {
            List<MergedContact> contacts = ContentCache.INSTANCE.getMergedContacts(getApplicationContext());
            if (contacts != null && contacts.size() > 0) {
                cardCount++;
                OpenContactsClickListener contactsClickListener = new OpenContactsClickListener(this);
                showCardWithListener(R.id.card_view_contacts, contactsClickListener);
                int itemsCount = contacts.size();
                // bindIndex is the next free contact slot and advances only when a contact is
                // actually bound, so skipped contacts leave no gap. Only the first four contacts
                // are looked at, so fewer than four slots may fill.
                int bindIndex = 1;
                if (itemsCount > 4) {
                    itemsCount = 4;
                    showMoreContacts();
                }
                for (int i = 0; i < itemsCount; i++) {
                    if (bindContact(bindIndex, contacts.get(i), contactsClickListener)) {
                        bindIndex++;
                    }
                }
            }
        }
    }

    private boolean bindContact(int bindIndex, MergedContact contact, View.OnClickListener contactsClickListener) {
        // Returns false and binds nothing for a contact without a name, phone or email. Otherwise
        // it shows slot bindIndex with the decoded contact photo, or an avatar built from the
        // name, first number and first email, plus the display name.
        int phoneSize = contact.phoneNumbers.size();
        int emailSize = contact.emails.size();
        boolean hasValidContact =  hasContactInfo(contact, phoneSize, emailSize);
        if (!hasValidContact) {
            return false;
        }
        String title = getContactDisplayName(contact);
        String email = "";
        String number = "";
        if (emailSize > 0) {
            email = contact.emails.get(0).address;
        }
        if (phoneSize > 0) {
            number = contact.phoneNumbers.get(0).phoneNumber;
        }
        findViewById(getResources()
                .getIdentifier("card_view_contacts_" + bindIndex, "id", getPackageName()))
                .setVisibility(View.VISIBLE);
        QuickContactBadge quickContactBadge =
                (QuickContactBadge) findViewById(getResources()
                .getIdentifier("card_view_contacts_badge_" + bindIndex, "id", getPackageName()));
        if (contact.photoData != null) {
            byte[] photoDataCopy = contact.photoData;
            Bitmap bmp = BitmapFactory.decodeByteArray(photoDataCopy, 0, photoDataCopy.length);
            quickContactBadge.setImageBitmap(bmp);
            // The photo bytes are dropped from the cached contact after decoding, so a later bind
            // of the same contact falls back to the avatar.
            contact.photoData = null;
        } else {
            quickContactBadge.setImageBitmap(AvatarProvider.getInstance(this)
                    .getAvatar(title, number, email));
        }
        // A null listener leaves the badge without a click handler.
        if (contactsClickListener != null) {
            quickContactBadge.setOnClickListener(contactsClickListener);
        }
        TextView titleView = (TextView) findViewById(getResources()
                .getIdentifier("card_view_contact_name_" + bindIndex, "id", getPackageName()));
        titleView.setText(title);
        return true;
    }

    private boolean hasContactInfo(MergedContact contact, int phoneSize, int emailSize) {
        // A non-empty first or last name is enough; with neither, the contact counts only if it
        // has a phone number or an email.
        if (contact.name.first != null && !contact.name.first.isEmpty()) {
            return true;
        }
        if (contact.name.last != null && !contact.name.last.isEmpty()) {
            return true;
        }
        return phoneSize > 0 || emailSize > 0;

    }

    private String getContactDisplayName(MergedContact contact) {
        // Joins first and last name with a space. If both are missing or empty, it uses the first
        // phone number, else the first email, else an empty string. For example, an empty first
        // name and a set last name give just the last name, with no leading space.
        StringBuilder title = new StringBuilder();
        if (contact.name.first != null) {
            title.append(contact.name.first);
        }
        if (contact.name.last != null) {
            if (!title.toString().equals("")) {
                title.append(" ");
            }
            title.append(contact.name.last);
        }
        if (title.toString().equals("")) {
            if (contact.phoneNumbers.size() > 0) {
                title.append(contact.phoneNumbers.get(0).phoneNumber);
            } else if (contact.emails.size() > 0) {
                title.append(contact.emails.get(0).address);
            }
        }
        return title.toString();
    }

    private void showMoreContacts() {
        // Shows the more-contacts view and dims the fourth badge with the dim_background colour
        // filter.
        View moreContacts = findViewById(R.id.view_more_contacts);
        moreContacts.setVisibility(View.VISIBLE);
        ImageView lastBadgeView = ((ImageView) findViewById(getResources()
                .getIdentifier("card_view_contacts_badge_4", "id", getPackageName())));
        lastBadgeView.setColorFilter(getResources().getColor(R.color.dim_background));
    }

    private void showMessagesCard() {
        if (cardCount < 3) {
            MergedMessage message = ContentCache.INSTANCE.getMergedMessages(getApplicationContext());
            if (message != null) {
                StringBuilder titleSb = new StringBuilder();
                int titleSize = message.recipients.size();

                // Joins recipients with a comma and a space, so recipients A and B give the title
                // "A, B"; an empty recipient list gives an empty title and no card.
                for (int i = 0; i < titleSize; ++i) {
                    titleSb.append(message.recipients.get(i));
                    if (i + 1 < titleSize) {
                        titleSb.append(", ");
                    }
                }
                String title = titleSb.toString();
                // The card shows only with a non-empty title and a message text that is null or
                // non-empty; an empty text string keeps it hidden.
                if (!title.isEmpty() && (message.messageText == null ||
                        !message.messageText.isEmpty())) {
                    cardCount++;
                    View.OnClickListener messagesClickListener = new OpenMessagesClickListener(this);
                    showCardWithListener(R.id.card_view_messages, messagesClickListener);
                    View badgeView = findViewById(R.id.card_view_messages_badge);
                    // The badge gets the same listener, so clicking it also opens messaging.
                    badgeView.setOnClickListener(messagesClickListener);
                    TextView titleView = (TextView) findViewById(R.id.card_view_message_title);
                    titleView.setText(title);
                    TextView bodyView = (TextView) findViewById(R.id.card_view_message_body);
                    bodyView.setText(message.messageText);
                }
            }
        }
    }

    private void showMusicCard() {
        if (cardCount < 3) {
            MusicTrack musicItem = ContentCache.INSTANCE.getMusicItem();
            if (musicItem != null) {
                cardCount++;
                showCardWithListener(R.id.card_view_music, new OpenMusicClickListener(this));
                TextView artistTextView = (TextView) findViewById(R.id.card_view_music_title);
                artistTextView.setText(musicItem.getArtist());
                TextView titleTextView = (TextView) findViewById(R.id.card_view_music_body);
                titleTextView.setText(musicItem.getTitle());

                ImageView imageView = (ImageView) findViewById(R.id.card_view_music_image);

                // loadAlbumArt sets hasAlbumArt before returning, so this call must come before
                // the check below.
                loadAlbumArt(musicItem, imageView);

                // Without album art, the no-image placeholder stays and the image view keeps its
                // layout visibility.
                if (hasAlbumArt) {
                    imageView.setVisibility(View.VISIBLE);
                    findViewById(R.id.card_view_music_no_image).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads album art from music file.
     */
    public void loadAlbumArt(MusicTrack musicItem, ImageView imageView) {
        // Reads the picture embedded in the track at its path. A RuntimeException from a bad path
        // or file is logged and leaves hasAlbumArt unchanged.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(musicItem.getPath());
            byte[] musicImageData = mmr.getEmbeddedPicture();
            if (musicImageData != null) {
                imageLoader.loadImage(musicImageData, imageView);
                hasAlbumArt = true;
            }
        } catch (RuntimeException e) {
            TransferLogger.warn("Music file is corrupted or path is invalid: " +
                    musicItem.getPath());
        }
        finally {
            // The retriever is released in every case, and any error from release is ignored so it
            // cannot escape the finally block.
            try {
                mmr.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Do nothing
            }
        }
    }

    private void showApplicationsCard() {
        if (cardCount < 3) {
            List<Application> applications = TransferredContent.getImportedApplications(getApplicationContext());
            if (applications != null && applications.size() > 0) {
                // At most five apps are shown, and only those with a launch intent. Apps without
                // one are skipped, and the scan goes on until five are bound or the list ends.
                int itemsCount = Math.min(applications.size(), 5);
                int displayCount = 0;

                for (int i = 0; displayCount < itemsCount && i < applications.size(); i++) {
                    if (getPackageManager().
                            getLaunchIntentForPackage(applications.get(i).getPackageName()) != null) {
                        // displayCount doubles as the slot index, so the bound apps fill slots
                        // without gaps.
                        bindApplication(displayCount, applications.get(i));
                        displayCount ++;
                    }
                }
                // The card counts and appears only if at least one app was bound; the card itself
                // gets no listener, since each row launches its own app.
                if(displayCount > 0)
                {
                    cardCount++;
                    showCard(R.id.card_view_applications);
                }
            }
        }
    }

    private void bindApplication(int index, Application application) {
        // Looks up the row, icon and name views by name with the suffix index plus one, so the
        // layout needs ids 1 to 5; the row becomes visible and launches its app on click.
        View applicationLayout =
                findViewById(getResources().getIdentifier("card_view_application_" + (index + 1),
                        "id", getPackageName()));
        applicationLayout.setVisibility(View.VISIBLE);
        applicationLayout.setOnClickListener(new LaunchAppClickListener(this, application));
        ImageView icon = (ImageView) findViewById(
                getResources().getIdentifier("card_view_application_icon_" + (index + 1), "id",
                        getPackageName()));
        icon.setImageDrawable(application.getIcon());
        TextView title = (TextView) findViewById(
                getResources().getIdentifier("card_view_application_name_" + (index + 1), "id"
                        , getPackageName()));
        title.setText(application.getName());
    }

    private void showCard(int cardViewId) {
        View view = findViewById(cardViewId);
        view.setVisibility(View.VISIBLE);
    }

    private void showCardWithListener(int cardViewResource, View.OnClickListener listener) {
        // The id must name a CardView, since the view is cast before it is shown and given the
        // listener.
        CardView cardView = (CardView) findViewById(cardViewResource);
        cardView.setVisibility(View.VISIBLE);
        cardView.setOnClickListener(listener);
    }

    @Override
    public void onFinish(View view) {
        // If this app is still the default SMS app, a reminder to reset it is scheduled before
        // leaving.
        if (ConversationUtil.isDefaultSmsApp(this)) {
            ConversationUtil.scheduleDefaultSmsAppReminder(getApplicationContext());
        }
        // Cached content is cleared before the parent's onFinish runs.
        ContentCache.INSTANCE.clearAll();
        super.onFinish(view);
    }

    @Override
    public void onBackPressed() {
        // Back is not allowed on FinishActivity
    }
}
