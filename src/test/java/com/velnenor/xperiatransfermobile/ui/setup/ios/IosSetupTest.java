package com.velnenor.xperiatransfermobile.ui.setup.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIterationResult;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.communication.transfer.service.LocalBinder;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IosSetupTest {

    public static Intent next(Activity activity, Class<?> wanted) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Only the maker's own phones receive from an iPhone: take the first make the app accepts. */
    public static void beReceivingDevice() {
        for (DeviceManager.Manufacturer make : DeviceManager.Manufacturer.values()) {
            ShadowBuild.setManufacturer(make.name().toLowerCase());
            if (!DeviceManager.isSenderOnly()) {
                return;
            }
        }
    }

    @Test
    public void cableChoiceOpensPairing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        select.findViewById(R.id.device_mode_ios).findViewById(R.id.button_layout).performClick();
        assertNotNull(next(select, PairingActivity.class));
        assertEquals(1, AppPreferences.getTransferType(select));
    }

    @Test
    public void pairingAsksForTheChargerOnLowBattery() {
        beReceivingDevice();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        // No iPhone yet: the cable animation asks to connect one.
        assertNotNull(pairing.findViewById(R.id.usb_cable_pair_animation));
        pairing.onNextClick(null);
        assertNotNull(next(pairing, ConnectChargerActivity.class));
    }

    @Test
    public void iCloudSignInHandsTheAccountToTheConnectionService() {
        ICloudSignInActivity signIn = Robolectric.buildActivity(ICloudSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.onNext(null);
        Intent service = shadowOf(signIn).getNextStartedService();
        assertEquals(ICloudConnectionService.class.getName(), service.getComponent().getClassName());
        // The sign-in waits on the service, which talks to iCloud.
        assertTrue(signIn.getCurrentDialog() instanceof ProgressDialog);
    }

    /** The connection service signed in to the iCloud session stand-in, which holds one backup. */
    private static IBinder signedInService() throws Exception {
        File backups = Files.createTempDirectory("icloud").toFile();
        File phone = new File(backups, "0123456789abcdef");
        new File(phone, "HomeDomain-Library/SMS").mkdirs();
        Files.write(new File(phone, "Info.txt").toPath(),
                "name=Anna's phone\ndevice=iPhone\nos=12.4\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(phone, "HomeDomain-Library/SMS/sms.db").toPath(), new byte[16]);
        System.setProperty("sics.backup.dir", backups.getAbsolutePath());
        IBinder binder = Robolectric.buildService(ICloudConnectionService.class).create().get()
                .onBind(new Intent());
        ICloudConnectionService service = ((LocalBinder) binder).getService();
        service.login("anna@example.com", "secret");
        long end = System.currentTimeMillis() + 10000;
        while (service.getCloudBackups().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The screens get the service handed over below, as the framework would after binding.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), ICloudConnectionService.class));
        return binder;
    }

    private static void pick(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemClickListener().onItemClick(list, row, position, position);
    }

    @Test
    public void chosenTrustedDeviceGoesToTheSessionAndTheCodeScreenNamesIt() throws Exception {
        IBinder binder = signedInService();
        ICloudConnectionService service = ((LocalBinder) binder).getService();
        Constructor<SiCSTrustedDevice> make = SiCSTrustedDevice.class.getDeclaredConstructor();
        make.setAccessible(true);
        SiCSTrustedDevice ipad = make.newInstance();
        ipad.deviceId = 7;
        ipad.name = "Anna's iPad";
        service.getTrustedDevices().add(ipad);

        ICloudTrustedDeviceListActivity devices = Robolectric.buildActivity(ICloudTrustedDeviceListActivity.class)
                .setup().get();
        devices.onServiceConnected(null, binder);
        pick(((ContentList) devices.findViewById(R.id.device_list)).getListView(), 0);
        devices.onNext();
        assertEquals(ipad, service.getIterationState().getTrustedDevice());

        // iCloud asks for the code sent to that device.
        CloudIteration iteration = new CloudIteration();
        iteration.setResult(CloudIterationResult.AUTHENTICATION_REQUIRED);
        devices.onIteration(iteration);
        Intent code = next(devices, ICloudEnterVerificationCodeActivity.class);
        assertEquals("Anna's iPad", code.getStringExtra("device_name"));
    }

    @Test
    public void acceptedCodeOpensTheBackupListWhoseChoiceStartsTheTransfer() throws Exception {
        IBinder binder = signedInService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ICloudEnterVerificationCodeActivity.class)
                .putExtra("two_factor_auth", false).putExtra("device_name", "Anna's iPad");
        ICloudEnterVerificationCodeActivity code = Robolectric.buildActivity(
                ICloudEnterVerificationCodeActivity.class, intent).setup().get();
        code.onServiceConnected(null, binder);
        // A wrong code keeps the screen with the warning title.
        code.onNext(null);
        code.onError(SiCSErrorState.VerificationCodeError);
        assertEquals(code.getString(R.string.icloud_wrong_verification_code_text),
                ((TextView) code.findViewById(R.id.verification_code_title)).getText().toString());
        // The right one signs in: the backup list comes on top.
        CloudIteration success = new CloudIteration();
        success.setResult(CloudIterationResult.LOGIN_SUCCESS);
        code.onIteration(success);
        assertEquals(ICloudDeviceListActivity.class.getName(),
                shadowOf(code).getNextStartedActivity().getComponent().getClassName());

        ICloudDeviceListActivity backups = Robolectric.buildActivity(ICloudDeviceListActivity.class).setup().get();
        backups.onServiceConnected(null, binder);
        pick(((ContentList) backups.findViewById(R.id.device_list)).getListView(), 0);
        backups.onNext();
        Intent transfer = next(backups, ICloudTransferActivity.class);
        assertNotNull(transfer);
    }
}
