package com.velnenor.libxtadditionals.email;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DatabaseContentExtractor;

/**
 * Extracts the e-mail accounts with their server settings, sync schedules, auto-sync flags and
 * quick responses into email_accounts.xml (EmailAccountImporter restores them).
 */
public class EmailAccountContentExtractor extends DatabaseContentExtractor {

    public EmailAccountContentExtractor() {
        super(ContentType.Other, "email_accounts.xml");
    }

    @Override
    protected Uri getUriForTable(Context context, String tableName) {
        return EmailUtil.getEmailProviderUriForTable(context, tableName);
    }

    @Override
    protected String getPrimaryRowTag() {
        return EmailAccountDataTable.ACCOUNT.getTableName();
    }

    /**
     * The accounts and their servers must be read; the other tables are optional.
     */
    @Override
    protected boolean extractTables(Context context) {
        boolean extracted = extractTable(context, EmailAccountDataTable.ACCOUNT)
                && extractTable(context, EmailAccountDataTable.HOST_AUTH);
        extractTable(context, EmailAccountDataTable.SYNC_SCHEDULE);
        extractTable(context, EmailAccountDataTable.AUTO_SYNC);
        extractTable(context, EmailAccountDataTable.QUICK_RESPONSE);
        return extracted;
    }
}
