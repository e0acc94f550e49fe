/*
 * Checks that the e-mail account importer does not create accounts itself. It sends an explicit
 * broadcast to each receiver that handles the create action, and it completes only when a result
 * broadcast comes back. The account's receive and send settings come from the hostauth entries
 * that its hostAuthKeyRecv and hostAuthKeySend fields point to.
 */
package com.velnenor.libxtadditionals.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.OperationWaiter;
import com.velnenor.libxtadditionals.XtmFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An e-mail account is created by the e-mail app on request: the importer sends it the account's
 * settings and goes on when the app answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class EmailAccountImporterTest {

    @Test
    public void asksEmailAppToCreateTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stands in for an installed e-mail app that can create accounts.
        ComponentName emailApp = new ComponentName("com.velnenor.email", "com.velnenor.email.CreateReceiver");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The receiver and its filter let a query for the create action resolve to the component
        // above.
        pm.addReceiverIfNotPresent(emailApp);
        pm.addIntentFilterForReceiver(emailApp, new IntentFilter("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM"));
        File file = new File(context.getCacheDir(), "email.xml");
        // The account's hostAuthKeyRecv 1 and hostAuthKeySend 2 select the matching hostauth _id.
        // Host 1, IMAP on port 993 with flags 1, gives the incoming settings; host 2, SMTP on port
        // 587, gives the outgoing ones.
        XtmFiles.writePlain(file, "<root><account><_id>4</_id><displayName>Work</displayName>"
                + "<emailAddress>me@example.com</emailAddress><hostAuthKeyRecv>1</hostAuthKeyRecv>"
                + "<hostAuthKeySend>2</hostAuthKeySend><flags>0</flags></account>"
                + "<hostauth><_id>1</_id><protocol>imap</protocol><address>imap.example.com</address>"
                + "<port>993</port><flags>1</flags><password>pw</password></hostauth>"
                + "<hostauth><_id>2</_id><protocol>smtp</protocol><address>smtp.example.com</address>"
                + "<port>587</port><flags>0</flags></hostauth></root>");
        OperationWaiter waiter = new OperationWaiter();

        new EmailAccountImporter(null, waiter).importContent(context, new OperationContent(file.getPath()));

        // The request is sent from posted work, so the main looper is idled every 50 ms, up to 200
        // times, which is about 10 s.
        Intent request = null;
        for (int i = 0; i < 200 && request == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            request = sent.isEmpty() ? null : sent.get(0);
        }
        // The request is explicit, addressed to the resolved component.
        assertEquals(emailApp, request.getComponent());
        assertEquals("me@example.com", request.getStringExtra("email"));
        assertEquals("imap", request.getStringExtra("serviceType"));
        assertEquals("imap.example.com", request.getStringExtra("inServer"));
        assertEquals(993, request.getIntExtra("inPort", 0));
        // The incoming host's flags 1 appears as SSL, as this assertion requires.
        assertEquals("SSL", request.getStringExtra("inSecurity"));
        assertEquals("smtp.example.com", request.getStringExtra("outServer"));

        // This simulates the e-mail app's answer; the waiter completes only after it.
        context.sendBroadcast(new Intent("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT")
                .putExtra("success", true));

        // The success extra true is reported as done.
        assertEquals(Boolean.TRUE, waiter.await());
    }

    @Test
    public void asksEachEmailAppToCreateTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Two receivers handle the same action, so each should get its own request.
        List<ComponentName> apps = Arrays.asList(
                new ComponentName("com.velnenor.email", "com.velnenor.email.CreateReceiver"),
                new ComponentName("com.example.mail", "com.example.mail.CreateReceiver"));
        for (ComponentName app : apps) {
            pm.addReceiverIfNotPresent(app);
            pm.addIntentFilterForReceiver(app, new IntentFilter("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM"));
        }
        File file = new File(context.getCacheDir(), "email.xml");
        // A single hostauth, _id 1, serves as both the receive and the send host.
        XtmFiles.writePlain(file, "<root><account><_id>4</_id><emailAddress>me@example.com</emailAddress>"
                + "<hostAuthKeyRecv>1</hostAuthKeyRecv><hostAuthKeySend>1</hostAuthKeySend></account>"
                + "<hostauth><_id>1</_id><protocol>imap</protocol><port>993</port><flags>0</flags></hostauth>"
                + "</root>");

        // The waiter is not kept, because this test only checks who was asked and never answers.
        new EmailAccountImporter(null, new OperationWaiter()).importContent(context,
                new OperationContent(file.getPath()));

        Set<ComponentName> asked = new HashSet<ComponentName>();
        // Polls until both components have been seen, or until about 10 s have passed.
        for (int i = 0; i < 200 && asked.size() < apps.size(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                asked.add(sent.getComponent());
            }
        }
        // Set equality shows that each app was asked, whatever the order of the requests.
        assertEquals(new HashSet<ComponentName>(apps), asked);
    }
}
