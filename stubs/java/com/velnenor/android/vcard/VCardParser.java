/*
 * Stand-in for the vCard library's VCardParser: the parsing itself is done by the ez-vcard
 * package; each card becomes a VCardEntry for the interpreters.
 */
package com.velnenor.android.vcard;

import com.velnenor.android.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class VCardParser {

    private final List<VCardEntryConstructor> mInterpreters = new ArrayList<VCardEntryConstructor>();

    public void addInterpreter(VCardEntryConstructor interpreter) {
        mInterpreters.add(interpreter);
    }

    public void parse(InputStream is) throws IOException, VCardException {
        List<VCard> cards = Ezvcard.parse(is).all();
        if (cards.isEmpty()) {
            throw new VCardException("No vCard found");
        }
        for (VCard card : cards) {
            VCardEntry entry = toEntry(card);
            for (VCardEntryConstructor interpreter : mInterpreters) {
                interpreter.onEntryEnded(entry);
            }
        }
    }

    private static VCardEntry toEntry(VCard card) {
        VCardEntry entry = new VCardEntry();
        StructuredName n = card.getStructuredName();
        if (n != null) {
            entry.nameData.family = n.getFamily() != null ? n.getFamily() : "";
            entry.nameData.given = n.getGiven() != null ? n.getGiven() : "";
            entry.nameData.middle = String.join(" ", n.getAdditionalNames());
            entry.nameData.prefix = String.join(" ", n.getPrefixes());
            entry.nameData.suffix = String.join(" ", n.getSuffixes());
        }
        FormattedName fn = card.getFormattedName();
        if (fn != null) {
            entry.displayName = fn.getValue();
        }
        for (Telephone tel : card.getTelephoneNumbers()) {
            String number = tel.getText() != null ? tel.getText()
                    : (tel.getUri() != null ? tel.getUri().getNumber() : null);
            if (number != null) {
                entry.phoneList.add(new VCardEntry.PhoneData(number, label(tel.getTypes())));
            }
        }
        for (Email email : card.getEmails()) {
            entry.emailList.add(new VCardEntry.EmailData(email.getValue(), label(email.getTypes())));
        }
        for (Photo photo : card.getPhotos()) {
            if (photo.getData() != null) {
                entry.photoList.add(new VCardEntry.PhotoData(photo.getData()));
            }
        }
        return entry;
    }

    private static String label(List<? extends VCardParameter> types) {
        return types.isEmpty() ? "" : types.get(0).getValue();
    }
}
